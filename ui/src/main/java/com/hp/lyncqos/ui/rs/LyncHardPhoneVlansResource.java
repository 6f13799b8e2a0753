/*
 * Manages the VLAN list assigned to hard phones, stored through SettingsService. GET returns the
 * stored string. POST rejects malformed input, rejects any VLAN already used as an Edge
 * Classifying VLAN, saves the value, and records a Removed, Changed or Added event. It then
 * returns a warning if the update reports devices that could not take the configuration. Errors in
 * POST come back with status 200 and an "error" field; only the GET failure uses status 500.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.HardphoneVlanUpdateDTO;
import com.hp.lyncqos.model.dto.HardphoneVlansDTO;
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
 * Resource for Skype for Business Hard phone VLAN settings.
 *
 */
@Path("hardphoneVlans")
public class LyncHardPhoneVlansResource extends ControllerResource {

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LyncHardPhoneVlansResource.class);

    /** Id key */
    private static final String ID = "id";
    /**
     * Hard phone VLANs key.
     */
    private static final String VLANS = "vlans";
    /**
     * Lync Hard phone key.
     */
    private static final String LYNC_HARD_PHONE = "lyncHardphone";

    /**
     * Filled in order with the old VLAN string, the new one, and the outcome message.
     */
    private static final String HARDPHONE_EVENT_LOG_TEMPLATE = "Changed hard phone VLANs from [%s] to [%s]. %s";

    private static final String OPER_OK_MSG = "Operation succeeded.";
    private static final String OPER_FAIL_MSG = "Operation failed.";

    /**
     * Get Skype for Business, hard phone VLANs.
     *
     * @return VLANs assigned to hard phones.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLyncHardphoneVlans() {
        LOGGER.info("REST API: Get Skype for Business, Hard phone Vlans");
        SettingsService settingsService = get(SettingsService.class);
        // If the stored value is null, Jackson writes the vlans field as JSON null rather than "".
        String hardphoneVlans = "";
        try {
            SettingsDTO dto = settingsService.getSettings(false);
            if (dto != null) {
                hardphoneVlans = dto.getHardphoneVlans();
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put(ID, "hardphonevlans");
            node.put(VLANS, hardphoneVlans);
            return ok(node.toString()).build();
        } catch (Exception e) {
            LOGGER.error("getSkypeforBusinessHardphoneVlans exception: {}", e.getMessage());
            return ok("{ \"error\": \"Could not retrieve settings.\"}").status(500).build();
        }
    }

    /**
     * Set hard phone VLANs using a request.
     *
     * @param request
     *            - hard phone VLANs
     * @return result of the update.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLyncHardphoneVlans(final String request) {
        LOGGER.info("REST API: Set Skype for Business,Hard phone Vlans");
        if (!StringUtils.isEmpty(request)) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = parse(mapper, request, LYNC_HARD_PHONE);
            // A parsed root with no fields is a no-op returning a plain 200.
            if (root.size() == 0) {
                return ok().build();
            }
            JsonNode list = root.get(LYNC_HARD_PHONE);
            // A missing key, a non-array value, or an empty array all leave node null and lead to
            // the invalid-request error.
            JsonNode node = list == null ? null : list.get(0);
            if (node == null || node.get(VLANS) == null) {
                return ok("{ \"error\": \"Invalid hard phone VLANs request.\"}").build();
            }
            String val = node.get(VLANS).asText();
            // A null result means the string passed validation; otherwise the returned text is
            // sent back as the response body.
            String errMsg = LyncQosResourceUtils.validateVlanString(val);

            if (errMsg != null) {
                return ok(errMsg).build();
            }
            SettingsService settingsService = get(SettingsService.class);

            try {
                // Settings are read before the update so the previous VLAN string is still
                // available for the duplicate check and the event log text.
                SettingsDTO settingDto = settingsService.getSettings(false);
                if (settingDto != null) {
                    // The duplicate check is skipped when no settings exist; a non-null result
                    // names the clashing VLAN.
                    String dupVlan = LyncQosResourceUtils.validateDuplidateVlan(val, settingDto.getEdgeClassifyingVlans());
                    if (dupVlan != null) {
                        errMsg = "Duplicate VLAN [" + dupVlan + "] found in Edge Classifying VLANs.";
                        return ok("{ \"error\":\"" + errMsg + "\"}").build();
                    }
                }
                HardphoneVlansDTO hdto = new HardphoneVlansDTO();
                hdto.setVlans(val);
                HardphoneVlanUpdateDTO updateDTO = settingsService.updateHardphoneVlans(hdto);
                // Chooses the log text. An empty new value logs "Removed" with the old list. A
                // non-empty old value logs "Changed"; for example, old "10,20" and new "30" give
                // "Changed hard phone VLANs from [10,20] to [30]. Operation succeeded." Otherwise
                // "Added" is logged, which includes the case where settings were null.
                if (settingDto != null && (val == null || val.isEmpty())) {
                    EventLogUtils.logInfoEvent(String.format("Removed hard phone VLANs [%s]. %s", settingDto.getHardphoneVlans(),
                        OPER_OK_MSG), EventLogArea.CONFIGURATION);
                } else if (settingDto != null && settingDto.getHardphoneVlans() != null && !settingDto.getHardphoneVlans().isEmpty()) {
                    EventLogUtils.logInfoEvent(String.format(HARDPHONE_EVENT_LOG_TEMPLATE, settingDto.getHardphoneVlans(), val,
                        OPER_OK_MSG), EventLogArea.CONFIGURATION);
                } else {
                    EventLogUtils.logInfoEvent(String.format("Added hard phone VLANs [%s]. %s", val, OPER_OK_MSG),
                        EventLogArea.CONFIGURATION);
                }

                // Checked only after saving and logging, so the configuration is already stored
                // when this warning is returned. Each device id is bolded and followed by an HTML
                // line break.
                if (updateDTO.getMeterNotSupported() != null && updateDTO.getMeterNotSupported().size() > 0) {
                    StringBuilder meterNotSupportedMessage = new StringBuilder();
                    meterNotSupportedMessage
                        .append("This configuration is not supported for the OpenFlow 1.0 devices. "
                            + "The following devices are skipped from the configuration:<br/>");
                    for (String dpid : updateDTO.getMeterNotSupported()) {
                        meterNotSupportedMessage.append(String.format("- <b>%s</b><br/>", dpid));
                    }
                    return ok(String.format("{\"warning\":\"%s\"}", meterNotSupportedMessage.toString())).build();
                }

            } catch (Exception e) {
                // Any exception from reading, updating or logging is logged as a failure event and
                // answered with an error body.
                EventLogUtils.logErrorEvent(String.format("Changed hard phone VLANs [%s]. %s", val, OPER_FAIL_MSG),
                    EventLogArea.CONFIGURATION);
                LOGGER.error("set Skype for Business, Hardphone Vlans exception: {}", e.getMessage());
                return ok("{ \"error\": \"Error while updated hardphone vlans.\"}").build();
            }
        }
        // Reached by an empty request or a completed update with no warning.
        return ok().build();
    }
}
