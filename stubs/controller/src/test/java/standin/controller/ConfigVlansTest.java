package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

/** Hard-phone and edge-classifying VLAN lists; their VLAN flows follow on the switches. */
public class ConfigVlansTest {

    private static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };

    @Test
    public void hardphoneVlanFlowsFollowTheList() throws Exception {
        vlanListFollows("hardphoneVlans", "lyncHardphone", "3001,3005-3006", "3001,3005,3006");
    }

    @Test
    public void edgeClassifyingVlanFlowsFollowTheList() throws Exception {
        vlanListFollows("edgeClassifyingVlans", "lyncEdgeClassifying", "3011-3012", "3011,3012");
    }

    @Test
    public void badListsAndOverlapsAreRefusedAndChangeNothing() throws Exception {
        String hard = vlans("hardphoneVlans");
        String edge = vlans("edgeClassifyingVlans");
        try {
            for (String bad : new String[] { "20-10", "abc", "4095", "5,5", "-5", "0", "1-2-3", "100-" })
                assertTrue(bad, set("hardphoneVlans", "lyncHardphone", bad).contains("\"error\""));
            assertTrue(set("edgeClassifyingVlans", "lyncEdgeClassifying", "3-1").contains("\"error\""));
            for (String path : new String[] { "hardphoneVlans", "edgeClassifyingVlans" }) {
                Program.Reply empty = Program.call("POST", path, "{\"lyncHardphone\":[{}],\"lyncEdgeClassifying\":[{}]}");
                assertEquals(empty.toString(), 200, empty.status);
                assertTrue(empty.body, empty.body.contains("\"error\""));
            }
            assertEquals(hard, vlans("hardphoneVlans"));
            assertEquals(edge, vlans("edgeClassifyingVlans"));

            // a VLAN cannot be on both lists
            set("hardphoneVlans", "lyncHardphone", "3021");
            set("edgeClassifyingVlans", "lyncEdgeClassifying", "3022");
            assertTrue(set("hardphoneVlans", "lyncHardphone", "3020-3022").contains("Duplicate VLAN [3022] found in Edge"));
            assertTrue(set("edgeClassifyingVlans", "lyncEdgeClassifying", "3021").contains("Duplicate VLAN [3021] found in Hard"));
            assertEquals("3021", vlans("hardphoneVlans"));
            assertEquals("3022", vlans("edgeClassifyingVlans"));
        } finally {
            Program.call("POST", "hardphoneVlans", body("lyncHardphone", hard));
            Program.call("POST", "edgeClassifyingVlans", body("lyncEdgeClassifying", edge));
        }
    }

    private static void vlanListFollows(String path, String key, String list, String expected) throws Exception {
        String before = vlans(path);
        try {
            Program.Reply set = Program.call("POST", path, body(key, list));
            assertEquals(set.toString(), 200, set.status);
            assertEquals(list, vlans(path));
            Set<Integer> old = parse(before);
            for (String dpid : SWITCHES) {
                Set<String> held = vlanFlows(dpid);
                for (String vlan : expected.split(","))
                    assertTrue(dpid + " " + held, held.contains(vlan));
                for (Integer vlan : old)
                    assertTrue(dpid + " " + held, !held.contains(String.valueOf(vlan)));
            }
        } finally {
            Program.call("POST", path, body(key, before));
        }
        for (String dpid : SWITCHES)
            for (String vlan : expected.split(","))
                assertTrue(dpid, !vlanFlows(dpid).contains(vlan));
    }

    private static String set(String path, String key, String list) throws Exception {
        Program.Reply r = Program.call("POST", path, body(key, list));
        assertEquals(r.toString(), 200, r.status);
        return r.body;
    }

    private static String body(String key, String list) {
        return "{\"" + key + "\":[{\"vlans\":\"" + list + "\"}]}";
    }

    private static String vlans(String path) throws Exception {
        return new ObjectMapper().readTree(Program.call("GET", path, null).body).get("vlans").asText();
    }

    private static Set<Integer> parse(String list) {
        Set<Integer> vlans = new TreeSet<Integer>();
        for (String part : list.split(",")) {
            if (part.trim().isEmpty())
                continue;
            String[] range = part.trim().split("-");
            for (int v = Integer.parseInt(range[0]); v <= Integer.parseInt(range[range.length - 1]); v++)
                vlans.add(v);
        }
        return vlans;
    }

    /** The VLANs of the priority-30000 VLAN flows the switch holds. */
    private static Set<String> vlanFlows(String dpid) throws Exception {
        Set<String> vlans = new TreeSet<String>();
        for (OfmFlowMod f : Program.get().host().controller().flows(DataPathId.valueOf(dpid))) {
            String m = f.getMatch().toString();
            int i = m.indexOf("VLAN_VID=");
            if (f.getPriority() == 30000 && i >= 0)
                vlans.add(m.substring(i + 9, m.indexOf(']', i)).split(",")[0].trim());
        }
        return vlans;
    }
}
