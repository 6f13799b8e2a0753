package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program as the README starts it answers over HTTP. */
public class StartTest {

    private static final String CALL_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<LyncDiagnostics Version=\"C\"><ConnectionInfo><CallId>start-test</CallId>"
            + "<TimeStamp>2016-05-10T10:15:30Z</TimeStamp></ConnectionInfo><Start Type=\"audio\">"
            + "<From><URI>sip:alice@example.com</URI><IP>10.0.1.10</IP><Port>50020</Port></From>"
            + "<To><URI>sip:bob@example.com</URI><IP>10.0.2.10</IP><Port>50040</Port></To>"
            + "<Properties><Protocol>UDP</Protocol></Properties></Start></LyncDiagnostics>";

    @Test
    public void servesTheSeededDscpAndRefusesAnUnregisteredSender() throws Exception {
        Program.Reply dscp = Program.call("GET", "dscp", null);
        assertEquals(200, dscp.status);
        assertTrue(dscp.body, dscp.body.contains("\"dscpvoice\":46"));
        assertTrue(dscp.body, dscp.body.contains("\"dscpcontrol\":24"));

        // Other tests register this machine as an SDN manager in the shared database.
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
        Program.Reply session = Program.call("POST", "session", CALL_START);
        assertEquals(200, session.status);
        assertTrue(session.body, session.body.contains("unregistered server"));
    }
}
