package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.model.dto.SessionMediaType;

/**
 * The best-effort reasons counted per switch (GET beReasons) and the index of
 * sessions by ingress and egress switch (GET topo/sessiontopo), after calls through POST session
 * from 127.0.0.1 between 10.0.1.11 (on switch 02) and 10.0.2.11 (on switch 03).
 */
public class CallBackgroundIndexTest {

    private static final String SW2 = "00:00:00:00:00:00:00:02";
    private static final String SW3 = "00:00:00:00:00:00:00:03";

    private final String id = "cbgi" + Long.toString(System.nanoTime(), 36);
    private final long since = System.currentTimeMillis() / 60000 * 60000;
    private int before2;
    private int before3;

    @Before
    public void register() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        before2 = count(beReasons(), SW2, "License violation");
        before3 = count(beReasons(), SW3, "License violation");
        post(start(id, "ia" + id, "10.0.1.11", 54020, "ib" + id, "10.0.2.11", 54040));
        flowRows(id);
    }

    @After
    public void unregister() throws Exception {
        post(end(id));
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    @Test
    public void beReasonsCountTheLicenceRefusalOfEachDirectionOnItsIngressSwitch() throws Exception {
        await(() -> count(beReasons(), SW2, "License violation") == before2 + 1
                && count(beReasons(), SW3, "License violation") == before3 + 1);
    }

    @Test
    public void sessionTopologyIndexesAnAdmittedCallByItsIngressAndEgressSwitch() throws Exception {
        assertFalse(indexed("sdpId=" + SW2));

        admit();
        assertTrue(indexed("sdpId=" + SW2));
        assertTrue(indexed("ddpId=" + SW3));
        assertFalse(indexed("sdpId=" + SW3));
        assertFalse(indexed("ddpId=" + SW2));
        // The admitted (SUCCESS) flows add no best-effort reason to the two of the call start.
        assertEquals(before2 + 1, count(beReasons(), SW2, "License violation"));
        assertEquals(before3 + 1, count(beReasons(), SW3, "License violation"));
    }

    /** The call is admitted: the code past the licence check programs and stores its flows. */
    private void admit() throws Exception {
        CallIntakeTest.admit(id, "ia" + id + "@example.com", SessionMediaType.NONE);
    }

    private boolean indexed(String filter) throws Exception {
        for (JsonNode s : get("topo/sessiontopo?" + filter).path("sessions")) {
            if (s.path("id").asText().equals(id + "_audio")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reasons counted since the one-minute slot this test began in (counts are kept per
     * slot; other runs share the database).
     */
    private JsonNode beReasons() throws Exception {
        return get("beReasons?startTime=" + since + "&endTime=" + (System.currentTimeMillis() + 60000)).path("beReasons");
    }

    private static int count(JsonNode reasons, String dpid, String reason) {
        int count = 0;
        for (JsonNode r : reasons) {
            if (r.path("beDpIdKey").asText().equals(dpid) && r.path("beReasonKey").asText().equals(reason)) {
                count += r.path("beCountKey").asInt();
            }
        }
        return count;
    }
}
