package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallBackgroundLocationCacTest.deleteLocations;
import static standin.controller.CallIntakeTest.HEAD;
import static standin.controller.CallIntakeTest.end;
import static standin.controller.CallIntakeTest.get;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The views of the calls. The set-up makes, through the program, a location
 * (one /24 of 10.213/16 picked per run), a QoE alarm configuration and three calls from a
 * registered SDN manager: A (audio, 10.0.1.10 to the location, ended, quality Poor, MOS 1.8),
 * B (video, location to 10.0.2.10, ended, quality Bad, MOS 3.0) and C (audio, within the location
 * to a callee whose URI is empty, as anonymous mode stores it; still active). The licence
 * stand-in refuses, so every flow is best effort.
 */
public class ViewCallsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SW2 = "00:00:00:00:00:00:00:02";
    private static final String SW3 = "00:00:00:00:00:00:00:03";
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String NET = "10.213." + (1 + new Random().nextInt(254)) + ".";
    private static final String LOCATION = "HView" + RUN;
    private static final String A = "ha" + RUN;
    private static final String B = "hb" + RUN;
    private static final String C = "hc" + RUN;
    /** Best-effort counts window: fixed, so counts in it only grow. */
    private static final long BE_FROM = System.currentTimeMillis() - 60000;
    private static final long BE_TO = BE_FROM + 3600000;

    private static long t0;
    private static String alarmConfigBefore;
    private static JsonNode beBefore;

    @BeforeClass
    public static void makeCalls() throws Exception {
        Program.get();
        t0 = System.currentTimeMillis();
        post("anonymous", "{\"anonymity\":[{\"enable\":0}]}");
        registerSdnManager();
        alarmConfigBefore = Program.call("GET", "qoeAlarmConfig", null).body;
        post("qoeAlarmConfig", "{\"qoeAlarmConfig\":[{\"minCallsForCritical\":\"3\",\"minCallsForWarning\":\"1\",\"minMOS\":\"2.5\"}]}");
        deleteLocations("HView");
        post("subnetlist", "[{\"name\":\"" + LOCATION + "\",\"bandwidthTemplateName\":\"Small\",\"subnets\":[{\"ipaddress\":\""
                + NET + "0\",\"mask\":24}],\"dscp\":{\"audio\":40,\"audio_pri\":5,\"video\":36,\"video_pri\":4,"
                + "\"applicationsharing\":18,\"applicationsharing_pri\":3}}]");
        beBefore = get("beReasons?startTime=" + BE_FROM + "&endTime=" + BE_TO).get("beReasons");

        call(start(A, "audio", "alice", "10.0.1.10", 50100, "bob", NET + "10", 50200));
        call(start(B, "video", "carol", NET + "11", 50110, "dave", "10.0.2.10", 50210));
        call(start(C, "audio", "erin", NET + "12", 50120, "", NET + "13", 50220));
        awaitSession(A + "_audio");
        awaitSession(B + "_video");
        call(end(A, "audio"));
        call(quality(A, "audio", "10.0.1.10", NET + "10", "Poor", "1.8"));
        call(end(B, "video"));
        call(quality(B, "video", NET + "11", "10.0.2.10", "Bad", "3.0"));
        awaitSession(C + "_audio");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        call(end(C, "audio"));
        deleteLocations("HView");
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
        JsonNode before = JSON.readTree(alarmConfigBefore);
        post("qoeAlarmConfig", "{\"qoeAlarmConfig\":[{\"minCallsForCritical\":\"" + set(before.path("minCallsForCritical"))
                + "\",\"minCallsForWarning\":\"" + set(before.path("minCallsForWarning")) + "\",\"minMOS\":\""
                + set(before.path("minMOS")) + "\"}]}");
    }

    /** The calls listed and filtered by location, media, state and time; one call's detail. */
    @Test
    public void sessionsListsTheCallsAndOneCallsDetailWithItsFlows() throws Exception {
        JsonNode all = await("sessions?subnetlistname=" + LOCATION,
                r -> ids(r).size() == 3 && find(r.get("sessions"), "id", A + "_audio").get("callerConnVpnStatus").asInt() != 0);
        JsonNode a = find(all.get("sessions"), "id", A + "_audio");
        assertEquals("10.0.1.10/50100", a.get("callerIpKey").asText());
        assertEquals("alice@example.com", a.get("callerContactKey").asText());
        assertEquals(NET + "10/50200", a.get("calleeIpKey").asText());
        assertEquals("audio", a.get("mediaKey").asText());
        assertTrue(a.get("endTimeKey").asLong() >= a.get("startTimeKey").asLong());
        assertEquals(12, a.get("callerConnVpnStatus").asInt()); // wired (1), no VPN (2)
        assertEquals(21, a.get("calleeConnVpnStatus").asInt()); // wifi (2), VPN (1)
        assertEquals(0, find(all.get("sessions"), "id", C + "_audio").get("endTimeKey").asLong());

        assertEquals(list(C + "_audio"), ids(get("sessions?activeSession=1&inactiveSession=0&subnetlistname=" + LOCATION)));
        assertEquals(list(B + "_video"), ids(get("sessions?voice=0&subnetlistname=" + LOCATION)));
        assertEquals(list(), ids(get("sessions?startTime=" + (t0 - 60000) + "&endTime=" + (t0 - 1) + "&subnetlistname=" + LOCATION)));

        JsonNode detail = get("sessions/sessionDetail?sessionId=" + A + "_audio");
        JsonNode d = detail.get("sessiondetail");
        assertEquals(A, d.get("id").asText());
        assertEquals("UDP", d.get("protocol").asText());
        assertEquals(12, d.get("jitter").asInt());
        assertEquals(2, d.get("qoestatus").asInt()); // Poor: acceptable
        assertEquals("Headset (usbaudio)", d.get("callerDevice").asText());
        assertEquals("Not Applicable", d.get("appliedBWLimit").asText());
        assertEquals(1.8, d.get("mos").get("over_avg").asDouble(), 1e-9);
        JsonNode forward = find(detail.get("flowentries"), "directionKey", "0");
        JsonNode reverse = find(detail.get("flowentries"), "directionKey", "1");
        assertEquals(SW2 + "/3", forward.get("srcDpidPortKey").asText());
        assertEquals(50100, forward.get("tcpudpPortKey").asInt());
        assertEquals(46, forward.get("desiredDscpKey").asInt()); // global audio DSCP
        assertEquals(40, reverse.get("desiredDscpKey").asInt()); // the location's audio DSCP
        assertEquals("No active license", forward.get("beFailedReasonKey").asText());
        assertTrue(get("sessions/sessionDetail?sessionId=" + C + "_audio").get("sessiondetail").get("appliedBWLimit")
                .asText().endsWith(" MBits/Sec"));
    }

    /** The location's QoE in 8 buckets, oldest first; quality updates move calls out of good. */
    @Test
    public void qoeCountsTheQualityOfTheLocationsCalls() throws Exception {
        JsonNode all = await("qoe?subnetlistname=" + LOCATION, r -> last(r.get("qoe")).get("bad").asInt() == 1);
        JsonNode buckets = all.get("qoe");
        assertEquals(8, buckets.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(buckets.get(i).get("endDate").asLong(), buckets.get(i + 1).get("beginDate").asLong());
            assertEquals(0, buckets.get(i).get("acceptable").asInt() + buckets.get(i).get("bad").asInt());
        }
        assertEquals(1, last(buckets).get("acceptable").asInt());
        assertEquals(1, last(buckets).get("bad").asInt());

        JsonNode audio = last(get("qoe?video=0&appSharing=0&subnetlistname=" + LOCATION).get("qoe"));
        assertEquals(1, audio.get("acceptable").asInt());
        assertEquals(0, audio.get("bad").asInt());
    }

    /** Activity, licence limit, SDN-manager reachability and best-effort reasons. */
    @Test
    public void dashboardShowsActivityLicenceManagersAndBestEffortReasons() throws Exception {
        JsonNode d = await("dashboard/cache?timeFilter=1", r -> last(r.get("statsData")).get("bad").asInt() >= 1);
        assertEquals(0, d.get("licenselimit").asInt());
        assertEquals(20, d.get("gracelimit").asInt());
        JsonNode stats = d.get("statsData");
        assertEquals(8, stats.size());
        assertEquals(stats.get(0).get("time").asLong(), d.get("firststarttime").asLong());
        assertTrue(stats.get(0).get("time").asLong() < last(stats).get("time").asLong());
        assertTrue(last(stats).get("acceptable").asInt() >= 1);
        JsonNode managers = d.get("lyncserver");
        assertTrue(managers.get("configured").asInt() >= 1);
        assertEquals(managers.get("configured").asInt(),
                managers.get("reachable").asInt() + managers.get("unreachable").asInt());
        assertTrue(d.toString(), d.get("bereasons").get("overlicense").asInt() >= 6); // 3 calls, 2 flows each
    }

    /** Per location DSCP, CAC, alarm flag and active users per subnet. */
    @Test
    public void locationOverviewShowsTheLocationWithItsActiveUsers() throws Exception {
        JsonNode all = await("locationOverview", r -> find(r.get("locations"), "locationName", LOCATION) != null
                && find(r.get("locations"), "locationName", LOCATION).get("locationQoe").asInt() == 1);
        JsonNode loc = find(all.get("locations"), "locationName", LOCATION);
        assertEquals("40 (CS5)/36 (AF42)/18 (AF21)", loc.get("locationDSCP").asText());
        assertEquals(1, loc.get("numSubnetsInLocation").asInt());
        assertEquals("Percentage(100.0MB) ", loc.get("cacMode").asText());
        assertEquals("40.0/40.0/20.0", loc.get("cacConf").asText());
        assertEquals("0.0/0.0/0.0", loc.get("cacActual").asText());
        assertEquals(1, loc.get("locationQoe").asInt()); // WARNING: one call below MOS 2.5
        assertEquals(2, loc.get("activeUsersInLocation").asInt());
        JsonNode subnet = loc.get("subnets").get(0);
        assertEquals(NET + "0/24", subnet.get("subnet").asText());
        JsonNode caller = find(subnet.get("subnetDetails"), "ipAddress", NET + "12");
        assertEquals("erin", caller.get("activeUser").asText());
        assertEquals("audio", caller.get("mediaType").asText());
        assertEquals(" - ", caller.get("device").asText());
        assertEquals("", find(subnet.get("subnetDetails"), "ipAddress", NET + "13").get("activeUser").asText());
    }

    /** Best-effort reasons per switch, counted from the calls' flows. */
    @Test
    public void beReasonsCountTheLicenceRefusalsPerSwitch() throws Exception {
        String path = "beReasons?startTime=" + BE_FROM + "&endTime=" + BE_TO;
        JsonNode r = await(path, x -> licenceCount(x.get("beReasons"), SW3) >= licenceCount(beBefore, SW3) + 1);
        assertTrue(licenceCount(r.get("beReasons"), SW2) >= licenceCount(beBefore, SW2) + 1); // A's forward flow
        JsonNode entry = find(r.get("beReasons"), "beDpIdKey", SW3);
        assertTrue(entry.get("id").asText().startsWith(SW3 + ":"));
    }

    /** The event-log entries the earlier actions wrote, in a time window. */
    @Test
    public void eventLogsHoldWhatTheActionsWrote() throws Exception {
        String added = "Location [" + LOCATION + "] added with subnet [" + NET + "0/24].";
        String alarm = LOCATION + " QoE Status changed from [NORMAL] to [WARNING]";
        JsonNode logs = await("eventlogs?startTime=" + t0 + "&endTime=" + (System.currentTimeMillis() + 60000),
                r -> find(r.get("eventlogs"), "eventLogMsgKey", alarm) != null).get("eventlogs");
        JsonNode entry = find(logs, "eventLogMsgKey", added);
        assertEquals("INFO", entry.get("eventLogLevelKey").asText());
        assertEquals("Configuration Change", entry.get("eventLogAreaKey").asText());
        assertFalse(entry.get("eventLogControllerIdKey").asText().isEmpty());
        assertEquals("QoE alarm", find(logs, "eventLogMsgKey", alarm).get("eventLogAreaKey").asText());

        JsonNode earlier = get("eventlogs?startTime=" + (t0 - 60000) + "&endTime=" + (t0 - 1)).get("eventlogs");
        assertEquals(null, find(earlier, "eventLogMsgKey", added));
    }

    /** Concurrent users follow the calls; the licensed quantity is the licence server's 0. */
    @Test
    public void licenceCountsConcurrentUsersAndShowsTheLicensedQuantity() throws Exception {
        int before = Integer.parseInt(Program.call("GET", "license/usercount", null).body);
        String d = "hd" + RUN;
        call(start(d, "audio", "ivan" + RUN, NET + "30", 50130, "judy" + RUN, "10.0.0.10", 50230));
        awaitText("license/usercount", String.valueOf(before + 2));
        awaitSession(d + "_audio");
        call(end(d, "audio"));
        awaitText("license/usercount", String.valueOf(before));

        Program.Reply qty = Program.call("GET", "license/licenseqty", null);
        assertEquals(200, qty.status);
        assertEquals("0", qty.body);
    }

    /** The rules the views check: a too-short QoE window, a missing or bad dashboard time filter. */
    @Test
    public void viewsRefuseBadParameters() throws Exception {
        Program.Reply shortWindow = Program.call("GET", "qoe?startTime=1000&endTime=2000", null);
        assertEquals(200, shortWindow.status);
        assertEquals("\"error\" : \"Start and End time should be atleast 1 apart\"", shortWindow.body);

        assertEquals(500, Program.call("GET", "dashboard/cache", null).status);
        assertEquals(500, Program.call("GET", "dashboard/cache?timeFilter=day", null).status);
    }

    // ---- helpers

    /** A stored alarm setting, or "" for none (all three "" clears the configuration). */
    private static String set(JsonNode value) {
        return value.asDouble() > 0 ? value.asText() : "";
    }

    private static int licenceCount(JsonNode reasons, String dpid) {
        for (JsonNode r : reasons) {
            if (r.get("beDpIdKey").asText().equals(dpid) && r.get("beReasonKey").asText().equals("License violation")) {
                return r.get("beCountKey").asInt();
            }
        }
        return 0;
    }

    /** Registers 127.0.0.1 (the test's address) in this program, whatever other runs left in the database. */
    private static void registerSdnManager() throws Exception {
        for (int i = 0; i < 5 && !Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\""); i++) {
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[\"127.0.0.1\"]}");
        }
        assertTrue(Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\""));
    }

    private static void post(String path, String body) throws Exception {
        Program.Reply r = Program.call("POST", path, body);
        assertEquals(r.toString(), 200, r.status);
    }

    /** An end is only taken for a stored session, and a call start is stored asynchronously. */
    static void awaitSession(String sessionId) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (Program.call("GET", "sessions/sessionDetail?sessionId=" + sessionId, null).status != 200
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    static void call(String xml) throws Exception {
        Program.Reply r = Program.call("POST", "session", xml);
        assertTrue(r.toString(), r.body.contains("callid"));
    }

    /** GETs path until the answer meets the condition (calls are handled asynchronously). */
    static JsonNode await(String path, Predicate<JsonNode> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        JsonNode r = get(path);
        while (!condition.test(r) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            r = get(path);
        }
        assertTrue(r.toString(), condition.test(r));
        return r;
    }

    private static void awaitText(String path, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        String body = Program.call("GET", path, null).body;
        while (!body.equals(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            body = Program.call("GET", path, null).body;
        }
        assertEquals(expected, body);
    }

    static JsonNode find(JsonNode array, String key, String value) {
        for (JsonNode n : array) {
            if (n.has(key) && n.get(key).asText().equals(value)) {
                return n;
            }
        }
        return null;
    }

    private static JsonNode last(JsonNode array) {
        return array.get(array.size() - 1);
    }

    private static List<String> ids(JsonNode sessions) {
        List<String> ids = new ArrayList<>();
        for (JsonNode s : sessions.get("sessions")) {
            ids.add(s.get("id").asText());
        }
        ids.sort(null);
        return ids;
    }

    private static List<String> list(String... ids) {
        List<String> l = new ArrayList<>();
        for (String id : ids) {
            l.add(id);
        }
        return l;
    }

    static String start(String callId, String media, String from, String fromIp, int fromPort, String to,
            String toIp, int toPort) {
        return String.format(HEAD, callId, "") + "<Start Type=\"" + media + "\"><From><URI>" + uri(from) + "</URI><IP>" + fromIp
                + "</IP><Port>" + fromPort + "</Port></From><To><URI>" + uri(to) + "</URI><IP>" + toIp
                + "</IP><Port>" + toPort + "</Port></To><Properties><Protocol>UDP</Protocol></Properties></Start></LyncDiagnostics>";
    }

    /** The SIP URI of a user; none for "" (an empty URI element). */
    private static String uri(String user) {
        return user.isEmpty() ? "" : "sip:" + user + "@example.com";
    }

    private static String quality(String callId, String media, String fromIp, String toIp, String quality, String mos) {
        return String.format(HEAD, callId, "") + "<QualityUpdate Type=\"" + media + "\">"
                + "<From><IP>" + fromIp + "</IP><VPN>false</VPN><Connection>wired</Connection></From>"
                + "<To><IP>" + toIp + "</IP><VPN>true</VPN><Connection>wifi</Connection></To>"
                + "<Properties><CaptureDevice>Headset (USB)</CaptureDevice><CaptureDeviceDriver>usbaudio</CaptureDeviceDriver>"
                + "<JitterInterArrivalMax>12</JitterInterArrivalMax><StreamQuality>" + quality + "</StreamQuality>"
                + "<OverallAvgNetworkMOS>" + mos + "</OverallAvgNetworkMOS></Properties></QualityUpdate></LyncDiagnostics>";
    }
}
