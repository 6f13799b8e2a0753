package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.HEAD;
import static standin.controller.CallIntakeTest.end;
import static standin.controller.CallIntakeTest.get;
import static standin.controller.ViewCallsTest.await;
import static standin.controller.ViewCallsTest.awaitSession;
import static standin.controller.ViewCallsTest.call;
import static standin.controller.ViewCallsTest.find;
import static standin.controller.ViewCallsTest.start;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.bl.LyncTopologyManager;

/**
 * The topology views, built from the stand-in controller's switches, hosts and links and
 * from a call the set-up makes (from an address of 10.214/16 picked per run to host 10.0.2.10,
 * ended with quality Bad). The node-location directory is set to a temporary directory that does
 * not exist yet.
 */
public class ViewTopologyTest {

    private static final String SW1 = "00:00:00:00:00:00:00:01";
    private static final String SW2 = "00:00:00:00:00:00:00:02";
    private static final String SW3 = "00:00:00:00:00:00:00:03";
    private static final String HOST_10_0_1_10 = "02:00:0a:00:01:0a";
    private static final String HOST_10_0_2_10 = "02:00:0a:00:02:0a";
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String CALLER = "10.214." + (1 + new Random().nextInt(254)) + "." + (1 + new Random().nextInt(254));
    private static final String X = "hx" + RUN;

    private static File nodeLocationDir;

