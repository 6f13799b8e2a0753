package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallBackgroundLocationCacTest.deleteLocations;
import static standin.controller.CallBackgroundLocationCacTest.location;
import static standin.controller.CallBackgroundLocationCacTest.overview;
import static standin.controller.CallIntakeTest.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The QoE metrics of a location per 60 s slot (GET qoe), and the QoE alarm flag of
 * a location that the low-MOS calls raise (qoeAlarmConfig, GET locationOverview). Calls go through
 * POST session from 127.0.0.1 between addresses of no switch; each test uses a location and
 * subnet of its own (other runs share the database).
 */
public class CallBackgroundQoeTest {

    private static final String LOCATION_PREFIX = "cbgl-";

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String net = "172.22." + (System.nanoTime() / 1000 % 250) + ".";

    @Before
    public void setUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        deleteLocations(LOCATION_PREFIX);
    }

    @After
    public void tearDown() throws Exception {
        deleteLocations(LOCATION_PREFIX);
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
        flowRows(ongoing);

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
        flowRows(id);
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
        return ViewCallsTest.start(id, "audio", "qa" + id, fromIp, 53020, "qb" + id, toIp, 53040);
    }

    private static void post(String xml) throws Exception {
        String body = CallIntakeTest.post(xml);
        assertTrue(body, body.contains("callid"));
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
        return overview(location).path("locationQoe").asInt();
    }

    private String addLocation(String name) throws Exception {
        String location = LOCATION_PREFIX + name + run;
        location("POST", location, "{\"ipaddress\":\"" + net + "0\",\"mask\":24}");
        return location;
    }
}
