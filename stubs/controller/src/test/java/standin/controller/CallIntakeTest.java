package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.lyncqos.bl.NetworkManager;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

/**
 * Call messages on POST session from a registered SDN manager (the test posts from
 * 127.0.0.1). The licence stand-in refuses, so a call ends in best effort with the licence reason
 * and no flow mod. Also holds the message builders and helpers the other Call*Test classes use.
 */
public class CallIntakeTest {

    static final DataPathId SW1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    static final DataPathId SW2 = DataPathId.valueOf("00:00:00:00:00:00:00:02");
    static final DataPathId SW3 = DataPathId.valueOf("00:00:00:00:00:00:00:03");
    static final ObjectMapper JSON = new ObjectMapper();

    static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><LyncDiagnostics Version=\"C\">"
            + "<ConnectionInfo><CallId>%s</CallId><TimeStamp>2016-05-10T10:15:30Z</TimeStamp>%s</ConnectionInfo>";

    private static final AtomicInteger CALLS = new AtomicInteger();

    /** A call id no earlier run has used (Cassandra keeps the sessions of every run). */
    static String newCallId(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + CALLS.incrementAndGet();
    }

    /** START of an audio call from user@example.com at ip:port to the other end. */
    static String start(String callId, String from, String fromIp, int fromPort, String to, String toIp, int toPort) {
        return String.format(HEAD, callId, "") + "<Start Type=\"audio\">" + ends(from, fromIp, fromPort, to, toIp, toPort)
                + "<Properties><Protocol>UDP</Protocol><Bandwidth><Average>64000</Average></Bandwidth></Properties>"
                + "</Start></LyncDiagnostics>";
    }

    static String update(String callId, String from, String fromIp, int fromPort, String to, String toIp, int toPort) {
        return String.format(HEAD, callId, "") + "<Update Type=\"audio\">" + ends(from, fromIp, fromPort, to, toIp, toPort)
                + "<Properties><Protocol>UDP</Protocol></Properties></Update></LyncDiagnostics>";
    }

    static String end(String callId) {
        return end(callId, "audio");
    }

    static String end(String callId, String media) {
        return String.format(HEAD, callId, "") + "<Ended Type=\"" + media + "\"/></LyncDiagnostics>";
    }

    static String quality(String callId, String fromIp, String toIp) {
        return String.format(HEAD, callId, "<StartTime>2016-05-10T10:15:30Z</StartTime><EndTime>2016-05-10T10:20:30Z</EndTime>")
                + "<QualityUpdate Type=\"audio\">"
                + "<From><IP>" + fromIp + "</IP><VPN>false</VPN><Connection>wired</Connection></From>"
                + "<To><IP>" + toIp + "</IP><VPN>false</VPN><Connection>wifi</Connection></To>"
                + "<Properties><CaptureDevice>Headset (USB)</CaptureDevice><CaptureDeviceDriver>usbaudio</CaptureDeviceDriver>"
                + "<RenderDevice>Speakers</RenderDevice><RenderDeviceDriver>hdaudio</RenderDeviceDriver>"
                + "<Codec><Bandwidth>64000</Bandwidth></Codec><JitterInterArrivalMax>12</JitterInterArrivalMax>"
                + "<StreamQuality>Poor</StreamQuality><PacketUtilization>1500</PacketUtilization>"
                + "<OverallMinNetworkMOS>2.9</OverallMinNetworkMOS><OverallAvgNetworkMOS>3.4</OverallAvgNetworkMOS>"
                + "<ConversationalMOS>3.1</ConversationalMOS></Properties></QualityUpdate></LyncDiagnostics>";
    }

    private static String ends(String from, String fromIp, int fromPort, String to, String toIp, int toPort) {
        return "<From><URI>sip:" + from + "@example.com</URI><IP>" + fromIp + "</IP><Port>" + fromPort + "</Port></From>"
                + "<To><URI>sip:" + to + "@example.com</URI><IP>" + toIp + "</IP><Port>" + toPort + "</Port></To>";
    }

