package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Event-log entries carry the id of the controller that wrote them. */
public class HaEventLogTest {

    @Test
    public void anEntryCarriesTheControllerIdOfTheSystemInformationService() throws Exception {
        String ip = "127.0.43.1";
        Program.Reply add = Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"" + ip + "\"],\"lyncserverdel\":[]}");
        assertEquals(add.toString(), 200, add.status);

        Program.Reply logs = Program.call("GET", "eventlogs?startTime=0&endTime=0", null);
        assertEquals(logs.toString(), 200, logs.status);
        String id = Program.get().host().system().getSystem().getId().getValue().toString();
        int found = 0;
        for (JsonNode entry : new ObjectMapper().readTree(logs.body).get("eventlogs")) {
            if (entry.get("eventLogMsgKey").asText().contains(ip)) {
                assertEquals(entry.toString(), id, entry.get("eventLogControllerIdKey").asText());
                found++;
            }
        }
        assertTrue(logs.body, found > 0);
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"" + ip + "\"]}");
    }
}
