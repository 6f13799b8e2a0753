package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.sdk.Attribute;

import standin.ad.AdStandIn;

/** User groups imported from the Active Directory stand-in and their priorities. */
public class UserGroupTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void groupsAreImportedFromTheDirectoryAndTakeTheirPriorities() throws Exception {
        AdStandIn ad = AdStandIn.start();
        String temp = "Temp12-" + System.currentTimeMillis();
        String tempDn = "CN=" + temp + ",CN=Users," + AdStandIn.BASE;
        try {
            LdapProfileTest.deleteAllProfiles();
            assertEquals(200, Program.call("PUT", "ldap/corp", LdapProfileTest.profile("corp")).status);
            ad.directory().add(tempDn, new Attribute("objectClass", "top", "group"), new Attribute("cn", temp),
                    new Attribute("sAMAccountName", temp),
                    new Attribute("objectSid", AdStandIn.sid("S-1-5-21-3623811015-3361044348-30300820-2012")),
                    new Attribute("objectCategory", "CN=Group,CN=Schema,CN=Configuration," + AdStandIn.BASE));

            Map<String, String> refreshed = groups("usergroup/refresh");
            for (String g : new String[] {"Domain Users", "Execs", "Sales", "Engineering"}) {
                assertTrue(refreshed.toString(), refreshed.containsKey(g));
            }
            assertEquals("default", refreshed.get(temp));

            assertEquals(200, Program.call("POST", "usergroup", "{\"usergrouplist\":[{\"name\":\"Execs\","
                    + "\"priority\":\"high\"},{\"name\":\"" + temp + "\",\"priority\":\"low\"}]}").status);
            Map<String, String> read = groups("usergroup");
            assertEquals("high", read.get("Execs"));
            assertEquals("low", read.get(temp));

            // A group gone from the directory is dropped on the next refresh.
            ad.directory().delete(tempDn);
            assertFalse(groups("usergroup/refresh").containsKey(temp));
            assertFalse(groups("usergroup").containsKey(temp));
            assertEquals("high", groups("usergroup").get("Execs"));

            // Without a profile the refresh fails and the stored groups stay as they are.
            LdapProfileTest.deleteAllProfiles();
            assertEquals(500, Program.call("GET", "usergroup/refresh", null).status);
            assertEquals("high", groups("usergroup").get("Execs"));

            // So does a profile whose bind works but whose search base is not in the directory.
            ad.directory().add("CN=Sub Reader,CN=Users," + AdStandIn.BASE,
                    new Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                    new Attribute("cn", "Sub Reader"), new Attribute("sn", "Reader"),
                    new Attribute("userPrincipalName", "subreader@sub.example.com"), new Attribute("userPassword", "Reader-123"));
            assertEquals(200, Program.call("PUT", "ldap/sub", "{\"profileName\":\"sub\",\"username\":\"subreader\","
                    + "\"password\":\"Reader-123\",\"ipAddress\":\"127.0.0.1\",\"domain\":\"sub.example.com\"}").status);
            assertEquals(500, Program.call("GET", "usergroup/refresh", null).status);
            assertEquals("high", groups("usergroup").get("Execs"));
        } finally {
            ad.stop();
            LdapProfileTest.deleteAllProfiles();
        }
    }

    @Test
    public void aGroupNotImportedIsRefused() throws Exception {
        AdStandIn ad = AdStandIn.start();
        try {
            LdapProfileTest.deleteAllProfiles();
            assertEquals(200, Program.call("PUT", "ldap/corp", LdapProfileTest.profile("corp")).status);
            assertTrue(groups("usergroup/refresh").containsKey("Sales"));

            Program.Reply unknown = Program.call("POST", "usergroup",
                    "{\"usergrouplist\":[{\"name\":\"NoSuchGroup\",\"priority\":\"high\"}]}");
            assertEquals(400, unknown.status);
            assertTrue(unknown.body, unknown.body.contains("Not found in cache"));
            assertFalse(groups("usergroup").containsKey("NoSuchGroup"));
        } finally {
            ad.stop();
            LdapProfileTest.deleteAllProfiles();
        }
    }

    /** Group name to priority from `usergroup` or `usergroup/refresh`. */
    static Map<String, String> groups(String path) throws Exception {
        Program.Reply reply = Program.call("GET", path, null);
        assertEquals(reply.body, 200, reply.status);
        Map<String, String> groups = new HashMap<String, String>();
        for (JsonNode g : JSON.readTree(reply.body).get("usergroups")) {
            groups.put(g.get("name").asText(), g.get("priority").asText());
        }
        return groups;
    }
}
