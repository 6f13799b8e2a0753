package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.lyncqos.bl.LyncSessionManager;
import com.hp.lyncqos.bl.SessionCoercer;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.dao.impl.SessionQueryManager;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;

/** Calls that end without an END message: FLOW_REMOVED and SessionCoercer. */
public class CallEndTest {

    @BeforeClass
    public static void register() throws Exception {
        registerSender();
    }

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void aCallEndsWhenItsFlowIdlesOutButNotWhenItIsDeleted() throws Exception {
        String idled = newCallId("idled");
        String deleted = newCallId("deleted");
        post(start(idled, "erin-" + idled, "10.0.1.10", 52020, "frank-" + idled, "10.0.2.10", 52040));
        post(start(deleted, "gina-" + deleted, "10.0.1.11", 52060, "hank-" + deleted, "10.0.2.11", 52080));
        flowRows(idled);
        flowRows(deleted);
        admit(idled, "erin-" + idled + "@example.com");
        admit(deleted, "gina-" + deleted + "@example.com");
        int users = userCount();

        // The caller's switch reports FLOW_REMOVED (idle timeout, cookie 0x9999) for the forward flow.
        assertTrue(Program.get().host().controller().idleOut(SW2, callFlows(SW2, 52020).get(0)));
        assertTrue(await(() -> listed(idled, false)).path("endTimeKey").asLong() > 0);
        assertNull(listed(idled, true));
        await(() -> userCount() == users - 2);

        // A flow removed by a delete (not an idle timeout) leaves its call going.
        ControllerService controller = Program.get().host().controller();
        OfmFlowMod flow = callFlows(SW2, 52060).get(0);
        OfmMutableFlowMod delete = (OfmMutableFlowMod) MessageFactory.create(flow.getVersion(), MessageType.FLOW_MOD,
                FlowModCommand.DELETE_STRICT);
        controller.sendFlowMod((OfmFlowMod) delete.cookie(flow.getCookie()).priority(flow.getPriority())
                .match(flow.getMatch()).toImmutable(), SW2, null);
        assertEquals(1, callFlows(SW2, 52060).size());
        Thread.sleep(300);
        assertNotNull(listed(deleted, true));
        endCall(deleted);
    }

    /**
     * The coercer only looks at calls that started at least 10 minutes ago, so the two calls it
     * should judge are stored as a call start stores them (session row, flow rows from
     * LyncSessionManager.applyQoS, message status), with a call start 11 minutes back.
     */
    @Test
    public void theCoercerEndsAStalledCallWhoseFlowIsGoneFromTheSwitch() throws Exception {
        String stalled = newCallId("stalled");
        String running = newCallId("running");
        String recent = newCallId("recent");
        storeCallStartedMinutesAgo(stalled, "10.0.1.10", 53020, "10.0.2.10", 53040, 11);
        storeCallStartedMinutesAgo(running, "10.0.1.11", 53060, "10.0.2.11", 53080, 11);
        admit(running, "ivy-" + running + "@example.com");
        post(start(recent, "jack-" + recent, "10.0.1.10", 53100, "kim-" + recent, "10.0.2.10", 53120));
        flowRows(recent);

        LyncSessionManager sessions = (LyncSessionManager) Program.get().component(LyncSessionManager.class);
        SessionCoercer coercer = (SessionCoercer) field(LyncSessionManager.class, "coercer").get(sessions);
        ((Runnable) field(SessionCoercer.class, "coercerWorker").get(coercer)).run();

        assertTrue(listed(stalled, false).path("endTimeKey").asLong() > 0);
        assertNull(listed(stalled, true));
        assertNotNull(listed(running, true));
        assertNotNull(listed(recent, true));
        endCall(running);
        endCall(recent);
    }

    private static void storeCallStartedMinutesAgo(String callId, String fromIp, int fromPort, String toIp, int toPort,
                                                   int minutes) throws Exception {
        StartSessionMessageDTO dto = new StartSessionMessageDTO();
        dto.setId(callId + "_audio");
        dto.setType("audio");
        dto.setFromURI("ivy-" + callId + "@example.com");
        dto.setFromIP(fromIp);
        dto.setFromPort(fromPort);
        dto.setToURI("joe-" + callId + "@example.com");
        dto.setToIP(toIp);
        dto.setToPort(toPort);
        dto.setProtocol("UDP");
        dto.setSessionBandwidth(64000);
        Session session = Session.fromStartSessionDTO(dto);
        field(Session.class, "callStart").set(session, session.getCallStart() - minutes * 60000L);
        session.setCallStatus("active");

        SessionQueryService store = (SessionQueryService) Program.get().component(SessionQueryManager.class);
        LyncSessionManager sessions = (LyncSessionManager) Program.get().component(LyncSessionManager.class);
        store.createAddSessionQuery(session);
        sessions.sessionsMapAdd(session.getSessionId());
        List<?> flows = sessions.applyQoS(session);
        assertEquals(2, flows.size());
        flowRows(callId);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
