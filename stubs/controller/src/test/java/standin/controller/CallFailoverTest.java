package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.bl.FailoverBackTracking;
import com.hp.of.lib.dt.DataPathId;

/**
 * FailoverBackTracking re-applies QoS for the pending sessions of a switch whose
 * ownership this node gains. One node is never teamed (LyncHAManager fixes isTeamed at activation
 * from the cluster's configured nodes), so its device-owner listener returns before the team-only
 * branch; the test runs what that branch queues on the worker for the gained switch,
 * processPendingSessions(dpid), directly.
 */
public class CallFailoverTest {

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void qosIsReappliedForTheGainedSwitchsPendingCallsOnly() throws Exception {
        registerSender();
        String pending = newCallId("pending");
        String prioritised = newCallId("prioritised");
        post(start(pending, "quinn-" + pending, "10.0.1.10", 56020, "rose-" + pending, "10.0.2.10", 56040));
        post(start(prioritised, "sam-" + prioritised, "10.0.1.11", 56060, "tess-" + prioritised, "10.0.2.11", 56080));
        long pendingSent = sentTime(flowRows(pending));
        flowRows(prioritised);
        admit(prioritised, "sam-" + prioritised + "@example.com");
        long prioritisedSent = sentTime(flowRows(prioritised));

        Method gained = FailoverBackTracking.class.getDeclaredMethod("processPendingSessions", DataPathId.class);
        gained.setAccessible(true);
        gained.invoke(Program.get().component(FailoverBackTracking.class), SW2);

        JsonNode again = flowRows(pending);
        assertTrue(sentTime(again) > pendingSent);
        for (JsonNode row : again)
            assertEquals("No active license", row.path("beFailedReasonKey").asText());
        assertEquals(prioritisedSent, sentTime(flowRows(prioritised)));
        assertEquals(2, callFlows(SW2, 56060).size());
        endCall(pending);
        endCall(prioritised);
    }

    /** The latest time a flow row of the call was sent to a switch. */
    private static long sentTime(JsonNode rows) {
        long latest = 0;
        for (JsonNode row : rows)
            latest = Math.max(latest, row.path("sentTimeKey").asLong());
        return latest;
    }
}
