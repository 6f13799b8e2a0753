package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.lyncqos.bl.UserGroupManager;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.unboundid.ldap.sdk.Attribute;

import standin.ad.AdStandIn;

/**
 * The background lookup finds the highest-priority group of a caller that the directory
 * could not be asked about when the call came in.
 */
public class UserGroupLookupTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void theCallersHighestPriorityGroupIsFoundInTheBackground() throws Exception {
        long now = System.currentTimeMillis();
        String callId = "ug30-" + now;
        String location = "ug30-" + now;
        String net = "10.230." + (now / 1000 % 250) + ".";
        AdStandIn ad = AdStandIn.start();
        try {
            LdapProfileTest.deleteAllProfiles();
            assertEquals(200, Program.call("PUT", "ldap/corp", LdapProfileTest.profile("corp")).status);
            UserGroupTest.groups("usergroup/refresh");
            // alice is in Domain Users (primary group), Execs and Sales. Groups of default priority
            // are not cached, so Domain Users is set low for dave below.
            assertEquals(200, Program.call("POST", "usergroup", "{\"usergrouplist\":["
                    + "{\"name\":\"Domain Users\",\"priority\":\"low\"},{\"name\":\"Execs\",\"priority\":\"low\"},"
                    + "{\"name\":\"Sales\",\"priority\":\"high\"}]}").status);
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
            // Callers' names are kept only with anonymous mode off (earlier tests share the database).
            assertEquals(200, Program.call("POST", "anonymous", "{\"anonymity\":[{\"enable\":0}]}").status);
            assertEquals(200, Program.call("POST", "subnetlist", "[{\"name\":\"" + location + "\","
                    + "\"bandwidthTemplateName\":\"\",\"subnets\":[{\"ipaddress\":\"" + net + "0\",\"mask\":24}],"
                    + "\"dscp\":{\"audio\":46,\"audio_pri\":5,\"video\":34,\"video_pri\":4,"
                    + "\"applicationsharing\":26,\"applicationsharing_pri\":3}}]").status);

            // The call comes in while the directory is down: alice has no group yet.
            ad.stop();
            assertEquals(200, Program.call("POST", "session", callStart(callId, "alice", net + "10")).status);
            assertEquals(" ", userGroupShown(location, "alice"));

            ad = AdStandIn.start();
            UserGroupManager groups = (UserGroupManager) Program.get().component(UserGroupManager.class);
            long deadline = System.currentTimeMillis() + 10000;
            UserGroupDTO found;
            while ((found = groups.getUserToUsrGrpCache().get("alice")) == null
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertNotNull("alice's group was not looked up", found);
            assertEquals("Sales", found.getName());
            assertEquals("Sales", userGroupShown(location, "alice"));

            // dave is only in his primary group, so his entry has no memberOf.
            ad.directory().add("CN=Dave Day,CN=Users," + AdStandIn.BASE,
                    new Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                    new Attribute("cn", "Dave Day"), new Attribute("sn", "Day"), new Attribute("sAMAccountName", "dave"),
                    new Attribute("objectSid", AdStandIn.sid("S-1-5-21-3623811015-3361044348-30300820-1107")),
                    new Attribute("primaryGroupID", "513"));
            assertEquals(200, Program.call("POST", "session", callStart(callId + "d", "dave", net + "11")).status);
            assertEquals("Domain Users",
                    CallIntakeTest.await(() -> groups.getUserToUsrGrpCache().get("dave"), 10000).getName());
        } finally {
            Program.call("POST", "usergroup", "{\"usergrouplist\":[{\"name\":\"Domain Users\",\"priority\":\"default\"}]}");
            ad.stop();
            LdapProfileTest.deleteAllProfiles();
            Program.call("DELETE", "subnetlist", "[{\"name\":\"" + location + "\"}]");
        }
    }

    private static String callStart(String callId, String user, String fromIp) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<LyncDiagnostics Version=\"C\"><ConnectionInfo><CallId>" + callId + "</CallId>"
                + "<TimeStamp>2016-05-10T10:15:30Z</TimeStamp></ConnectionInfo><Start Type=\"audio\">"
                + "<From><URI>sip:" + user + "@example.com</URI><IP>" + fromIp + "</IP><Port>50020</Port></From>"
                + "<To><URI>sip:bob-" + callId + "@example.com</URI><IP>10.0.2.10</IP><Port>50040</Port></To>"
                + "<Properties><Protocol>UDP</Protocol></Properties></Start></LyncDiagnostics>";
    }

    /** The userGroup column of the user's row in the location's overview, once the call shows there. */
    private static String userGroupShown(String location, String user) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Program.Reply reply = Program.call("GET", "locationOverview", null);
            assertEquals(reply.body, 200, reply.status);
            for (JsonNode l : JSON.readTree(reply.body).get("locations")) {
                if (!l.get("locationName").asText().equals(location)) {
                    continue;
                }
                for (JsonNode subnet : l.get("subnets")) {
                    for (JsonNode row : subnet.get("subnetDetails")) {
                        if (row.get("activeUser").asText().equals(user)) {
                            return row.get("userGroup").asText();
                        }
                    }
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no row for " + user + " in " + location + ": " + reply.body);
            }
            Thread.sleep(200);
        }
    }
}
