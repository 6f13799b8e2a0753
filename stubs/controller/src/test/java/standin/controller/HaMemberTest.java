package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.ha.LyncHAManager;
import com.hp.sdn.system.SystemRole;

/** Job 40: a member of a team refuses calls and leaves the leader-only work idle. */
public class HaMemberTest {

    @BeforeClass
    public static void inATeam() {
        System.setProperty("standin.peers", "127.0.40.2");
    }

    @Test
    public void aTeamMemberRefusesCallsAndDoesNotProbeSdnManagers() throws Exception {
        Program.get().host().system().setRole(SystemRole.MEMBER);
        LyncHAService ha = (LyncHAService) Program.get().component(LyncHAManager.class);
        assertTrue(ha.isTeamed());
        assertEquals(SystemRole.MEMBER, ha.getRole());

        Program.Reply session = Program.call("POST", "session", "<LyncDiagnostics/>");
        assertEquals(session.toString(), 500, session.status);
        assertTrue(session.body, session.body.contains("node is not leader"));

        // The SDN-manager monitor scans every 10 s, on the leader only: the status stays UNKNOWN (4).
        String ip = "127.0.40.3";
        assertEquals(200, Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"" + ip + "\"],\"lyncserverdel\":[]}").status);
        Thread.sleep(11000);
        assertTrue(status(ip), status(ip).contains("\"lyncSvrStatusKey\":4"));
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"" + ip + "\"]}");
    }

    /** The sdnManagers entry of the address, e.g. {"id":ip,"lyncSvrIpAddrKey":ip,"lyncSvrStatusKey":4}. */
    private static String status(String ip) throws Exception {
        String body = Program.call("GET", "sdnManagers", null).body;
        int at = body.indexOf("{\"id\":\"" + ip + "\"");
        return at < 0 ? "" : body.substring(at, body.indexOf('}', at) + 1);
    }
}
