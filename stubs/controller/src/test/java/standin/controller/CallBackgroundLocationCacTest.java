package standin.controller;

import static org.junit.Assert.assertEquals;
import static standin.controller.CallIntakeTest.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.model.dto.SessionMediaType;

/**
 * Adding, changing and deleting a location re-accounts the CAC bandwidth of the admitted
 * calls that then cross locations, as GET locationOverview shows it (used Mbit/s of audio, video,
 * application sharing). The call runs from 10.0.1.11 (switch 02) to 10.0.2.11 (switch 03); the
 * locations hold one of them each (/32) and are this class's own.
 */
public class CallBackgroundLocationCacTest {

    private static final String LOCATION_PREFIX = "cbgc-";
    private static final String NONE = "0.0/0.0/0.0";
    private static final String ONE_CALL = "0.064/0.0/0.0";

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String id = "cbgc" + run;
    private final String bestEffort = "cbgcbe" + run;
    private final String caller = LOCATION_PREFIX + "a" + run;
    private final String callee = LOCATION_PREFIX + "b" + run;
    private final String elsewhere = "{\"ipaddress\":\"172.25." + (System.nanoTime() / 1000 % 250) + ".0\",\"mask\":24}";

    @Before
    public void setUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        deleteLocations(LOCATION_PREFIX);
        endLeftoverCalls();
    }

    @After
    public void tearDown() throws Exception {
        post(end(id));
        post(end(bestEffort));
        deleteLocations(LOCATION_PREFIX);
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    @Test
    public void addingChangingAndDeletingALocationReaccountsTheCacOfItsAdmittedCalls() throws Exception {
        location("POST", caller, "{\"ipaddress\":\"10.0.1.11\",\"mask\":32}");
        start(id, 55020);
        admit();
        // A call the licence check left in best effort has no bandwidth to account.
        start(bestEffort, 55060);
        assertEquals(NONE, used(caller));

        location("POST", callee, "{\"ipaddress\":\"10.0.2.11\",\"mask\":32}");
        assertEquals(ONE_CALL, used(caller));
        assertEquals(ONE_CALL, used(callee));

        Program.Reply deleted = Program.call("DELETE", "subnetlist", "[{\"name\":\"" + callee + "\"}]");
        assertEquals(deleted.toString(), 200, deleted.status);
        assertEquals(NONE, used(caller));

        location("POST", callee, elsewhere);
        assertEquals(NONE, used(caller));
        assertEquals(NONE, used(callee));

        location("PUT", callee, elsewhere + ",{\"ipaddress\":\"10.0.2.11\",\"mask\":32}");
        assertEquals(ONE_CALL, used(caller));
        assertEquals(ONE_CALL, used(callee));
    }

    private static void start(String id, int port) throws Exception {
        post(CallIntakeTest.start(id, "ca" + id, "10.0.1.11", port, "cb" + id, "10.0.2.11", port + 20));
        flowRows(id);
    }

    /** The call is admitted: the code past the licence check programs and stores its flows. */
    private void admit() throws Exception {
        CallIntakeTest.admit(id, "ca" + id + "@example.com", SessionMediaType.NONE);
    }

    /** The location's used CAC bandwidth in Mbit/s: audio/video/application sharing. */
    static String used(String location) throws Exception {
        return overview(location).path("cacActual").asText();
    }

    /** The location as GET locationOverview shows it. */
    static JsonNode overview(String location) throws Exception {
        for (JsonNode l : get("locationOverview").path("locations")) {
            if (l.path("locationName").asText().equals(location)) {
                return l;
            }
        }
        throw new AssertionError("no location " + location);
    }

    static void location(String method, String name, String subnets) throws Exception {
        Program.Reply reply = Program.call(method, "subnetlist", "[{\"name\":\"" + name + "\",\"bandwidthTemplateName\":"
                + "\"Large\",\"subnets\":[" + subnets + "],\"dscp\":{\"audio\":46,\"audio_pri\":5,\"video\":34,"
                + "\"video_pri\":4,\"applicationsharing\":26,\"applicationsharing_pri\":3}}]");
        assertEquals(reply.toString(), 200, reply.status);
    }

    /**
     * Ends the calls between the two hosts that earlier runs left active in the last day: the
     * locations would account them too.
     */
    private static void endLeftoverCalls() throws Exception {
        for (JsonNode s : active()) {
            String[] id = s.path("id").asText().split("_");
            post(end(id[0], id[1]));
        }
        await(() -> active().isEmpty());
    }

    private static List<JsonNode> active() throws Exception {
        List<JsonNode> between = new ArrayList<JsonNode>();
        for (JsonNode s : get("sessions?activeSession=1&inactiveSession=0&startTime=" + (System.currentTimeMillis() - 86400000L)).path("sessions")) {
            String ends = s.path("callerIpKey").asText().split("/")[0] + " " + s.path("calleeIpKey").asText().split("/")[0];
            if (ends.equals("10.0.1.11 10.0.2.11") || ends.equals("10.0.2.11 10.0.1.11")) {
                between.add(s);
            }
        }
        return between;
    }

    /** Deletes the locations with the prefix, also those an interrupted run left behind. */
    static void deleteLocations(String prefix) throws Exception {
        for (JsonNode l : get("subnetlist").path("subnetlist")) {
            String name = l.path("name").asText();
            if (name.startsWith(prefix)) {
                Program.call("DELETE", "subnetlist", "[{\"name\":\"" + name + "\"}]");
            }
        }
    }
}
