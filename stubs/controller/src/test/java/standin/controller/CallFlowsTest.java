package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.controller.CallIntakeTest.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.lyncqos.bl.VegaFlowClass;
import com.hp.lyncqos.bl.VegaFlowClassRegister;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;

/**
 * The QoS flows of an admitted call, and the flow classes. The licence stand-in
 * refuses every call, so the flows are programmed from behind the licence check
 * (CallIntakeTest.admit) and removed by the call's END on POST session.
 */
public class CallFlowsTest {

    private static final String[] PURPOSES = {"com.hp.optimizer.lync.call", "com.hp.optimizer.lync.ctrl",
        "com.hp.optimizer.besteffort", "com.hp.optimizer.hardphone.vlan", "com.hp.optimizer.granular.qos"};

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void anAdmittedCallHasItsQosFlowsOnTheCallerAndCalleeSwitchesUntilItEnds() throws Exception {
        registerSender();
        int[] voice = voiceDscp();
        String id = newCallId("flows");
        post(start(id, "carol-" + id, "10.0.1.11", 51020, "dave-" + id, "10.0.2.11", 51040));
        flowRows(id);

        admit(id, "carol-" + id + "@example.com");
        String forward = "match: Match[ETH_TYPE=0x0800, IP_PROTO=UDP, UDP_SRC=51020, UDP_DST=51040, "
                + "IPV4_SRC=10.0.1.11, IPV4_DST=10.0.2.11]";
        String reverse = "match: Match[ETH_TYPE=0x0800, IP_PROTO=UDP, UDP_SRC=51040, UDP_DST=51020, "
                + "IPV4_SRC=10.0.2.11, IPV4_DST=10.0.1.11]";
        for (DataPathId sw : new DataPathId[] {SW2, SW3}) {
            List<OfmFlowMod> flows = callFlows(sw, 51020);
            assertEquals(sw + " " + flows, 2, flows.size());
            assertTrue(flows.get(0).toDebugString().contains(forward));
            assertTrue(flows.get(1).toDebugString().contains(reverse));
            for (OfmFlowMod fm : flows) {
                String text = fm.toDebugString();
                assertTrue(text, text.contains("instructions: [APPLY_ACTIONS[SET_FIELD(IP_DSCP=" + voice[0]
                        + "), SET_QUEUE(" + voice[1] + "), OUTPUT("));
                assertEquals(FlowModCommand.ADD, fm.getCommand());
                assertEquals(0x9999, fm.getCookie());
                assertEquals(35010, fm.getPriority());
                assertEquals(60, fm.getIdleTimeout());
                assertEquals(0, fm.getHardTimeout());
                assertTrue(text.contains("flags: [SEND_FLOW_REM]"));
            }
        }
        for (JsonNode row : detail(id).path("flowentries")) {
            assertEquals("Flow entry configured", row.path("beFailedReasonKey").asText());
            assertEquals(voice[0], row.path("configuredDscpKey").asInt());
        }
        assertTrue(callFlows(SW1, 51020).isEmpty());

        post(end(id));
        await(() -> listed(id, false));
        assertEquals(0, callFlows(SW2, 51020).size());
        assertEquals(0, callFlows(SW3, 51020).size());
    }

    @Test
    public void theFiveFlowClassesAreRegisteredWithTheControllerAtStart() throws Exception {
        ControllerService controller = Program.get().host().controller();
        for (String purpose : PURPOSES)
            assertNotNull(purpose, controller.getFlowClass(purpose));

        VegaFlowClass flowClasses = (VegaFlowClass) Program.get().component(VegaFlowClassRegister.class);
        int[] priorities = {35010, 35000, 2, 30000, 30010};
        for (int i = 0; i < priorities.length; i++)
            assertEquals(controller.getFlowClass(PURPOSES[i]), flowClasses.getFlowClass(controller, flowMod(priorities[i])));
        try {
            flowClasses.getFlowClass(controller, flowMod(100));
            fail("a flow mod of no flow class");
        } catch (OpenflowException e) {
            assertTrue(e.getMessage().contains("100"));
        }
    }

    private static OfmFlowMod flowMod(int priority) {
        OfmMutableFlowMod fm = (OfmMutableFlowMod) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.FLOW_MOD,
                FlowModCommand.ADD);
        return (OfmFlowMod) fm.priority(priority).toImmutable();
    }
}
