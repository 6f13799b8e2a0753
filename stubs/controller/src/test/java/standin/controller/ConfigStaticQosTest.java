package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.lyncqos.bl.StaticQosManager;
import com.hp.lyncqos.bl.StaticQosNetworkManager;
import com.hp.lyncqos.model.dto.StaticQosFlowStatus;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;

/**
 * Static QoS policies, the template and the visibility view. The licence stand-in refuses,
 * so no static flow is pushed and the status says unlicensed; the push itself is run from behind
 * the licence check.
 */
public class ConfigStaticQosTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };
    /** A server port no earlier run left in a stored policy (Cassandra keeps them). */
    private static final int PORT = 20000 + new Random().nextInt(30000);
    private static final String APP = "G-App" + Long.toString(System.nanoTime(), 36);

    @Test
    public void aPolicyIsAddedUpdatedAndDeletedAndNotPushedWhileUnlicensed() throws Exception {
        try {
            Program.Reply add = Program.call("POST", "staticqos", policy(APP, "UDP", 46, PORT, PORT + 1));
            assertEquals(add.toString(), 200, add.status);
            JsonNode stored = listed("staticqos", APP);
            assertEquals(46, stored.path("traffictype").path(0).path("dscp").asInt());
            assertEquals(PORT + 1, stored.path("traffictype").path(0).path("serverportrange").path(0).path("end").asInt());
            assertEquals(2, listed("qosvisibility", APP).path("status").asInt());
            for (String dpid : SWITCHES)
                assertEquals(dpid, 0, staticFlows(dpid).size());

            Program.Reply update = Program.call("PUT", "staticqos/" + APP, policy(APP, "TCP", 34, PORT, PORT));
            assertEquals(update.toString(), 200, update.status);
            stored = listed("staticqos", APP);
            assertEquals("TCP", stored.path("traffictype").path(0).path("protocol").asText());
            assertEquals(34, stored.path("traffictype").path(0).path("dscp").asInt());

            Program.Reply delete = Program.call("DELETE", "staticqos/" + APP, null);
            assertEquals(delete.toString(), 200, delete.status);
            assertTrue(listed("staticqos", APP).isMissingNode());
            assertTrue(listed("qosvisibility", APP).isMissingNode());
        } finally {
            Program.call("DELETE", "staticqos/" + APP, null);
        }
    }

    @Test
    public void oncePastTheLicenceCheckThePolicysFlowsArePushedToEverySwitch() throws Exception {
        String app = APP + "p";
        Program.call("POST", "staticqos", policy(app, "UDP", 46, PORT + 10, PORT + 10));
        StaticQosNetworkManager network = (StaticQosNetworkManager) Program.get().component(StaticQosNetworkManager.class);
        StaticQosPolicy stored = ((StaticQosManager) Program.get().component(StaticQosManager.class))
                .getStaticQosPolicyByName(app);
        Method push = StaticQosNetworkManager.class.getDeclaredMethod("addStaticQosFlows", DataPathInfo.class,
                StaticQosPolicy.class);
        Method remove = StaticQosNetworkManager.class.getDeclaredMethod("deleteStaticQosFlows", DataPathInfo.class,
                StaticQosPolicy.class);
        push.setAccessible(true);
        remove.setAccessible(true);
        try {
            for (String dpid : SWITCHES) {
                DataPathInfo sw = Program.get().host().controller().getDataPathInfo(DataPathId.valueOf(dpid));
                assertEquals(StaticQosFlowStatus.SUCCESS, push.invoke(network, sw, stored));
                List<String> flows = staticFlows(dpid);
                assertTrue(dpid + " " + flows, !flows.isEmpty());
                for (String flow : flows)
                    assertTrue(flow, flow.contains("UDP") && flow.contains("=" + (PORT + 10)) && flow.contains("IP_DSCP=46"));
            }
        } finally {
            for (String dpid : SWITCHES)
                remove.invoke(network, Program.get().host().controller().getDataPathInfo(DataPathId.valueOf(dpid)), stored);
            Program.call("DELETE", "staticqos/" + app, null);
        }
        for (String dpid : SWITCHES)
            assertEquals(dpid, 0, staticFlows(dpid).size());
    }

    @Test
    public void theTemplateFileIsServed() throws Exception {
        Program.Reply template = Program.call("GET", "staticqostemplate", null);
        assertEquals(200, template.status);
        assertEquals(JSON.readTree(getClass().getClassLoader().getResource("Staticqostemplate.json")),
                JSON.readTree(template.body));
    }

    @Test
    public void invalidPoliciesAreRefusedAndNotStored() throws Exception {
        String app = APP + "e";
        String good = policy(app, "UDP", 46, PORT + 20, PORT + 25);
        String[] bad = {
            good.replace("\"appname\"", "\"application\""),              // unknown and missing key
            good.replace("\"vlanpcp\":5", "\"vlanpcp\":5,\"x\":1"),       // unknown traffic type key
            policy(app, "UDP", 64, PORT + 20, PORT + 25),                  // DSCP out of range
            good.replace("\"vlanpcp\":5", "\"vlanpcp\":8"),               // PCP out of range
            good.replace("\"vlanpcp\":5", "\"vlanpcp\":5,\"vlanid\":4097"), // VLAN out of range
            policy(app, "UDP", 46, PORT + 25, PORT + 20),                  // start after end
            // two traffic types of the same name
            good.replace("}]}]}", "}]},{\"name\":\"media\",\"protocol\":\"TCP\",\"dscp\":10,\"vlanpcp\":1}]}"),
        };
        for (String body : bad) {
            Program.Reply r = Program.call("POST", "staticqos", body);
            assertEquals(body + " -> " + r, 400, r.status);
        }
        assertTrue(listed("staticqos", app).isMissingNode());

        try {
            assertEquals(200, Program.call("POST", "staticqos", good).status);
            // the same protocol and range again, under another name, and a partial overlap
            assertEquals(400, Program.call("POST", "staticqos", policy(app + "2", "UDP", 46, PORT + 20, PORT + 25)).status);
            assertEquals(400, Program.call("POST", "staticqos", policy(app + "3", "UDP", 46, PORT + 22, PORT + 30)).status);
            assertTrue(listed("staticqos", app + "2").isMissingNode() && listed("staticqos", app + "3").isMissingNode());
            // a range around a stored one, and an update onto another policy's range
            assertEquals(400, Program.call("POST", "staticqos", policy(app + "5", "UDP", 46, PORT + 15, PORT + 30)).status);
            assertEquals(200, Program.call("POST", "staticqos", policy(app + "8", "UDP", 46, PORT + 70, PORT + 70)).status);
            assertEquals(400, Program.call("PUT", "staticqos/" + app + "8", policy(app + "8", "UDP", 46, PORT + 20, PORT + 25)).status);
            // an unparsable body is answered with a JSON error
            Program.Reply unparsable = Program.call("POST", "staticqos", "{\"appname\":\"x\" \"y\"}");
            assertEquals(400, unparsable.status);
            assertTrue(unparsable.body, JSON.readTree(unparsable.body).has("error"));
            // updating a policy that does not exist
            assertEquals(400, Program.call("PUT", "staticqos/" + app + "4", policy(app + "4", "UDP", 46, 1, 1)).status);
        } finally {
            Program.call("DELETE", "staticqos/" + app, null);
            Program.call("DELETE", "staticqos/" + app + "8", null);
        }
    }

    private static String policy(String app, String protocol, int dscp, int start, int end) {
        return "{\"appname\":\"" + app + "\",\"traffictype\":[{\"name\":\"media\",\"protocol\":\"" + protocol
                + "\",\"dscp\":" + dscp + ",\"vlanpcp\":5,\"serveraddr\":\"10.9.0.0/16\",\"serverportrange\":[{\"start\":"
                + start + ",\"end\":" + end + "}]}]}";
    }

    /** The app's entry in the policies a GET lists, or a missing node. */
    private static JsonNode listed(String path, String app) throws Exception {
        Program.Reply r = Program.call("GET", path, null);
        assertEquals(r.toString(), 200, r.status);
        for (JsonNode p : JSON.readTree(r.body).path("policies"))
            if (p.path("appname").asText().equals(app))
                return p;
        return JSON.missingNode();
    }

    /** The static QoS flows (priority 30010) the switch holds. */
    private static List<String> staticFlows(String dpid) throws Exception {
        List<String> flows = new ArrayList<String>();
        for (OfmFlowMod f : Program.get().host().controller().flows(DataPathId.valueOf(dpid)))
            if (f.getPriority() == 30010)
                flows.add(f.toDebugString().replace('\n', ' '));
        return flows;
    }
}
