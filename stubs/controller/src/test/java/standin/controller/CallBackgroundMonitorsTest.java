package standin.controller;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Jobs 25 and 26: the SDN-manager and front-end-server monitors probe each registered address on
 * TCP port 9333 every 10 s. 127.0.0.1 accepts there (the test listens on it); 127.0.25.2 refuses.
 */
public class CallBackgroundMonitorsTest {

    private static final String UP = "127.0.0.1";
    private static final String REFUSING = "127.0.25.2";
    private static final int UP_CODE = 0;
    private static final int UNREACHABLE_CODE = 1;
    private static final int DOWN_CODE = 2;

    private static ServerSocket listener;

    @BeforeClass
    public static void listen() throws Exception {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(UP), 9333), 50);
        Program.get();
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        listener.close();
        register("frontEndServer", "", "\"" + UP + "\",\"" + REFUSING + "\"");
        register("sdnManagers", "", "\"" + REFUSING + "\"");
        // 127.0.0.1 stays an SDN manager only while a test needs it (other tests share the database).
        register("sdnManagers", "", "\"" + UP + "\"");
    }

    @Test
    public void sdnManagerMonitorShowsUpForAnAddressThatAcceptsAndUnreachableForOneThatRefuses() throws Exception {
        freshlyRegister("sdnManagers");

        JsonNode statuses = awaitStatuses("sdnManagers", "lyncsdnmanagers");
        assertEquals(UP_CODE, statuses.path(UP).asInt());
        assertEquals(UNREACHABLE_CODE, statuses.path(REFUSING).asInt());
    }

    @Test
    public void frontEndServerMonitorShowsUpForAnAddressThatAcceptsAndDownOrUnreachableForOneThatRefuses()
            throws Exception {
        freshlyRegister("frontEndServer");

        JsonNode statuses = awaitStatuses("frontEndServer", "lyncservers");
        assertEquals(UP_CODE, statuses.path(UP).asInt());
        int refusing = statuses.path(REFUSING).asInt();
        assertEquals(String.valueOf(refusing), true, refusing == UNREACHABLE_CODE || refusing == DOWN_CODE);
    }

    /** Both addresses registered anew, so each starts as UNKNOWN whatever an earlier run left. */
    private static void freshlyRegister(String path) throws Exception {
        register(path, "", "\"" + UP + "\"");
        register(path, "", "\"" + REFUSING + "\"");
        Program.Reply added = register(path, "\"" + UP + "\",\"" + REFUSING + "\"", "");
        assertEquals(added.toString(), 200, added.status);
    }

    private static Program.Reply register(String path, String add, String delete) throws Exception {
        return Program.call("POST", path, "{\"lyncserveradd\":[" + add + "],\"lyncserverdel\":[" + delete + "]}");
    }

    /** IP to status code, as the GET lists them. */
    private static JsonNode statuses(String path, String key) throws Exception {
        Program.Reply reply = Program.call("GET", path, null);
        assertEquals(reply.toString(), 200, reply.status);
        ObjectNode byIp = new ObjectMapper().createObjectNode();
        for (JsonNode server : new ObjectMapper().readTree(reply.body).path(key)) {
            byIp.set(server.path("lyncSvrIpAddrKey").asText(), server.path("lyncSvrStatusKey"));
        }
        return byIp;
    }

    /** Polls (a scan runs every 10 s) until neither address is UNKNOWN (4) any more. */
    private static JsonNode awaitStatuses(String path, String key) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            JsonNode statuses = statuses(path, key);
            if ((statuses.path(UP).asInt() != 4 && statuses.path(REFUSING).asInt() != 4)
                    || System.currentTimeMillis() > deadline) {
                return statuses;
            }
            Thread.sleep(200);
        }
    }
}
