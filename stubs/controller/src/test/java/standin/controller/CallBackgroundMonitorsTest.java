package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.get;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.IntPredicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The SDN-manager and front-end-server monitors probe each registered address on
 * TCP port 9333 every 10 s. 127.0.0.1 accepts there while the test listens on it; 127.0.25.2
 * refuses.
 */
public class CallBackgroundMonitorsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String UP = "127.0.0.1";
    private static final String REFUSING = "127.0.25.2";
    private static final String SDN = "sdnManagers";
    private static final String FE = "frontEndServer";
    private static final int UP_CODE = 0;
    private static final int UNREACHABLE_CODE = 1;
    private static final int DOWN_CODE = 2;
    private static final int UNKNOWN_CODE = 4;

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
        register(FE, "", "\"" + UP + "\",\"" + REFUSING + "\"");
        register(SDN, "", "\"" + REFUSING + "\"");
        // 127.0.0.1 stays an SDN manager only while a test needs it (other tests share the database).
        register(SDN, "", "\"" + UP + "\"");
    }

    @Test
    public void sdnManagerMonitorShowsUpForAnAddressThatAcceptsAndUnreachableForOneThatRefuses() throws Exception {
        freshlyRegister(SDN);

        assertEquals(UP_CODE, awaitStatus(SDN, UP, s -> s != UNKNOWN_CODE));
        assertEquals(UNREACHABLE_CODE, awaitStatus(SDN, REFUSING, s -> s != UNKNOWN_CODE));
    }

    @Test
    public void frontEndServerMonitorShowsUpForAnAddressThatAcceptsAndDownOrUnreachableForOneThatRefuses()
            throws Exception {
        freshlyRegister(FE);

        assertEquals(UP_CODE, awaitStatus(FE, UP, s -> s != UNKNOWN_CODE));
        int refusing = awaitStatus(FE, REFUSING, s -> s != UNKNOWN_CODE);
        assertTrue(String.valueOf(refusing), refusing == UNREACHABLE_CODE || refusing == DOWN_CODE);
    }

    @Test
    public void anAddressThatStopsAcceptingIsShownUnreachableAndTheChangeIsLogged() throws Exception {
        freshlyRegister(SDN);
        freshlyRegister(FE);
        assertEquals(UP_CODE, awaitStatus(SDN, UP, s -> s != UNKNOWN_CODE));
        assertEquals(UP_CODE, awaitStatus(FE, UP, s -> s != UNKNOWN_CODE));
        long since = System.currentTimeMillis();

        listener.close();
        try {
            assertEquals(UNREACHABLE_CODE, awaitStatus(SDN, UP, s -> s != UP_CODE));
            int fe = awaitStatus(FE, UP, s -> s != UP_CODE);
            assertTrue(String.valueOf(fe), fe == UNREACHABLE_CODE || fe == DOWN_CODE);
            String events = get("eventlogs?startTime=" + since + "&endTime=" + (System.currentTimeMillis() + 60000)).toString();
            assertTrue(events, events.contains("SDN Manager IP [" + UP + "] is unreachable."));
            assertTrue(events, events.contains("Skype for Business Server IP [" + UP + "] is unreachable."));
        } finally {
            listen();
        }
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
    private static JsonNode statuses(String path) throws Exception {
        ObjectNode byIp = JSON.createObjectNode();
        for (JsonNode server : get(path).path(path.equals(SDN) ? "lyncsdnmanagers" : "lyncservers")) {
            byIp.set(server.path("lyncSvrIpAddrKey").asText(), server.path("lyncSvrStatusKey"));
        }
        return byIp;
    }

    /** Polls (a scan runs every 10 s) until the address is listed with a status code that passes. */
    private static int awaitStatus(String path, String ip, IntPredicate done) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            int status = statuses(path).path(ip).asInt(-1);
            if ((status != -1 && done.test(status)) || System.currentTimeMillis() > deadline) {
                return status;
            }
            Thread.sleep(200);
        }
    }
}
