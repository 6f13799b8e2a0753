package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallBackgroundLocationCacTest.deleteLocations;
import static standin.controller.ViewCallsTest.call;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * PDF reports (JasperReports) created and downloaded. The set-up makes, through the
 * program, a location (one /24 of 10.215/16 picked per run) and two ended calls into it from hosts
 * on switch 00:00:00:00:00:00:00:02: P (audio, quality Poor, MOS 1.5) and Q (video, quality Bad,
 * MOS 3.5).
 */
public class ReportTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String NET = "10.215." + (1 + new Random().nextInt(254)) + ".";
    private static final String LOCATION = "HRep" + RUN;

    @BeforeClass
    public static void makeCalls() throws Exception {
        Program.get();
        for (int i = 0; i < 5 && !Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\""); i++) {
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[\"127.0.0.1\"]}");
        }
        deleteLocations("HRep");
        Program.Reply added = Program.call("POST", "subnetlist", "[{\"name\":\"" + LOCATION
                + "\",\"bandwidthTemplateName\":\"Small\",\"subnets\":[{\"ipaddress\":\"" + NET + "0\",\"mask\":24}],"
                + "\"dscp\":{\"audio\":46,\"audio_pri\":5,\"video\":34,\"video_pri\":4,\"applicationsharing\":26,"
                + "\"applicationsharing_pri\":3}}]");
        assertEquals(added.toString(), 200, added.status);
        endedCall("hp" + RUN, "audio", "10.0.1.10", NET + "10", "Poor", "1.5");
        endedCall("hq" + RUN, "video", "10.0.1.11", NET + "11", "Bad", "3.5");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        deleteLocations("HRep");
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    /** Each report the code offers comes back as a PDF with its title; the QoE table lists the calls. */
    @Test
    public void eachReportIsCreatedAndDownloadedAsAPdf() throws Exception {
        String mos = "MOS Distribution for Skype Sessions";
        assertPdf("reportName=mos&reportType=graph&graphType=pie", "mos", mos);
        assertPdf("reportName=mos&reportType=graph&graphType=bar", "mos", mos);
        String table = assertPdf("reportName=qoe&reportType=table&locationName=" + LOCATION, "qoe",
                "Stream based detailed QoE for Skype Sessions");
        assertTrue(table, table.contains("Location: " + LOCATION));
        assertTrue(table, table.contains("10.0.1.10 00:00:00:00:00:00:00:02 " + NET + "10 UNKNOWN audio Poor"));
        assertTrue(table, table.contains("10.0.1.11 00:00:00:00:00:00:00:02 " + NET + "11 UNKNOWN video Bad"));
        assertFalse(table, table.contains("10.0.2.10"));
        assertPdf("reportName=qoe&reportType=graph&graphType=pie&locationName=" + LOCATION, "qoe",
                "Stream based QoE distribution for Skype Sessions");
        String lowest = assertPdf("reportName=topTenLowestMos&reportType=table&averageMos=2.0", "topTenLowestMos",
                "Top 10 switches with lowest average MOS score");
        assertTrue(lowest, lowest.contains("192.168.56.12 00:00:00:00:00:00:00:02 SN-2400 edge switch SN0002"));
        String unacceptable = assertPdf("reportName=topTenHighUnacceptableCalls&reportType=table&qoeState=BAD",
                "topTenHighUnacceptableCalls", "Top 10 switches with highest unacceptable calls");
        assertTrue(unacceptable, unacceptable.contains("192.168.56.12 00:00:00:00:00:00:00:02 SN-2400 edge switch SN0002"));
    }

    /** Bad parameters are answered 400 with the error codes ReportResource defines. */
    @Test
    public void badParametersAreRefusedWithTheirErrorCodes() throws Exception {
        Instant now = Instant.now();
        String pie = "reportName=mos&reportType=graph&graphType=pie";
        assertError("invalid_parameter", pie + "&startTime=yesterday");
        assertError("invalid_parameter", pie + "&startTime=" + now.minus(6, ChronoUnit.DAYS));
        assertError("invalid_parameter", pie + "&startTime=" + now.plus(1, ChronoUnit.HOURS));
        assertError("invalid_parameter", pie + "&startTime=" + now.minus(2, ChronoUnit.HOURS) + "&endTime="
                + now.minus(3, ChronoUnit.HOURS));
        assertError("missing_parameter", "reportName=mos&reportType=graph");
        assertError("invalid_parameter", "reportName=mos&reportType=table");
        assertError("invalid_parameter", "reportName=qoe&reportType=graph&graphType=bar");
        assertError("invalid_parameter", "reportName=qoe&reportType=table&locationName=NoSuch" + RUN);
        assertError("invalid_parameter", "reportName=topTenLowestMos&reportType=graph&graphType=pie");
        assertError("invalid_parameter", "reportName=topTenHighUnacceptableCalls&reportType=table");
        Instant past = now.minus(4, ChronoUnit.DAYS);
        assertError("no_data", pie + "&startTime=" + past + "&endTime=" + past);
        assertError("runtime_error", "reportType=table");
    }

    // ---- helpers

    /** Creates the report, downloads it, checks it is a PDF with the title and returns its text. */
    private static String assertPdf(String query, String reportName, String title) throws Exception {
        Program.Reply created = Program.call("GET", "reports/create?" + query, null);
        assertEquals(created.toString(), 200, created.status);
        assertTrue(created.body, created.body.startsWith(reportName + "-"));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Program.get().port()
                + "/lyncqos/v1.0/reports/download?reportName=" + created.body + ".pdf").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("application/pdf", c.getContentType());
        assertEquals("attachment; filename=\"" + created.body + ".pdf\"", c.getHeaderField("Content-Disposition"));
        byte[] pdf = Program.readBytes(c.getInputStream());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text, text.contains(title));
        return text;
    }

    private static void assertError(String code, String query) throws Exception {
        Program.Reply r = Program.call("GET", "reports/create?" + query, null);
        assertEquals(query + ": " + r, 400, r.status);
        assertEquals(query + ": " + r, code, JSON.readTree(r.body).get("error_code").asText());
    }

    /** A call into the location, ended, with a quality update (an end is only taken once the start is stored). */
    private static void endedCall(String callId, String media, String fromIp, String toIp, String quality, String mos)
            throws Exception {
        String head = "<LyncDiagnostics Version=\"C\"><ConnectionInfo><CallId>" + callId
                + "</CallId><TimeStamp>2016-05-10T10:15:30Z</TimeStamp></ConnectionInfo>";
        call(head + "<Start Type=\"" + media + "\"><From><URI>sip:pat@example.com</URI><IP>" + fromIp + "</IP><Port>50150"
                + "</Port></From><To><URI>sip:quinn@example.com</URI><IP>" + toIp + "</IP><Port>50250</Port></To>"
                + "<Properties><Protocol>UDP</Protocol></Properties></Start></LyncDiagnostics>");
        long deadline = System.currentTimeMillis() + 15000;
        while (Program.call("GET", "sessions/sessionDetail?sessionId=" + callId + "_" + media, null).status != 200
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        call(head + "<Ended Type=\"" + media + "\"/></LyncDiagnostics>");
        call(head + "<QualityUpdate Type=\"" + media + "\"><From><IP>" + fromIp + "</IP></From><To><IP>" + toIp
                + "</IP></To><Properties><StreamQuality>" + quality + "</StreamQuality><OverallAvgNetworkMOS>" + mos
                + "</OverallAvgNetworkMOS></Properties></QualityUpdate></LyncDiagnostics>");
        while (!Program.call("GET", "sessions/sessionDetail?sessionId=" + callId + "_" + media, null).body
                .contains("\"over_avg\":" + mos) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
