/*
 * Serves GET and POST requests for the VLAN list used for edge classifying and marking. GET reads
 * the current settings from SettingsService and wraps the stored VLAN string in a small JSON
 * object. POST parses the request body and checks the VLAN string's format. It then compares the
 * string with the hard phone VLANs from the same settings, stores it, and writes an event-log
 * entry describing the change. Validation errors come back without an explicit status, while
 * service failures return status 500.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EdgeClassifyingVlansDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.lyncqos.ui.rs.utils.LyncQosResourceUtils;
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
 * Handles REST requests for edge classifying vlans information.
 */
@Path("edgeClassifyingVlans")
public class EdgeClassifyingVlansResource extends ControllerResource {
    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeClassifyingVlansResource.class);
    
    /** The Constant ID. */
    private static final String ID = "id";
    
    /** The Constant LYNC_EDGE_CLASSIFYING. */
    private static final String LYNC_EDGE_CLASSIFYING = "lyncEdgeClassifying";
    
    /** The Constant VLANS. */
    private static final String VLANS = "vlans";
    
    /** The Edge event log template. */
    private static final String EDGE_EVENT_LOG_TEMPLATE = "Changed VLANs from [%s] to [%s] for edge classifying and "
            + "marking. %s";
    
    /** The Operation success message. */
    private static final String OPER_OK_MSG = "Operation succeeded.";
    
    /** The Operation fail message. */
    private static final String OPER_FAIL_MSG = "Operation failed.";

    /**
     * The returned JSON looks like:
     * 
     * <code>
     * {
     *   "id": "edgeClassifyingVlans",
     *   "vlans": "100,101,102,115,120-125,180"
     * }
     * </code> <br>
     * <i>NOTE: The JSON is manually formatted here to indicated the nesting only. The JSON resource is a minified
     * string (without extra spaces or line breaks).</i>
     * 
     * @return the Lync edge classifying vlans
     * @throws Exception the exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLyncEdgeClassifyingVlans() throws Exception {
        LOGGER.info("REST API: Get Skype for Business,Edge Classifying VLANs");
        SettingsService settingsService = get(SettingsService.class);
        // Starts empty so that a null settings object still yields a "vlans" field holding an
        // empty string.
        String edgeVlans = "";
        try {
            SettingsDTO dto = settingsService.getSettings(false);
            if (dto != null) {
                edgeVlans = dto.getEdgeClassifyingVlans();
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put(ID, "edgeClassifyingVlans");
            node.put(VLANS, edgeVlans);
            return ok(node.toString()).build();
        } catch (Exception e) {
            LOGGER.error("getEdgeSkypeforBusinessClassifyingVlans exception: {}", e.getMessage());
            return ok("{ \"error\": \"Could not retrieve settings.\"}").status(500).build();
        }
    }

    /**
     * Set Lync edge classifying vlans.
     * 
     * @param request
     *                the JSON document.
     * @return the error message or empty string.
     * @throws Exception the exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLyncEdgeClassifyingVlans(String request) throws Exception {
        LOGGER.info("REST API: Set Skype for Business,Edge Classifying VLANs");
        // An empty request skips parsing and validation entirely and falls through to the plain
        // success response at the end, leaving settings unchanged.
        if (!StringUtils.isEmpty(request)) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = parse(mapper, request, LYNC_EDGE_CLASSIFYING);
            // An empty parse result is treated as nothing to do, also returning plain success.
            if (root.size() == 0) {
                return ok().build();
            }
            JsonNode list = root.get(LYNC_EDGE_CLASSIFYING);
            // Only the first element under "lyncEdgeClassifying" is used; any further elements are
            // ignored.
            JsonNode node = list == null ? null : list.get(0);
            // A missing node or a missing "vlans" key is answered with an error body but no
            // explicit status, unlike the 500 used for service failures.
            if (node == null || node.get(VLANS) == null) {
                return ok("{ \"error\": \"Invalid edge classifying VLANs request.\"}").build();
            }
            String val = node.get(VLANS).asText();
            // A null result means the string passed the format check; otherwise the returned error
            // JSON is sent back as is.
            String errMsg = LyncQosResourceUtils.validateVlanString(val);
            if (errMsg != null) {
                return ok(errMsg).build();
            }

            SettingsService settingsService = get(SettingsService.class);
            EdgeClassifyingVlansDTO dto = new EdgeClassifyingVlansDTO();
            dto.setVlans(val);
            try {
                // Settings are read before the update so the old edge VLANs are still available
                // for the event log and the hard phone VLANs for the duplicate check. If they are
                // null, the duplicate check is skipped.
                SettingsDTO settingDto = settingsService.getSettings(false);
                if (settingDto != null) {
                    // A non-null result names a VLAN that is also in the hard phone list, and the
                    // request is rejected before anything is stored.
                    String dupVlan = LyncQosResourceUtils.validateDuplidateVlan(val, settingDto.getHardphoneVlans());
                    if (dupVlan != null) {
                        errMsg = "Duplicate VLAN [" + dupVlan + "] found in Hard phone VLANs.";
                        return ok("{ \"error\":\"" + errMsg + "\"}").build();
                    }
                }
                EdgeClassifyingVlansDTO updateDTO = settingsService.updateEdgeClassifyingVlans(dto);
                // Chooses one of three log messages. An empty new value gives "Removed" with the
                // old list. A non-empty old value gives "Changed from old to new", e.g. old "100"
                // and new "100,101" log "from [100] to [100,101]". Otherwise, including when the
                // settings were null, the message is "Added".
                if (settingDto != null && (val == null || val.isEmpty())) {
                    EventLogUtils.logInfoEvent(String.format("Removed VLANs [%s] for edge classifying and marking. %s",
                            settingDto.getEdgeClassifyingVlans(), OPER_OK_MSG), EventLogArea.CONFIGURATION);
                } else if (settingDto != null && settingDto.getEdgeClassifyingVlans() != null
                        && !settingDto.getEdgeClassifyingVlans().isEmpty()) {
                    EventLogUtils.logInfoEvent(String.format(EDGE_EVENT_LOG_TEMPLATE,
                            settingDto.getEdgeClassifyingVlans(), val, OPER_OK_MSG), EventLogArea.CONFIGURATION);
                } else {
                    EventLogUtils.logInfoEvent(String.format("Added VLANs [%s] for edge classifying and marking. %s",
                            val, OPER_OK_MSG), EventLogArea.CONFIGURATION);
                }

                // The update has already been applied and logged as successful here. Devices
                // listed as not supporting meters are reported in a warning whose text carries
                // HTML breaks, one "- <b>id</b><br/>" line per device id.
                if (null != updateDTO.getMeterNotSupported() && updateDTO.getMeterNotSupported().size() > 0) {
                    StringBuilder meterNotSupportedMessage = new StringBuilder();
                    meterNotSupportedMessage.append("This configuration is not supported for the OpenFlow 1.0 devices." 
                            + " The following devices are skipped from the configuration:<br/>");
                    for (String dpid : updateDTO.getMeterNotSupported()) {
                        meterNotSupportedMessage.append(String.format("- <b>%s</b><br/>", dpid));
                    }
                    meterNotSupportedMessage.append("<br/>All other devices were configured properly.");
                    return ok(String.format("{\"warning\":\"%s\"}", meterNotSupportedMessage.toString())).build();
                }

            } catch (Exception e) {
                // Whether the request added, changed or removed VLANs, the failure event uses the
                // same wording and records only the requested value.
                EventLogUtils.logErrorEvent(String.format("Changed VLANs [%s] for edge classifying and marking. %s",
                        val, OPER_FAIL_MSG), EventLogArea.CONFIGURATION);
                LOGGER.error("set Skype for Business,Edge Classifying VLANs exception: {}", e.getMessage());
                return ok("{ \"error\": \"Error while updated Edge Classifying Vlans.\"}").status(500).build();
            }
        }
        // Reached both after a successful update with no skipped devices and when the request body
        // was empty.
        return ok().build();
    }
}
