package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.HaLeaderTest.status;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.ha.LyncHAManager;
import com.hp.sdn.system.SystemRole;
import com.sun.net.httpserver.HttpServer;

/**
 * A member of a team refuses calls and leaves the leader-only work idle. In a team
 * the leader passes a networktest change on to its peer.
 */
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

    @Test
    public void aTeamLeaderPassesTheIdleTimeoutOnToItsPeer() throws Exception {
        Program.get().host().system().setRole(SystemRole.LEADER);
        BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.40.2", 8080), 0);
        peer.createContext("/lyncqos/v1.0/networktest", exchange -> {
            received.add(exchange.getRequestMethod() + " " + Program.read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        peer.start();
        try {
            String body = "{\"idleTimeOut\":{\"idleTime\":50}}";
            assertEquals(200, Program.call("POST", "networktest", body).status);
            assertEquals("POST " + body, received.poll(10, TimeUnit.SECONDS));
            assertEquals(body, Program.call("GET", "networktest", null).body);
        } finally {
            peer.stop(0);
        }
    }
}
