package standin.controller;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stopping the program (the app is disabled, then stopped) removes the static flows. */
public class LifecycleStopTest {

    @Test
    public void staticFlowsLeaveWhenTheProgramStops() throws Exception {
        LifecycleTest.post("frontEndServer", "{\"lyncserveradd\":[\"" + LifecycleTest.SERVER + "\"],\"lyncserverdel\":[]}");
        for (String dpid : LifecycleTest.SWITCHES) {
            long deadline = System.currentTimeMillis() + 10000;
            while (!LifecycleTest.held(dpid).startsWith("control=2") && System.currentTimeMillis() < deadline)
                Thread.sleep(100);
            assertTrue(LifecycleTest.held(dpid), LifecycleTest.held(dpid).startsWith("control=2"));
        }
        Program.get().stop();
        for (String dpid : LifecycleTest.SWITCHES)
            LifecycleTest.awaitHeld(dpid, "control=0 vlan=0 be=0");
    }
}
