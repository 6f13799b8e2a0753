/*
 * Serves a REST resource under "gateways" that reads and changes gateway registrations through a
 * GatewayRegistrationService, which each request looks up with get. GET turns each gateway from
 * the service into a JSON object with its fields and two composite keys. POST parses add and
 * delete arrays of slash-joined strings into Gateway objects, unregisters the deletions, registers
 * the additions, and writes configuration events for the outcome. Both handlers log the message of
 * any exception and rethrow it. The class holds no state besides constants.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.Gateway;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.GatewayRegistrationError;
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
 * Resource providing REST API related to SfB Gateways
 */
@Path("gateways")
public class GatewaysResource extends ControllerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewaysResource.class);

    /**
     * Property names for each gateway object in the GET response; the UI reads them back by these
     * exact names.
     */
    private static final String ID = "id";
    private static final String LYNC_GATEWAY_DPID_KEY = "gatewayDpIdKey";
    private static final String LYNC_GATEWAY_PORT_KEY = "gatewayPortKey";
    private static final String LYNC_GATEWAY_IP_KEY = "gatewayIpKey";
    private static final String LYNC_GATEWAY_SUBNET_KEY = "gatewaySubnetKey";

    /**
     * Keys for the combined "dpid/port" and "ip/subnet" strings that GET sends next to the
     * separate fields.
     */
    private static final String LYNC_GATEWAY_DPID_PORT_KEY = "gatewayDpPortIdKey";
    private static final String LYNC_GATEWAY_IPSUBNET_KEY = "gatewayIpSubnetKey";

    /**
     * Arguments are filled in the order reason, DPID, port, IP, subnet.
     */
    private static final String  GATEWAY_REGISTRATION_ERROR_TEMPLATE
            = "Reason: %s, DPID: %s, Port: %s, IP: %s, Subnet: %s";
    private static final String GATEWAY_REGISTRATION_OK_TEMPLATE
            = "Gateway registered successfully. DPID: %s, Port: %s, IP: %s, Subnet: %s";
    private static final String GATEWAY_DEREGISTRATION_OK_TEMPLATE
            = "Gateway deregistered successfully. DPID: %s, Port: %s, IP: %s, Subnet: %s";
    private static final String OPER_FAIL_MSG = "Operation failed.";

    /**
     * Returns every gateway from getAllGateways(false) under "lyncgateways". A null list gives 200
     * with an empty body, not an empty array.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLyncGateways() throws Exception {
        LOGGER.info("REST API: Get Skype for Business Gateways");
        try {
            GatewayRegistrationService service = get(GatewayRegistrationService.class);
            List<Gateway> list = service.getAllGateways(false);
            if (list == null) {
                return ok().build();
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = mapper.createObjectNode();
            ArrayNode nodes = mapper.createArrayNode();
            // The index i is kept because it becomes the last part of each entry's id.
            for (int i = 0; i < list.size(); i++) {
                ObjectNode node = mapper.createObjectNode();

                Gateway entry = list.get(i);
                String dpid = entry.getDpid();
                int port = entry.getPort();
                String ip = entry.getIpAddress();
                Integer subnet = entry.getSubnet();
                node.put(ID, dpid + "/" + port + "/" + ip + "/" + subnet + "/" + i);
                node.put(LYNC_GATEWAY_DPID_KEY, dpid);
                node.put(LYNC_GATEWAY_PORT_KEY, port);
                node.put(LYNC_GATEWAY_IP_KEY, ip);
                node.put(LYNC_GATEWAY_SUBNET_KEY, subnet);
                node.put(LYNC_GATEWAY_DPID_PORT_KEY, dpid + "/" + port);
                node.put(LYNC_GATEWAY_IPSUBNET_KEY, ip + "/" + subnet);

                nodes.add(node);
            }
            root.put("lyncgateways", nodes);
            return ok(root.toString()).build();
        } catch (Exception e) {
            // Only the exception message is logged; rethrowing leaves the HTTP error response to
            // the JAX-RS runtime.
            LOGGER.error("Config: Get Skype for Business Gateways exception: {}", e.getMessage());
            throw e;
        }
    }


    /**
     * The body carries "gatewayadd" and "gatewaydel" arrays of "dpid/port/ip/subnet" strings.
     * Deletions are sent to the service before registrations.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLyncGateways(String json) throws Exception {
        LOGGER.info("REST API: Set Gateways");
        try {
            GatewayRegistrationService service = get(GatewayRegistrationService.class);
            List<Gateway> addList = new ArrayList<>();
            List<Gateway> deleteList = new ArrayList<>();
            parseGatewayRequest(json, addList, deleteList);

            // First delete the gateways
            service.unregister(deleteList);

            List<GatewayRegistrationError> errors = service.register(addList);
            String prefix = "Changed gateway configuration. ";
            // Any registration error gives 200 with an {"error": ...} body, not an error status.
            // The details are joined with no separator. No success event is logged for this
            // request, including for the deletions already done.
            if (errors.size() > 0) {
                // The error body is built by hand as one JSON string field, so each detail must be
                // escaped before it is appended.
                StringBuilder errorMessage = new StringBuilder("{\"error\":\"");

                for (GatewayRegistrationError error : errors) {
                    // The reason is turned into text with toString and placed first in the detail.
                    String errorDetail = String.format(GATEWAY_REGISTRATION_ERROR_TEMPLATE,
                            error.getReason().toString(), error.getDpid(),
                            error.getPort() , error.getIpAddress(), error.getSubnet());
                    EventLogUtils.logErrorEvent(prefix +
                            OPER_FAIL_MSG + errorDetail, EventLogArea.CONFIGURATION);

                    // Escaping stops quotes or backslashes in the detail from breaking the
                    // hand-built JSON.
                    errorMessage.append(LyncQosResourceUtils.escapeJson(errorDetail));
                }
                errorMessage.append("\"}");

                return ok(errorMessage.toString()).build();
            } else {
                // Success events are logged only when register returned no errors.
                for (Gateway gateway : addList) {
                    EventLogUtils.logInfoEvent(String.format(GATEWAY_REGISTRATION_OK_TEMPLATE,
                            gateway.getDpid(), gateway.getPort(), gateway.getIpAddress(), gateway.getSubnet()),
                            EventLogArea.CONFIGURATION);
                }

                for (Gateway gateway : deleteList) {
                    EventLogUtils.logInfoEvent(String.format(GATEWAY_DEREGISTRATION_OK_TEMPLATE,
                            gateway.getDpid(), gateway.getPort(), gateway.getIpAddress(), gateway.getSubnet()),
                            EventLogArea.CONFIGURATION);
                }
            }
            // Success returns 200 with an empty body.
            return ok().build();
        } catch (Exception e) {
            LOGGER.error("Config: Gateways exception: {}", e.getMessage());
            throw e;
        }

    }

    private void parseGatewayRequest(String request, List<Gateway> addList, List<Gateway> deleteList)
            throws Exception {
        // When StringUtils.isEmpty accepts the body, both lists stay empty, and unregister and
        // register are then called with empty lists.
        if (!StringUtils.isEmpty(request)) {
            // A new mapper is created for each request and handed to parseForRootNode for both
            // keys.
            final ObjectMapper mapper = new ObjectMapper();

            // Both results are cast to ArrayNode, so each key must hold a JSON array.
            ArrayNode addArray = (ArrayNode) parseForRootNode(mapper, request, "gatewayadd",
                    "Gateway registration ");

            ArrayNode delArray = (ArrayNode) parseForRootNode(mapper, request, "gatewaydel",
                    "Gateway de-registration");


            // Entries are turned into Gateway objects in array order, so addList keeps the order
            // the request gave.
            for (int i = 0; i < addArray.size(); i++) {
                // Each element must be a JSON string in the "dpid/port/ip/subnet" form.
                Gateway entry = getGateWayFromUIInput(addArray.get(i).textValue());
                addList.add(entry);
            }

            // textValue on each element gives its string, which getGateWayFromUIInput splits as
            // for additions.
            for (int i = 0; i < delArray.size(); i++) {
                Gateway entry = getGateWayFromUIInput(delArray.get(i).textValue());
                deleteList.add(entry);
            }
        }
    }

    private Gateway getGateWayFromUIInput(String composition) throws Exception {
        String[] items = composition.split("/");
        Gateway entry = new Gateway(items[0], items[2], Integer.valueOf(items[1]),
                Integer.valueOf(items[3]));

        return entry;
    }

}
