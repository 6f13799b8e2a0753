package standin.controller;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.lyncqos.bl.CACManager;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

/**
 * Job 29: CACBandwidthManager's corrector, which the leader runs one minute after the start and
 * then every 180 minutes, recomputes the used bandwidth of each location from the active calls,
 * as GET locationOverview shows it (Mbit/s of audio, video, application sharing); the test waits
 * for that first run. The same rebuild runs when the app starts. Each test's call runs between
 * two locations of its own, on addresses of no switch.
 */
public class CallBackgroundCacCorrectorTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String LOCATION_PREFIX = "cbgk-";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><LyncDiagnostics Version=\"C\">"
            + "<ConnectionInfo><CallId>%s</CallId><TimeStamp>2016-05-10T10:15:30Z</TimeStamp></ConnectionInfo>";
    private static final String ONE_CALL = "0.064/0.0/0.0";

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String id = "cbgk" + run;
    private final String net = "." + (System.nanoTime() / 1000 % 250) + ".";
    private final String callerIp = "172.26" + net + "10";
    private final String calleeIp = "172.27" + net + "10";
    private final String caller = LOCATION_PREFIX + "a" + run;
    private final String callee = LOCATION_PREFIX + "b" + run;

    @Before
    public void setUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        deleteLocations();
    }

    @After
    public void tearDown() throws Exception {
        post(String.format(HEAD, id) + "<Ended Type=\"audio\"/></LyncDiagnostics>");
        deleteLocations();
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    @Test
    public void correctorRecomputesTheUsedBandwidthOfALocationFromTheActiveCalls() throws Exception {
        startAndBook();
        // And a booking no active call accounts for, as a call whose end never came leaves it.
        cac().consumeBandwidth(IpAddress.valueOf(callerIp), IpAddress.valueOf(calleeIp), SessionMediaType.AUDIO, 1000000,
                "cbgkgone" + run + "_audio");
        assertEquals("1.064/0.0/0.0", used(caller));
        assertEquals(ONE_CALL, used(callee));

        await(() -> ONE_CALL.equals(used(caller)));
        assertEquals(ONE_CALL, used(callee));
    }

    @Test
    public void aRestartedAppRebuildsTheUsedBandwidthOfItsLocationsFromTheActiveCalls() throws Exception {
        startAndBook();

        assertEquals(204, Program.http("POST", "/standin/app/upgrade", null).status);
        assertEquals(ONE_CALL, used(caller));
        assertEquals(ONE_CALL, used(callee));
    }

    /**
     * Two locations of this test, a call between them and the bookings NetworkManager.pushFlow
     * makes once the call is admitted: on the ingress switch for the caller's side, on the egress
     * switch for the callee's.
     */
    private void startAndBook() throws Exception {
        location(caller, "172.26" + net + "0");
        location(callee, "172.27" + net + "0");
        post(String.format(HEAD, id) + "<Start Type=\"audio\"><From><URI>sip:ka" + id + "@example.com</URI>"
                + "<IP>" + callerIp + "</IP><Port>56020</Port></From><To><URI>sip:kb" + id + "@example.com</URI>"
                + "<IP>" + calleeIp + "</IP><Port>56040</Port></To><Properties><Protocol>UDP</Protocol><Bandwidth>"
                + "<Average>64000</Average></Bandwidth></Properties></Start></LyncDiagnostics>");
        await(() -> storedFlows(id) == 2);
        IpAddress from = IpAddress.valueOf(callerIp);
        IpAddress to = IpAddress.valueOf(calleeIp);
        cac().consumeBandwidth(from, to, SessionMediaType.AUDIO, 64000, id + "_audio");
        cac().consumeBandwidth(to, from, SessionMediaType.AUDIO, 64000, id + "_audio");
    }

    private static CACManager cac() throws Exception {
        return (CACManager) Program.get().component(CACManager.class);
    }

    /** The location's used CAC bandwidth in Mbit/s: audio/video/application sharing. */
    private static String used(String location) throws Exception {
        for (JsonNode l : get("locationOverview").path("locations")) {
            if (l.path("locationName").asText().equals(location)) {
                return l.path("cacActual").asText();
            }
        }
        throw new AssertionError("no location " + location);
    }

    private static void location(String name, String subnet) throws Exception {
        Program.Reply reply = Program.call("POST", "subnetlist", "[{\"name\":\"" + name + "\",\"bandwidthTemplateName\":"
                + "\"Large\",\"subnets\":[{\"ipaddress\":\"" + subnet + "\",\"mask\":24}],\"dscp\":{\"audio\":46,"
                + "\"audio_pri\":5,\"video\":34,\"video_pri\":4,\"applicationsharing\":26,\"applicationsharing_pri\":3}}]");
        assertEquals(reply.toString(), 200, reply.status);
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

    private static void post(String xml) throws Exception {
        Program.Reply reply = Program.call("POST", "session", xml);
        assertEquals(reply.toString(), 200, reply.status);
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

    /**
     * Polls until the value is true; the corrector's first run comes one minute after the program
     * started.
     */
    private static void await(Callable<Boolean> value) throws Exception {
        long deadline = System.currentTimeMillis() + 90000;
        while (!value.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(500);
        }
    }
}
