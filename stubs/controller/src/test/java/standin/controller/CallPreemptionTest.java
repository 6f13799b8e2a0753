package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.*;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.bl.UserGroupManager;
import com.hp.lyncqos.model.dto.UserGroupDTO;

import standin.ad.AdStandIn;

/**
 * When a switch answers TABLE_FULL, a lower-priority call's flows make room for a
 * higher-priority one. Priorities come from the users' groups in the Active Directory stand-in
 * (alice is in Execs, set high; bob only in Sales, set low). Both calls are programmed from behind
 * the licence check (CallIntakeTest.admit); edge-3's table is cut to what it holds once bob's call
 * is on it.
 */
public class CallPreemptionTest {

    @Test
    public void aHighPriorityCallPreemptsALowPriorityOneOnAFullSwitch() throws Exception {
        AdStandIn ad = AdStandIn.start();
        String low = newCallId("low");
        String high = newCallId("high");
        try {
            registerSender();
            setUp();

            post(start(low, "bob", "10.0.1.11", 57020, "carol", "10.0.2.11", 57040));
            flowRows(low);
            admit(low, "bob@example.com");
            assertEquals(2, callFlows(SW3, 57020).size());
            Program.get().host().controller().setTableSize(SW3, Program.get().host().controller().flows(SW3).size());

            post(start(high, "alice", "10.0.1.10", 57060, "carol", "10.0.2.10", 57080));
            flowRows(high);
            admit(high, "alice@example.com");

            assertEquals(2, callFlows(SW3, 57060).size());
            assertEquals(0, callFlows(SW3, 57020).size());
            assertEquals(0, callFlows(SW2, 57020).size());
            for (JsonNode row : flowRows(high))
                assertEquals("Flow entry configured", row.path("beFailedReasonKey").asText());
            for (JsonNode row : flowRows(low))
                assertEquals("Preempted Best Effort", row.path("beFailedReasonKey").asText());
            assertTrue(Program.call("GET", "eventlogs", null).body.contains("Call Id: " + low + "_audio preempted"));
        } finally {
            endCall(low);
            endCall(high);
            Program.call("POST", "usergroup", "{\"usergrouplist\":[{\"name\":\"Execs\",\"priority\":\"default\"},"
                    + "{\"name\":\"Sales\",\"priority\":\"default\"}]}");
            Program.call("DELETE", "ldap/call31", null);
            unregisterSender();
            ad.stop();
        }
    }

    /** An LDAP profile for the directory, its groups, their priorities, and the users' groups looked up. */
    private static void setUp() throws Exception {
        for (JsonNode p : get("ldap").path("ldapprofiles"))
            Program.call("DELETE", "ldap/" + p.path("profileName").asText(), null);
        Program.Reply profile = Program.call("PUT", "ldap/call31", "{\"profileName\":\"call31\",\"username\":\"ldapreader\","
                + "\"password\":\"Reader-123\",\"ipAddress\":\"127.0.0.1\",\"domain\":\"example.com\"}");
        assertEquals(profile.toString(), 200, profile.status);
        assertEquals(200, Program.call("GET", "usergroup/refresh", null).status);
        Program.Reply priorities = Program.call("POST", "usergroup", "{\"usergrouplist\":[{\"name\":\"Execs\",\"priority\":\"high\"},"
                + "{\"name\":\"Sales\",\"priority\":\"low\"}]}");
        assertEquals(priorities.toString(), 200, priorities.status);
        UserGroupService groups = (UserGroupService) Program.get().component(UserGroupManager.class);
        await(() -> priority(groups.getUserGroupWithHighestPriority("alice")).equals("high"));
        await(() -> priority(groups.getUserGroupWithHighestPriority("bob")).equals("low"));
    }

    private static String priority(UserGroupDTO group) {
        return group == null ? "" : group.getPriority();
    }
}