    /**
     * Registers 127.0.0.1 as an SDN manager (a duplicate is refused, which is fine) and turns the
     * anonymous mode off, so the session keeps its users (other tests share the database).
     */
    static void registerSender() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        assertEquals(200, Program.call("POST", "anonymous", "{\"anonymity\":[{\"enable\":0}]}").status);
    }

    /** Leaves 127.0.0.1 unregistered, as other tests expect of the shared database. */
    static void unregisterSender() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    /** Ends a call that a test leaves running, and waits until it is stored as ended. */
    static void endCall(String callId) throws Exception {
        post(end(callId));
        await(() -> listed(callId, false));
    }

    static String post(String xml) throws Exception {
        Program.Reply reply = Program.call("POST", "session", xml);
        assertEquals(reply.toString(), 200, reply.status);
        return reply.body;
    }

    static JsonNode get(String path) throws Exception {
        Program.Reply reply = Program.call("GET", path, null);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    /** sessions/sessionDetail of the call's audio session: the session row and its flow rows. */
    static JsonNode detail(String callId) throws Exception {
        return get("sessions/sessionDetail?sessionId=" + callId + "_audio");
    }

    /**
     * The call's audio session as GET sessions lists it among the active or the ended ones that
     * started in the last 20 minutes (the database holds the calls of every earlier run too).
     */
    static JsonNode listed(String callId, boolean active) throws Exception {
        JsonNode sessions = get("sessions?activeSession=" + (active ? 1 : 0) + "&inactiveSession=" + (active ? 0 : 1)
                + "&startTime=" + (System.currentTimeMillis() - 20 * 60000L)).path("sessions");
        for (JsonNode s : sessions)
            if (s.path("id").asText().equals(callId + "_audio"))
                return s;
        return null;
    }

    /** The voice DSCP and 802.1p priority configured now (other tests share the setting). */
    static int[] voiceDscp() throws Exception {
        JsonNode dscp = get("dscp").path("dscpconfig");
        return new int[] {dscp.path("dscpvoice").asInt(), dscp.path("voicepri").asInt()};
    }

    static int userCount() throws Exception {
        return Integer.parseInt(Program.call("GET", "license/usercount", null).body.trim());
    }

    /** Polls until the value is there and not false (messages are handled asynchronously). */
    static <T> T await(Callable<T> value) throws Exception {
        return await(value, 15000);
    }

    static <T> T await(Callable<T> value, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /**
     * Waits for the call's two flow rows (forward and reverse) and returns them; sessionDetail
     * answers 500 while the session is not stored yet.
     */
    static JsonNode flowRows(String callId) throws Exception {
        return await(() -> {
            Program.Reply reply = Program.call("GET", "sessions/sessionDetail?sessionId=" + callId + "_audio", null);
            JsonNode rows = reply.status == 200 ? JSON.readTree(reply.body).path("flowentries") : null;
            return rows != null && rows.size() == 2 ? rows : null;
        });
    }

    /** The call flow mods (priority 35010) a stand-in switch holds for the given UDP port. */
    static List<OfmFlowMod> callFlows(DataPathId dpid, int udpPort) throws Exception {
        List<OfmFlowMod> found = new ArrayList<OfmFlowMod>();
        for (OfmFlowMod fm : Program.get().host().controller().flows(dpid))
            if (fm.getPriority() == 35010 && fm.getMatch().toString().contains("=" + udpPort + ","))
                found.add(fm);
        return found;
    }

    /**
     * What NetworkManager.dscpRewritting does for a call the licence check admits, with the inputs
     * that path gives it: the session's flows (forward, then reverse) as QoSManager built them and
     * the call start stored them, their hosts from the NodeService, no match override; each goes
     * through modifyApplyFlowWithValidLicense (the code past the licence check in applyFlow) and
     * is stored with createNewFlow. The licence check itself is not touched.
     */
    static void admit(String callId, String fromUri) throws Exception {
        admit(callId, fromUri, SessionMediaType.AUDIO);
    }

    /** As {@link #admit(String, String)}, with the media types the call-start CAC gave. */
    static void admit(String callId, String fromUri, SessionMediaType media) throws Exception {
        NetworkManager nm = (NetworkManager) Program.get().component(NetworkManager.class);
        String sessionId = callId + "_audio";
        List<FlowDTO> flows = new ArrayList<FlowDTO>(nm.getSessionFlows(sessionId));
        flows.sort((a, b) -> Boolean.compare(a.isReverse(), b.isReverse()));
        Method admitted = NetworkManager.class.getDeclaredMethod("modifyApplyFlowWithValidLicense", Flow.class,
                Node.class, Node.class, String.class, String.class, Match.class, double.class,
                SessionMediaType.class, SessionMediaType.class);
        admitted.setAccessible(true);
        nm.deleteAllFlowsBySession(sessionId);
        for (FlowDTO dto : flows) {
            Flow flow = Flow.valueOf(dto);
            Node src = nm.getHostByIpAddress(IpAddress.valueOf(flow.getSourceIp()));
            Node dst = nm.getHostByIpAddress(IpAddress.valueOf(flow.getDestinationIp()));
            admitted.invoke(nm, flow, src, dst, fromUri, "audio", null, 64000d, media, media);
            nm.createNewFlow(flow.toFlowDTO());
        }
    }

    @Before
    public void register() throws Exception {
        registerSender();
    }

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void aCallIsStoredInBestEffortWithTheLicenceReasonAndEndsWithItsQuality() throws Exception {
        String id = newCallId("intake");
        int users = userCount();
        int voice = voiceDscp()[0];

        assertTrue(post(start(id, "alice-" + id, "10.0.1.10", 50020, "bob-" + id, "10.0.2.10", 50040))
                .contains("\"callid:\": \"" + id + "\""));
        for (JsonNode flow : flowRows(id)) {
            assertEquals("No active license", flow.path("beFailedReasonKey").asText());
            assertEquals(voice, flow.path("desiredDscpKey").asInt());
        }
        assertEquals("00:00:00:00:00:00:00:02/3", flowRows(id).get(0).path("srcDpidPortKey").asText());
        assertEquals("00:00:00:00:00:00:00:03/3", flowRows(id).get(0).path("dstDpidPortKey").asText());
        JsonNode session = listed(id, true);
        assertEquals("alice-" + id + "@example.com", session.path("callerContactKey").asText());
        await(() -> userCount() == users + 2);
        assertTrue(callFlows(SW2, 50020).isEmpty());
        assertTrue(callFlows(SW3, 50020).isEmpty());

        post(update(id, "alice-" + id, "10.0.1.10", 50022, "bob-" + id, "10.0.2.10", 50042));
        await(() -> "10.0.1.10/50022".equals(listed(id, true).path("callerIpKey").asText()));

        post(end(id));
        JsonNode ended = await(() -> listed(id, false));
        assertTrue(ended.path("endTimeKey").asLong() > 0);
        assertEquals(null, listed(id, true));
        await(() -> userCount() == users);

        post(quality(id, "10.0.1.10", "10.0.2.10"));
        JsonNode quality = await(() -> {
            JsonNode d = detail(id).path("sessiondetail");
            return d.path("mos").path("over_avg").asDouble() == 3.4 ? d : null;
        });
        assertEquals(2, quality.path("qoestatus").asInt());
        assertEquals("Headset (usbaudio)", quality.path("callerDevice").asText());
    }

    @Test
    public void refusesAnUnregisteredSenderAnUnrecognisedMessageAndAnEmptySessionId() throws Exception {
        assertTrue(post("<LyncDiagnostics Version=\"C\"><ConnectionInfo><CallId>x</CallId></ConnectionInfo>"
                + "<Hello/></LyncDiagnostics>").contains("Server could not recognize the given message."));
        String noId = start("", "alice", "10.0.1.10", 50060, "bob", "10.0.2.10", 50080);
        assertTrue(post(noId).contains("Session id is empty"));

        unregisterSender();
        String id = newCallId("unregistered");
        assertTrue(post(start(id, "alice", "10.0.1.10", 50060, "bob", "10.0.2.10", 50080))
                .contains("unregistered server"));
        assertEquals(null, listed(id, true));
    }
}
