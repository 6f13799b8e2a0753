/*
 * Reads and writes the single anonymity setting held by SettingsService. GET returns it as 1 or 0
 * and reports any failure as a 500 error. POST parses the body, reads the enable value of the
 * first element under "anonymity", stores it as a boolean, and writes an event log entry for
 * success or failure.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.AnonymousDataDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.StringUtils;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for Anonymity settings of the Lync QoS Manager app.
 *
 */
@Path("anonymous")
public class LyncAnonymityResource extends ControllerResource {

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LyncAnonymityResource.class);

    /**
     * Appended to the event log text after the Enabled/Disabled state.
     */
    private static final String OPER_OK_MSG = "Operation succeeded.";
    private static final String OPER_FAIL_MSG = "Operation failed.";

    private static final String ID = "id";
    /** JSON key for Lync Anonymity mode */
    private static final String LYNC_ANONYMITY_MODE = "lyncAnonymityMode";
    /** JSON key for Lync Anonymity */
    private static final String LYNC_ANONYMITY = "anonymity";
    /** JSON key for Lync Anonymity enable status */
    private static final String LYNC_ANONYMITY_ENABLE = "enable";

    /**
     * Get anonymous status.
     *
     * @return response with the anonymous status.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLyncAnonymity() {
        LOGGER.info("REST API: Get Anonymity");
        SettingsService settingsService = get(SettingsService.class);
        // Stays false when no settings exist, so the response then reports mode 0.
        boolean anonymous = false;
        try {
            SettingsDTO dto = settingsService.getSettings(false);
            if (dto != null) {
                anonymous = dto.getAnonymousData();
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put(ID, LYNC_ANONYMITY);
            // The boolean is sent as an integer: true becomes 1 and false becomes 0.
            node.put(LYNC_ANONYMITY_MODE, anonymous ? 1 : 0);
            return ok(node.toString()).build();
        } catch (Exception e) {
            LOGGER.error("get Anonymity exception: {}", e.getMessage());
            return ok("{ \"error\": \"Could not retrieve settings.\"}").status(500).build();
        }
    }

    /**
     * Set anonymous status.
     *
     * @param request
     *            anonymous status to set
     * @return response for setting anonymous status.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLyncAnonymity(final String request) {
        LOGGER.info("REST API: Set Anonymity");
        // An empty body skips the update entirely and falls through to a plain 200 response.
        if (!StringUtils.isEmpty(request)) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = parse(mapper, request, LYNC_ANONYMITY);
            // A parsed root with no fields is treated as a no-op and also returns 200.
            if (root.size() == 0) {
                return ok().build();
            }
            JsonNode list = root.get(LYNC_ANONYMITY);
            // Only the first element of the "anonymity" value is read; any later ones are ignored.
            JsonNode node = list.get(0);
            // Jackson's path().asInt() gives 0 when "enable" is absent or not numeric, so only the
            // value 1 enables anonymity; 0, 2 or a missing field all disable it.
            int val = node.path(LYNC_ANONYMITY_ENABLE).asInt();
            AnonymousDataDTO dto = new AnonymousDataDTO();
            dto.setAnonymousData(val == 1);
            SettingsService settingsService = get(SettingsService.class);
            // The same state word feeds both the success and the failure log entry.
            String state = val == 1 ? "Enabled" : "Disabled";
            try {
                settingsService.updateAnonymousData(dto);
                EventLogUtils.logInfoEvent(String.format("%s anonymous mode. %s", state, OPER_OK_MSG),
                    EventLogArea.CONFIGURATION);
            } catch (Exception e) {
                EventLogUtils.logErrorEvent(String.format("%s anonymous mode. %s", state, OPER_FAIL_MSG),
                    EventLogArea.CONFIGURATION);
                LOGGER.error("Set Anonymous Data exception: {}", e);
                // Only the update call is guarded; a failure is logged as an event, then returned
                // as a 500 error.
                return ok("{ \"error\": \"Could not update settings.\"}").status(500).build();
            }
        }
        return ok().build();
    }

}
