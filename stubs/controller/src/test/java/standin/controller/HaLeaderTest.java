package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.ha.LyncHAManager;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.system.SystemRole;

/** A controller alone leads, masters every switch and does the leader-only work. */
public class HaLeaderTest {

    private static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };

    @Test
    public void aLoneControllerLeadsMastersEverySwitchAndProbesSdnManagers() throws Exception {
        LyncHAService ha = (LyncHAService) Program.get().component(LyncHAManager.class);
        assertEquals(SystemRole.LEADER, ha.getRole());
        assertFalse(ha.isTeamed());
        for (String dpid : SWITCHES)
            assertTrue(dpid, ha.isMaster(DataPathId.valueOf(dpid)));

        // Leader-only work: the SDN-manager monitor probes a registered manager (nothing listens
        // there), so its status turns from UNKNOWN (4) to UNREACHABLE (1).
        String ip = "127.0.40.1";
        assertEquals(200, Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"" + ip + "\"],\"lyncserverdel\":[]}").status);
        long deadline = System.currentTimeMillis() + 30000;
        while (!status(ip).contains("\"lyncSvrStatusKey\":1") && System.currentTimeMillis() < deadline)
            Thread.sleep(200);
        assertTrue(status(ip), status(ip).contains("\"lyncSvrStatusKey\":1"));
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"" + ip + "\"]}");

        // Call intake passes the leader check (and stops at the unregistered sender).
        Program.Reply session = Program.call("POST", "session", "<LyncDiagnostics/>");
        assertFalse(session.body, session.body.contains("not leader"));
    }

    /** The sdnManagers entry of the address, e.g. {"id":ip,"lyncSvrIpAddrKey":ip,"lyncSvrStatusKey":4}. */
    static String status(String ip) throws Exception {
        String body = Program.call("GET", "sdnManagers", null).body;
        int at = body.indexOf("{\"id\":\"" + ip + "\"");
        return at < 0 ? "" : body.substring(at, body.indexOf('}', at) + 1);
    }
}
