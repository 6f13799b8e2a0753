package standin.controller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.app.ApplicationEventType;

/**
 * The control, VLAN and best-effort flows follow the app's start, the switches this node
 * owns, and the app's uninstall.
 */
public class LifecycleTest {

    static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };
    static final String SERVER = "127.0.32.1";
    /** What a switch holds once the app has started: control to and from the server, two VLANs, best effort. */
    private static final String ALL = "control=2 vlan=2 be=1";

    @Test
    public void staticFlowsFollowStartOwnershipAndUninstall() throws Exception {
        post("frontEndServer", "{\"lyncserveradd\":[\"" + SERVER + "\"],\"lyncserverdel\":[]}");
        post("hardphoneVlans", "{\"lyncHardphone\":[{\"vlans\":\"3201\"}]}");
        post("edgeClassifyingVlans", "{\"lyncEdgeClassifying\":[{\"vlans\":\"3202\"}]}");
        post("dscp", "{\"dscpconfig\":[{\"dscpcontrol\":24,\"dscpvoice\":46,\"dscpvideo\":34,\"dscpappshare\":26,"
                + "\"dscpbe\":10,\"controlpri\":3,\"voicepri\":5,\"videopri\":4,\"apppri\":3,\"bepri\":1}]}");

        for (String dpid : SWITCHES)
            awaitHeld(dpid, ALL);

        // The app restarts (upgrade): its old self removes control and best-effort flows, the new
        // one puts everything back at start.
        List<String> whileUpgrading = new ArrayList<String>();
        Program.get().host().apps().addAppEventListener((type, app) -> {
            if (type == ApplicationEventType.UPGRADING)
                for (String dpid : SWITCHES)
                    whileUpgrading.add(held(dpid));
        });
        assertEquals(204, Program.http("POST", "/standin/app/upgrade", null).status);
        assertEquals("[control=0 vlan=2 be=0, control=0 vlan=2 be=0, control=0 vlan=2 be=0]", whileUpgrading.toString());
        for (String dpid : SWITCHES)
            awaitHeld(dpid, ALL);

        // A switch lost loses its VLAN flows (control and best effort stay for the next owner);
        // gained again, it gets them back.
        Program.get().host().owners().lose(DataPathId.valueOf(SWITCHES[2]));
        awaitHeld(SWITCHES[2], "control=2 vlan=0 be=1");
        assertEquals(ALL, held(SWITCHES[0]));
        Program.get().host().owners().gain(DataPathId.valueOf(SWITCHES[2]));
        awaitHeld(SWITCHES[2], ALL);

        assertEquals(204, Program.http("POST", "/standin/app/uninstall", null).status);
        for (String dpid : SWITCHES)
            awaitHeld(dpid, "control=0 vlan=0 be=0");
    }

    static void post(String path, String body) throws Exception {
        Program.Reply r = Program.call("POST", path, body);
        assertEquals(path + " " + r, 200, r.status);
    }

    /** How many of this test's flows the switch holds, by kind. */
    static String held(String dpid) {
        int control = 0, vlan = 0, be = 0;
        try {
            for (OfmFlowMod f : Program.get().host().controller().flows(DataPathId.valueOf(dpid))) {
                String match = f.getMatch().toString();
                if (f.getPriority() == 35000 && match.contains(SERVER))
                    control++;
                else if (f.getPriority() == 30000 && (match.contains("3201") || match.contains("3202")))
                    vlan++;
                else if (f.getPriority() == 2)
                    be++;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "control=" + control + " vlan=" + vlan + " be=" + be;
    }

    static void awaitHeld(String dpid, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!held(dpid).equals(expected) && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(dpid, expected, held(dpid));
    }
}
