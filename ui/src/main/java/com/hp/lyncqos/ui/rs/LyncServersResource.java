/*
 * Lists registered front-end servers and applies registration changes through
 * LyncServerRegistrationService. GET turns each DTO into an object keyed by its IP address under
 * lyncservers. POST splits the body into add and delete lists, giving each added entry the status
 * UNKNOWN. It unregisters the delete list before registering the add list. It then either returns
 * the registration errors as a 500 JSON body or records one success event per address.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerRegistrationError;
import com.hp.lyncqos.model.dto.LyncServerStatus;
import com.hp.lyncqos.ui.rs.utils.LyncQosResourceUtils;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API Lync front end servers registration
 *
 */
@Path("frontEndServer")
public class LyncServersResource extends ControllerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LyncServersResource.class);

    private static final String ID = "id";
    private static final String LYNC_SERVER_IP_ADDRESS_KEY = "lyncSvrIpAddrKey";
    private static final String LYNC_SERVER_STATUS_KEY = "lyncSvrStatusKey";
    private static final String LYNC_SERVER_EVENT_LOG_FAIL_TEMPLATE = "Changed Skype for Business, Sever registration. %s  %s";
    /**
     * Each registration error becomes an object with IP and Reason: the address is JSON-escaped
     * and the reason is written as its enum constant name.
     */
    public static final String LYNC_SERVER_REGISTRATION_ERROR_TEMPLATE = "{\"IP\":\"%s\",\"Reason\":\"%s\"}";
    private static final String OPER_FAIL_MSG = "Operation failed.";

    /**
     * Returns registered Lync Servers
     *
     * @return list of Lync Servers
     * @throws Exception
     */

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLyncServers() throws Exception {
        LOGGER.info("REST API: Get Skype for Business Servers");
        LyncServerRegistrationService service = get(LyncServerRegistrationService.class);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();
        List<LyncServerDTO> list = service.getAllLyncServers();
        // The service result is used without a null check. For an empty list the loop is skipped
        // and the response is still {"lyncservers":[]}.
        if (!list.isEmpty()) {
            for (LyncServerDTO server : list) {
                ObjectNode node = mapper.createObjectNode();
                LyncServerDTO entry = server;
                // The IP address doubles as the row id, and status is omitted when the DTO carries
                // none.
                node.put(ID, entry.getIpAddress());
                node.put(LYNC_SERVER_IP_ADDRESS_KEY, entry.getIpAddress());
                if (entry.getStatus() != null) {
                    node.put(LYNC_SERVER_STATUS_KEY, entry.getStatus().getValue());
                }
                nodes.add(node);
            }
        }
        root.put("lyncservers", nodes);
        return ok(root.toString()).build();
    }

    /*
     * Registers and deregisters Lync Servers
     *
     * @param json
     *            lists of Lync Servers to add and delete
     * @return status
     */

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLyncServers(final String json) throws Exception {
        LOGGER.info("REST API: Set Skype for Business Servers");

        LyncServerRegistrationService service = get(LyncServerRegistrationService.class);
        final List<LyncServerDTO> addList = new ArrayList<>();
        final List<LyncServerDTO> deleteList = new ArrayList<>();
        // Parsing sits outside the try, so a malformed body fails without reaching the catch's log
        // line.
        parseLyncServerRequest(addList, deleteList, json);

        try {
            // Deletions run before additions. If registration then returns errors, the deletions
            // stand even though the response is a 500.
            service.unregister(deleteList);
            List<LyncServerRegistrationError> errors = service.register(addList);

            if (errors.size() > 0) {
                StringBuilder errorMessage = new StringBuilder("{\"error\":[");
                List<String> serverErrors = new ArrayList<String>();

                for (LyncServerRegistrationError error : errors) {
                    String str = String.format(LYNC_SERVER_REGISTRATION_ERROR_TEMPLATE,
                            LyncQosResourceUtils.escapeJson(error.getIpAddress()),
                            error.getReason().name());
                    serverErrors.add(str);
                    // Each failure is also written to the configuration event log, after the fixed
                    // failure text.
                    EventLogUtils.logErrorEvent(String.format(LYNC_SERVER_EVENT_LOG_FAIL_TEMPLATE, OPER_FAIL_MSG, str), EventLogArea.CONFIGURATION);
                }
                errorMessage.append(StringUtils.join(serverErrors, ","));
                errorMessage.append("]}");

                // With any error present, no success events are logged, even for entries that
                // succeeded.
                return ok(errorMessage.toString()).status(500).build();
            }

            for (LyncServerDTO dto : addList) {
                EventLogUtils.logInfoEvent(String.format("Skype for Business Server [%s] registered successfully.", dto.getIpAddress()), EventLogArea.CONFIGURATION);
            }

            for (LyncServerDTO dto : deleteList) {
                EventLogUtils.logInfoEvent(String.format("Skype for Business Server [%s] deregistered successfully.", dto.getIpAddress()), EventLogArea.CONFIGURATION);
            }

            return ok().build();
        } catch (Exception ex) {
            LOGGER.error("Config Skype for Business SDN manager exception: {}", ex.getMessage());
            // Rethrown after logging so the framework produces the error response.
            throw ex;
        }
    }

    private void parseLyncServerRequest(final List<LyncServerDTO> addList, final List<LyncServerDTO> deleteList, final String request) {
        // A null or empty body leaves both lists empty, so the service is called with empty lists.
        if (StringUtils.isEmpty(request))
            return;
        ObjectMapper mapper = new ObjectMapper();
        // Each key's value must be a JSON array for the cast to hold. textValue returns null for a
        // non-string entry, which then gives a DTO without an address.
        ArrayNode addArray = (ArrayNode) parseForRootNode(mapper, request, "lyncserveradd", "Skype for Business registration ");
        ArrayNode delArray = (ArrayNode) parseForRootNode(mapper, request, "lyncserverdel", "Skype for Business de-registration");

        for (int i = 0; i < addArray.size(); i++) {
            String str = addArray.get(i).textValue();
            final LyncServerDTO data = new LyncServerDTO();
            data.setIpAddress(str);
            // New registrations reach the service with status UNKNOWN, while deletions carry only
            // the address.
            data.setStatus(LyncServerStatus.UNKNOWN);
            addList.add(data);
        }
        for (int i = 0; i < delArray.size(); i++) {
            String str = delArray.get(i).textValue();
            final LyncServerDTO data = new LyncServerDTO();
            data.setIpAddress(str);
            deleteList.add(data);
        }
    }


}