    @BeforeClass
    public static void startWithANodeLocationDirectoryAndMakeACall() throws Exception {
        nodeLocationDir = new File(Files.createTempDirectory("hview").toFile(), "netopt");
        System.setProperty("lyncqos.nodelocation.dir", nodeLocationDir.getPath());
        Program.get();
        for (int i = 0; i < 5 && !Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\""); i++) {
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[\"127.0.0.1\"]}");
        }
        call(start(X, "audio", "kim", CALLER, 50140, "lee", "10.0.2.10", 50240));
        awaitSession(X + "_audio");
        call(end(X, "audio"));
        call(String.format(HEAD, X, "") + "<QualityUpdate Type=\"audio\"><From><IP>" + CALLER + "</IP></From>"
                + "<To><IP>10.0.2.10</IP></To><Properties><StreamQuality>Bad</StreamQuality><OverallAvgNetworkMOS>1.5</OverallAvgNetworkMOS>"
                + "</Properties></QualityUpdate></LyncDiagnostics>");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
        for (File f : nodeLocationDir.listFiles() == null ? new File[0] : nodeLocationDir.listFiles()) {
            f.delete();
        }
        nodeLocationDir.delete();
        nodeLocationDir.getParentFile().delete();
    }

    /** topology: the switches, hosts and links; a path between two hosts; a switch's flows; reset. */
    @Test
    public void topologyShowsSwitchesHostsLinksPathAndFlows() throws Exception {
        JsonNode topo = get("topology");
        for (String sw : new String[] {SW1, SW2, SW3}) {
            assertEquals("INTERCONNECT", find(topo.get("nodes"), "id", sw).get("type").asText());
        }
        JsonNode host = find(topo.get("nodes"), "id", HOST_10_0_1_10);
        assertEquals("STATION", host.get("type").asText());
        assertEquals("10.0.1.10", host.get("ip").asText());
        assertEquals(5, count(topo.get("nodes"), "type", "STATION"));
        assertTrue(topo.get("links").toString().contains("\"n1\":\"" + SW2 + "\",\"n2\":\"" + SW1 + "\""));

        long ts = topo.get("timestamp").asLong();
        JsonNode path = get("topology?ts=" + ts + "&src=" + HOST_10_0_1_10 + "&dst=" + HOST_10_0_2_10 + "&dpid=" + SW3);
        assertFalse(path.has("nodes")); // the client is up to date
        JsonNode links = path.get("path");
        assertEquals(4, links.size());
        assertEquals(HOST_10_0_1_10, links.get(0).get("n1").asText());
        assertEquals(SW2, links.get(1).get("n1").asText());
        assertEquals(SW1, links.get(1).get("n2").asText());
        assertEquals(SW3, links.get(2).get("n2").asText());
        assertEquals(HOST_10_0_2_10, links.get(3).get("n2").asText());
        assertTrue(path.get("flows").isArray());

        Thread.sleep(5);
        assertEquals(200, Program.call("POST", "topology", "").status);
        JsonNode again = get("topology?ts=" + ts);
        assertTrue(again.get("timestamp").asLong() > ts);
        assertTrue(again.has("nodes"));
    }

    /** topology/d3: switch details from the controller, hosts with their switch, links with ports. */
    @Test
    public void d3TopologyShowsSwitchDetailsHostsAndLinks() throws Exception {
        JsonNode d3 = get("topology/d3");
        JsonNode sw2 = find(d3.get("nodes"), "id", SW2);
        assertEquals("SWITCH", sw2.get("type").asText());
        assertEquals("192.168.56.12", sw2.get("remoteAddress").asText());
        assertEquals("SN-2400 edge switch", sw2.get("hardwareDescription").asText());
        assertEquals("1.3", sw2.get("negotiated").asText());
        assertEquals("edge-2", sw2.get("sysName").asText());
        assertEquals(SW2, find(d3.get("nodes"), "ip", "10.0.1.10").get("connectedTo").asText());
        assertEquals(8, d3.get("nodes").size());
        JsonNode link = d3.get("links").get(0);
        assertNotNull(link.get("sourcePort").get("number"));
        assertFalse(get("topology/d3?timestamp=" + d3.get("timestamp").asLong()).has("nodes"));
    }

    /** topology/d3/{user}/nodelocation: a user's layout is saved (creating the directory) and loaded. */
    @Test
    public void nodeLocationIsSavedAndLoadedPerUser() throws Exception {
        String layout = "[{\"id\":\"" + SW1 + "\",\"x\":120,\"y\":40}]";
        assertEquals("[]", Program.call("GET", "topology/d3/ann/nodelocation", null).body);
        assertFalse(nodeLocationDir.exists());

        assertEquals(204, Program.call("POST", "topology/d3/ann/nodelocation", layout).status);
        assertEquals(layout, Program.call("GET", "topology/d3/ann/nodelocation", null).body);
        assertTrue(new File(nodeLocationDir, "ann_nodeLocation.txt").isFile());
        assertEquals("[]", Program.call("GET", "topology/d3/ben/nodelocation", null).body);
    }

    /** topo/sessiontopo: the calls of the last 24 h between end points, filtered by QoE and switch. */
    @Test
    public void sessionTopoListsTheCallsBetweenEndPoints() throws Exception {
        JsonNode s = await("topo/sessiontopo?ship=" + CALLER, r -> r.get("sessions").size() == 1
                && r.get("sessions").get(0).get("qoeKey").asText().equals("BAD")).get("sessions").get(0);
        assertEquals(X + "_audio", s.get("id").asText());
        assertEquals(CALLER + "/50140", s.get("callerIpKey").asText());
        assertEquals("10.0.2.10/50240", s.get("calleeIpKey").asText());
        assertTrue(s.get("endTimeKey").asLong() > 0);
        assertEquals(0, get("topo/sessiontopo?bad=false&ship=" + CALLER).get("sessions").size());

        // The licence refused the call, so no switch has it; an admitted call's flows put it on
        // its ingress and egress switches.
        assertEquals(null, find(get("topo/sessiontopo?sdpId=" + SW2).get("sessions"), "id", X + "_audio"));
        topology().addDpidSession(X + "_audio", SW2, SW3);
        assertNotNull(find(get("topo/sessiontopo?sdpId=" + SW2).get("sessions"), "id", X + "_audio"));
        assertNotNull(find(get("topo/sessiontopo?ddpId=" + SW3).get("sessions"), "id", X + "_audio"));
        assertEquals(null, find(get("topo/sessiontopo?ddpId=" + SW2).get("sessions"), "id", X + "_audio"));
    }

    /** topo/qoetopo: QoE of the calls per switch they entered by. */
    @Test
    public void qoeTopoCountsCallQualityPerSwitch() throws Exception {
        await("topo/sessiontopo?ship=" + CALLER, r -> r.get("sessions").size() == 1
                && r.get("sessions").get(0).get("qoeKey").asText().equals("BAD"));
        JsonNode before = get("topo/qoetopo");
        assertEquals(3, before.size());
        topology().addDpidSession(X + "_audio", SW1, SW3);
        JsonNode after = get("topo/qoetopo");
        assertEquals(find(before, "dpId", SW1).get("bad").asInt() + 1, find(after, "dpId", SW1).get("bad").asInt());
        assertEquals(find(before, "dpId", SW1).get("good").asInt(), find(after, "dpId", SW1).get("good").asInt());
    }

    /** The topology view refuses to follow flows from a switch (only hosts). */
    @Test
    public void topologyRefusesToFollowFlowsFromASwitch() throws Exception {
        Program.Reply r = Program.call("GET", "topology?follow=true&src=" + SW2 + "&dst=" + HOST_10_0_2_10, null);
        assertEquals(400, r.status);
    }

    // ---- helpers

    /** The app's topology component: what an admitted call's flows (or a team peer) tell it. */
    private static LyncTopologyService topology() throws Exception {
        return (LyncTopologyService) Program.get().component(LyncTopologyManager.class);
    }

    private static int count(JsonNode array, String key, String value) {
        int n = 0;
        for (JsonNode e : array) {
            n += e.path(key).asText().equals(value) ? 1 : 0;
        }
        return n;
    }
}
