package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jobs 35 and 36: the QoE metrics of a location per 60 s slot (GET qoe), and the QoE alarm flag of
 * a location that the low-MOS calls raise (qoeAlarmConfig, GET locationOverview). Calls go through
 * POST session from 127.0.0.1 between addresses of no switch; each test uses a location and
 * subnet of its own (other runs share the database).
 */
public class CallBackgroundQoeTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String LOCATION_PREFIX = "cbgl-";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><LyncDiagnostics Version=\"C\">"
            + "<ConnectionInfo><CallId>%s</CallId><TimeStamp>2016-05-10T10:15:30Z</TimeStamp>%s</ConnectionInfo>";

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String net = "172.22." + (System.nanoTime() / 1000 % 250) + ".";

    @Before
    public void setUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        deleteLocations();
    }

    @After
    public void tearDown() throws Exception {
        deleteLocations();
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    @Test
    public void qoeMetricsCountTheCallsOfALocationInItsSlots() throws Exception {
        String location = addLocation("q");
        call("bad", net + "10", net + "11", "Bad", "2.0");
        call("good", net + "10", net + "11", "Good", "4.0");
        call("elsewhere", "172.23.0.10", "172.23.0.11", "Bad", "2.0");
        String ongoing = "cbgo" + run;
        post(start(ongoing, net + "12", net + "13"));
        awaitStored(ongoing);

        // Bad: the call that ended Bad; good: the one that ended Good and the one still going (the
        // view counts ongoing calls as good); the call outside the location counts elsewhere.
        JsonNode slots = await(() -> {
            JsonNode qoe = qoe(location);
            return sum(qoe, "bad") == 1 && sum(qoe, "good") == 2 ? qoe : null;
        });
        assertEquals(0, sum(slots, "acceptable"));
        assertEquals(8, slots.size());
        for (JsonNode slot : slots) {
            assertEquals(60000, slot.path("endDate").asLong() - slot.path("beginDate").asLong());
        }
        assertEquals(0, sum(qoe("cbgl-none" + run), "good"));
        post(end(ongoing));
    }

    @Test
    public void qoeAlarmOfALocationRisesWithItsCallsBelowTheMinimumMos() throws Exception {
        JsonNode saved = get("qoeAlarmConfig");
        String location = addLocation("a");
        try {
            assertEquals(200, Program.call("POST", "qoeAlarmConfig", "{\"qoeAlarmConfig\":[{\"minCallsForCritical\":\"3\","
                    + "\"minCallsForWarning\":\"1\",\"minMOS\":\"2.5\"}]}").status);
            assertEquals(0, flag(location));

            call("fine", net + "10", net + "11", "Good", "3.0");
            call("low1", net + "10", net + "11", "Poor", "2.0");
            call("low2", net + "10", net + "11", "Poor", "2.4");
            await(() -> flag(location) == 1);
            // Two calls below 2.5 are under the critical count of three: the one at 3.0 is not counted.
            long settled = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < settled) {
                assertEquals(1, flag(location));
                Thread.sleep(100);
            }
            call("low3", net + "10", net + "11", "Bad", "1.5");
            await(() -> flag(location) == 2);
        } finally {
            restore(saved);
        }
    }

    private void restore(JsonNode saved) throws Exception {
        boolean none = saved.path("minMOS").asDouble() == 0;
        String body = "{\"qoeAlarmConfig\":[{\"minCallsForCritical\":\"" + (none ? "" : saved.path("minCallsForCritical").asText())
                + "\",\"minCallsForWarning\":\"" + (none ? "" : saved.path("minCallsForWarning").asText())
                + "\",\"minMOS\":\"" + (none ? "" : saved.path("minMOS").asText()) + "\"}]}";
        assertEquals(200, Program.call("POST", "qoeAlarmConfig", body).status);
    }

    /** A whole call: start, end and a quality update with the given stream quality and average MOS. */
    private void call(String name, String fromIp, String toIp, String quality, String mos) throws Exception {
        String id = "cbg" + name + run;
        post(start(id, fromIp, toIp));
        awaitStored(id);
        post(end(id));
        post(String.format(HEAD, id, "<StartTime>2016-05-10T10:15:30Z</StartTime><EndTime>2016-05-10T10:20:30Z</EndTime>")
                + "<QualityUpdate Type=\"audio\"><From><IP>" + fromIp + "</IP><VPN>false</VPN><Connection>wired</Connection></From>"
                + "<To><IP>" + toIp + "</IP><VPN>false</VPN><Connection>wired</Connection></To>"
                + "<Properties><StreamQuality>" + quality + "</StreamQuality><OverallAvgNetworkMOS>" + mos
                + "</OverallAvgNetworkMOS></Properties></QualityUpdate></LyncDiagnostics>");
        await(() -> get("sessions/sessionDetail?sessionId=" + id + "_audio").path("sessiondetail").path("mos")
                .path("over_avg").asText().equals(mos));
    }

    private static String start(String id, String fromIp, String toIp) {
        return String.format(HEAD, id, "") + "<Start Type=\"audio\"><From><URI>sip:qa" + id + "@example.com</URI><IP>"
                + fromIp + "</IP><Port>53020</Port></From><To><URI>sip:qb" + id + "@example.com</URI><IP>" + toIp
                + "</IP><Port>53040</Port></To><Properties><Protocol>UDP</Protocol></Properties></Start></LyncDiagnostics>";
    }

    private static String end(String id) {
        return String.format(HEAD, id, "") + "<Ended Type=\"audio\"/></LyncDiagnostics>";
    }

    private static void post(String xml) throws Exception {
        Program.Reply reply = Program.call("POST", "session", xml);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("callid"));
    }

    /** The end of a call is read only once its start is stored. */
    private static void awaitStored(String id) throws Exception {
        await(() -> storedFlows(id) == 2);
    }

    /** The last 8 minutes in 8 buckets of one 60 s slot each. */
    private static JsonNode qoe(String location) throws Exception {
        long now = System.currentTimeMillis();
        return get("qoe?startTime=" + (now - 8 * 60000) + "&endTime=" + now + "&subnetlistname=" + location).path("qoe");
    }

    private static long sum(JsonNode slots, String field) {
        long sum = 0;
        for (JsonNode slot : slots) {
            sum += slot.path(field).asLong();
        }
        return sum;
    }

    private static int flag(String location) throws Exception {
        for (JsonNode l : get("locationOverview").path("locations")) {
            if (l.path("locationName").asText().equals(location)) {
                return l.path("locationQoe").asInt();
            }
        }
        throw new AssertionError("no location " + location);
    }

    private String addLocation(String name) throws Exception {
        String location = LOCATION_PREFIX + name + run;
        Program.Reply reply = Program.call("POST", "subnetlist", "[{\"name\":\"" + location + "\",\"bandwidthTemplateName\":"
                + "\"Large\",\"subnets\":[{\"ipaddress\":\"" + net + "0\",\"mask\":24}],\"dscp\":{\"audio\":46,\"audio_pri\":5,"
                + "\"video\":34,\"video_pri\":4,\"applicationsharing\":26,\"applicationsharing_pri\":3}}]");
        assertEquals(reply.toString(), 200, reply.status);
        return location;
    }

    /** Deletes the locations of this class, also those an interrupted run left behind. */
    private static void deleteLocations() throws Exception {
        for (JsonNode l : get("subnetlist").path("subnetlist")) {
            String name = l.path("name").asText();
            if (name.startsWith(LOCATION_PREFIX)) {
                Program.call("DELETE", "subnetlist", "[{\"name\":\"" + name + "\"}]");
            }
        }
    }

    /** The call's stored flow rows; sessionDetail answers 500 until the call start is stored. */
    private static int storedFlows(String id) throws Exception {
        Program.Reply reply = Program.call("GET", "sessions/sessionDetail?sessionId=" + id + "_audio", null);
        return reply.status == 200 ? JSON.readTree(reply.body).path("flowentries").size() : 0;
    }

    private static JsonNode get(String path) throws Exception {
        Program.Reply reply = Program.call("GET", path, null);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    /** Polls until the value is there and not false (messages are handled asynchronously). */
    private static <T> T await(Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }
}
