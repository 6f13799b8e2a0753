/*
 * Serves static QoS policies over REST under "staticqos": GET lists every stored policy as JSON,
 * POST adds one from a JSON body, and PUT and DELETE act on the policy named in the path. Add and
 * update first record the port ranges of the other stored policies in protocolPortsPair.
 * parseJSONandCreatePolicy then checks the body's field names and builds the policy DTOs. Unless
 * the node is teamed and isService() is true, it also checks values, repeated ranges and overlaps
 * against that set, so the recording must happen before parsing. Failures come back as HTTP 400
 * with a small JSON error object.
 */
package com.hp.lyncqos.ui.rs;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.StaticQosIpAddress;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPortRange;
import com.hp.lyncqos.model.dto.StaticQosProtocol;
import com.hp.lyncqos.model.dto.StaticQosTrafficType;
import com.hp.lyncqos.ui.rs.customexceptions.MissingArgumentException;
import com.hp.lyncqos.ui.rs.utils.LyncQosResourceUtils;
import com.hp.sdn.rs.misc.ControllerResource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unqualified calls get, ok, parse and isService are not defined in this class, so they are
 * inherited from ControllerResource; get(Class) supplies the StaticQosService and LyncHAService
 * instances used below.
 */
@Path("staticqos")
public class StaticQosResource extends ControllerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosResource.class);

    /**
     * These keys are used both when writing GET responses and when reading POST and PUT bodies, so
     * changing one changes the request and response format together; validateFields rejects any
     * body key not listed among them.
     */
    private static final String POLICIES = "policies";
    private static final String APP_NAME = "appname";
    private static final String TRAFFIC_TYPE = "traffictype";
    private static final String TNAME = "name";
    private static final String PROTOCOL = "protocol";
    private static final String BIDIRECTIONAL = "biDirectionalVal";
    private static final String START_PORT = "start";
    private static final String END_PORT = "end";
    private static final String VLAN_ID = "vlanid";
    private static final String SERVER_ADDR = "serveraddr";
    private static final String CLIENT_ADDR = "clientaddr";
    private static final String SERVER_PORT_RANGES = "serverportrange";
    private static final String CLIENT_PORT_RANGES = "clientportrange";
    private static final String DSCP = "dscp";
    private static final String VLAN_PCP = "vlanpcp";

    private static final String STATIC_QOS = "Static-Qos";
    /**
     * SLF4J template whose {} receives the parsed JSON node that failed.
     */
    private static final String INVALID_JSON_MSG = "Invalid JSON received - {}";
    private static final String PORT_RANGE_INVALID_MSG = "Port Range JSON is either not an array or has a missing node.";
    private static final String TRAFFIC_TYPE_INVALID_MSG = "Traffic Type JSON is either not an array or has a missing node.";
    /**
     * Closes the quoted message and the object opened by the error prefixes, e.g. ADD_POLICY_ERROR
     * + "dup" + END_BRACKETS gives { "error": "Could not add Static Qos Policy. dup"}.
     */
    private static final String END_BRACKETS = "\"}";

    private static final String GET_POLICIES_EXCEPTION = "Config: Get Static Qos Policies exception: {}";
    /**
     * A complete JSON body sent as is, unlike the prefixes that need END_BRACKETS appended.
     */
    private static final String GET_POLICIES_ERROR = "{ \"error\": \"Could not get Static Qos Policies for application.\"}";

    private static final String ADD_POLICY_EXCEPTION = "Config: Add Static Qos Policy exception: {}";
    private static final String ADD_POLICY_FAILURE_MSG = "Static Qos Policy for application [%s] - add failed.";
    private static final String ADD_POLICY_SUCCESS_MSG = "Static Qos Policy for application [%s] added successfully.";
    /**
     * Opens an error object and leaves it unclosed; callers append the escaped exception message
     * and END_BRACKETS.
     */
    private static final String ADD_POLICY_ERROR = "{ \"error\": \"Could not add Static Qos Policy. ";
    private static final String ADD_POLICY_NOT_CREATED_ERROR = "Add Static Qos Policy error: Policy creation from JSON failed";
    private static final String ADD_POLICY_JSON_ERROR = "{ \"error\": \"Could not add Static Qos for application. Parsing JSON with validation, failed.\"}";

    private static final String UPDATE_POLICY_EXCEPTION = "Config: Update Static Qos Policy exception: {}";
    private static final String UPDATE_POLICY_NON_EXISTING_APP = "Static Qos Policy for application {}, does not exist.";
    private static final String UPDATE_POLICY_ERROR = "{ \"error\": \"Could not update Static Qos Policy. ";
    private static final String UPDATE_POLICY_FAILURE_MSG = "Static Qos Policy for application [%s] - update failed.";
    private static final String UPDATE_POLICY_SUCCESS_MSG = "Static Qos Policy for application [%s] updated successfully.";
    private static final String UPDATE_POLICY_NOT_CREATED_ERROR = "Update Static Qos Policy error: Policy creation from JSON failed";
    private static final String UPDATE_POLICY_JSON_ERROR = "{ \"error\": \"Could not update Static Qos for application. Parsing JSON with validation, failed.\"}";

    private static final String ADD_UPDATE_POLICY_EXCEPTION = "Add/Update Static Qos Policy exception: {}";

    private static final String DELETE_POLICY_EXCEPTION = "Config: Delete Static Qos Policy exception: {}";
    private static final String DELETE_POLICY_FAILURE_MSG = "Static Qos Policy for Application [%s] - delete failed.";
    private static final String DELETE_POLICY_SUCCESS_MSG = "Static Qos Policy for Application [%s] deleted successfully.";
    private static final String DELETE_POLICY_ERROR = "{ \"error\": \"Could not delete Static Qos Policy. ";

    private static final String TRAFFIC_TYPE_SAME_NAME_ERROR_MSG = "Traffic Type validation error - More than one Traffic Type of same name found.";
    private static final String VLAN_ID_OUT_OF_RANGE_ERROR_MSG = "Traffic Type validation error - VLAN ID values out of range.";
    private static final String DSCP_OUT_OF_RANGE_ERROR_MSG = "Traffic Type validation error - DSCP values out of range.";
    private static final String VLANPCP_OUT_OF_RANGE_ERROR_MSG = "Traffic Type validation error - VLAN PCP values out of range.";
    private static final String START_END_PORT_VALIDATION_ERROR_MSG = "Traffic Type validation error - Start Port must be less than End Port.";

    /**
     * Holds one key of the form protocol:start:end per registered port range, added by
     * createProtocolPortRangePair from stored policies during add and update and from the incoming
     * policy during validation; checkPortRangeOverlap splits these keys apart again to compare
     * ranges.
     */
    private final Set<String> protocolPortsPair = new HashSet<>();

    /**
     * Builds the response with one ObjectNode per policy and per traffic type; a null list from
     * the service gives 200 with no body, while an empty list gives {"policies":[]}.
     */
    @GET
    @Produces(APPLICATION_JSON)
    public Response getStaticQosPolicies() throws Exception {
        LOGGER.info("REST API: Get Static Policies");

        try {
            final StaticQosService service = get(StaticQosService.class);
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode root = mapper.createObjectNode();
            ArrayNode policyNodes = mapper.createArrayNode();
            List<StaticQosPolicy> staticQosPolicyList = service.getAllStaticQosPolicy();

            if (staticQosPolicyList == null) {
                return ok().build();
            }

            for (StaticQosPolicy policy : staticQosPolicyList) {
                ObjectNode policyNode = mapper.createObjectNode();
                ArrayNode trafficNodes = mapper.createArrayNode();

                policyNode.put(APP_NAME, policy.getAppName());

                for (StaticQosTrafficType trafficType : policy.getTrafficTypes()) {
                    ObjectNode trafficNode = mapper.createObjectNode();

                    trafficNode.put(TNAME, trafficType.getName());
                    trafficNode.put(PROTOCOL, trafficType.getProtocol().getValue());
                    // A null bidirectional flag is reported as false, the same default that
                    // parsing uses when a request omits the key.
                    Boolean bidirectional = trafficType.getBiDirectional();
                    if (bidirectional == null)
                        bidirectional = false;
                    trafficNode.put(BIDIRECTIONAL, bidirectional);
                    trafficNode.put(DSCP, trafficType.getDscp());
                    trafficNode.put(VLAN_PCP, trafficType.getVlanPcp());
                    trafficNode.put(VLAN_ID, trafficType.getVlanId());
                    trafficNode.put(SERVER_ADDR, trafficType.getServerAddress().toString());
                    trafficNode.put(CLIENT_ADDR, trafficType.getClientAddress().toString());
                    // Server port ranges are always written, but the clientportrange key appears
                    // only when the traffic type has a non-null client list, so readers of this
                    // output must treat it as optional.
                    ArrayNode serverPortNodes = createPortArrayNode(mapper, trafficType.getServerPortRanges());
                    ArrayNode clientPortNodes = null;
                    if (trafficType.getClientPortRanges() != null) {
                        clientPortNodes = createPortArrayNode(mapper, trafficType.getClientPortRanges());
                    }
                    trafficNode.put(SERVER_PORT_RANGES, serverPortNodes);
                    if (clientPortNodes != null) {
                        trafficNode.put(CLIENT_PORT_RANGES, clientPortNodes);
                    }

                    trafficNodes.add(trafficNode);
                }

                policyNode.put(TRAFFIC_TYPE, trafficNodes);
                policyNodes.add(policyNode);
            }

            root.put(POLICIES, policyNodes);

            return ok(root.toString()).build();
        } catch (final RuntimeException re) {
            throw re;
        } catch (final Exception ex) {
            LOGGER.error(GET_POLICIES_EXCEPTION, ex.getMessage());
            return ok(GET_POLICIES_ERROR).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    /**
     * Responds 200 with no body on success and 400 with an error JSON otherwise; the outer catch
     * also takes runtime exceptions, so any failure while loading stored policies or parsing ends
     * as 400 carrying the escaped exception message.
     */
    @POST
    @Produces(APPLICATION_JSON)
    public Response addStaticQosPolicy(final String staticQosPolicy) {

        LOGGER.info("REST API: Adding new Static Qos Policy for Application");

        try {
            final LyncHAService haSvc = get(LyncHAService.class);
            boolean validate = false;
            final StaticQosService service = get(StaticQosService.class);
            List<StaticQosPolicy> existingPolicyList = service.getAllStaticQosPolicy();
            if (haSvc != null) {
                if (haSvc.isTeamed() && !isService()) {
                    validate = true;
                } else if (!haSvc.isTeamed()) {
                    validate = true;
                }
            }
            // Registers every stored range before parsing, because validatePortRangeOverlap
            // compares the new policy's ranges against this set. The boolean result is ignored
            // here, so a key already in the set is simply not added again.
            for (StaticQosPolicy policy : existingPolicyList) {
                for (StaticQosTrafficType trafficType : policy.getTrafficTypes()) {
                    createProtocolPortRangePair(trafficType);
                }

            }

            StaticQosPolicy qosPolicy;

            qosPolicy = parseJSONandCreatePolicy(staticQosPolicy);

            // Null means either the field-name check or the value checks failed; the specific
            // reason is only written to the log, not to the response.
            if (qosPolicy == null) {
                LOGGER.error(ADD_POLICY_NOT_CREATED_ERROR);
                return ok(ADD_POLICY_JSON_ERROR).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }

            // A failure from the service is logged, recorded as an error event naming the
            // application, and its message is returned in the error body; the success event is
            // recorded only when the add returns normally.
            try {
                service.addStaticQosPolicy(qosPolicy);
            } catch (Exception ex) {
                LOGGER.error(ADD_POLICY_EXCEPTION, ex.getMessage());
                EventLogUtils.logErrorEvent(String.format(ADD_POLICY_FAILURE_MSG, qosPolicy.getAppName()), EventLogArea.CONFIGURATION);
                return ok(ADD_POLICY_ERROR + LyncQosResourceUtils.escapeJson(ex.getMessage()) + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }

            EventLogUtils.logInfoEvent(String.format(ADD_POLICY_SUCCESS_MSG, qosPolicy.getAppName()), EventLogArea.CONFIGURATION);

        } catch (final Exception ex) {
            LOGGER.error(ADD_POLICY_EXCEPTION, ex.getMessage());

            return ok(ADD_POLICY_ERROR + LyncQosResourceUtils.escapeJson(ex.getMessage()) + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }

        return ok().build();
    }

    /**
     * Updates the stored policy named in the path; an unknown name gives 400 with the body {
     * "error": "Could not update Static Qos Policy. "} and nothing else is done.
     */
    @PUT
    @Path("{appname}")
    @Produces(APPLICATION_JSON)
    public Response updateStaticQosPolicy(@PathParam("appname") String appName, final String staticQosPolicy) {

        LOGGER.info("REST API: Updating existing Static Qos Policy for Application");

        try {
            final StaticQosService service = get(StaticQosService.class);
            // The path name selects the stored policy. The parsed body is passed to the service
            // under the stored policy's name, which event log messages also use.
            StaticQosPolicy qosPolicy = service.getStaticQosPolicyByName(appName);

            if (qosPolicy == null) {
                LOGGER.debug(UPDATE_POLICY_NON_EXISTING_APP, appName);
                return ok(UPDATE_POLICY_ERROR + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }

            // The policy being updated is skipped, so its current ranges are not registered and
            // the new body may reuse or overlap them; only the other applications' ranges
            // constrain the update.
            for (StaticQosPolicy policy : service.getAllStaticQosPolicy()) {
                if (!policy.getAppName().equals(qosPolicy.getAppName())) {
                    for (StaticQosTrafficType trafficType : policy.getTrafficTypes()) {
                        createProtocolPortRangePair(trafficType);
                    }
                }
            }

            StaticQosPolicy updatedQosPolicy;

            updatedQosPolicy = parseJSONandCreatePolicy(staticQosPolicy);

            if (updatedQosPolicy == null) {
                LOGGER.error(UPDATE_POLICY_NOT_CREATED_ERROR);
                return ok(UPDATE_POLICY_JSON_ERROR).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }
            updatedQosPolicy.setAppName(qosPolicy.getAppName());

            // Failure handling matches addStaticQosPolicy: log, error event under the stored name,
            // then 400 with the escaped message.
            try {
                service.updateStaticQosPolicy(updatedQosPolicy);
            } catch (Exception ex) {
                LOGGER.error(UPDATE_POLICY_EXCEPTION, ex.getMessage());
                EventLogUtils.logErrorEvent(String.format(UPDATE_POLICY_FAILURE_MSG, qosPolicy.getAppName()), EventLogArea.CONFIGURATION);
                return ok(UPDATE_POLICY_ERROR + LyncQosResourceUtils.escapeJson(ex.getMessage()) + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }

            EventLogUtils.logInfoEvent(String.format(UPDATE_POLICY_SUCCESS_MSG, qosPolicy.getAppName()), EventLogArea.CONFIGURATION);

        } catch (final Exception ex) {
            LOGGER.error(UPDATE_POLICY_EXCEPTION, ex.getMessage());

            return ok(UPDATE_POLICY_ERROR + LyncQosResourceUtils.escapeJson(ex.getMessage()) + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }

        return ok().build();
    }

    /**
     * Passes the path name straight to the service; whatever it throws becomes 400 with its
     * message, and any normal return is recorded as a successful delete.
     */
    @DELETE
    @Path("{appname}")
    @Produces(APPLICATION_JSON)
    public Response deleteStaticQosPolicy(@PathParam("appname") String appName) {
        LOGGER.debug("REST API: Delete Static Qos Policy for application - {}", appName);

        try {
            final StaticQosService service = get(StaticQosService.class);

            service.deleteStaticQosPolicy(appName);
        } catch (Exception ex) {
            LOGGER.error(DELETE_POLICY_EXCEPTION, ex.getMessage());
            EventLogUtils.logErrorEvent(String.format(DELETE_POLICY_FAILURE_MSG, appName), EventLogArea.CONFIGURATION);
            return ok(DELETE_POLICY_ERROR + LyncQosResourceUtils.escapeJson(ex.getMessage()) + END_BRACKETS).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }

        EventLogUtils.logInfoEvent(String.format(DELETE_POLICY_SUCCESS_MSG, appName), EventLogArea.CONFIGURATION);

        return ok().build();
    }

    /**
     * Maps each range to {"start":s,"end":e} in list order; the list must be non-null because the
     * loop iterates it directly, which is why the client list is checked before this is called.
     */
    private ArrayNode createPortArrayNode(ObjectMapper mapper, List<StaticQosPortRange> portRanges) {

        ArrayNode portNodes = mapper.createArrayNode();

        for (StaticQosPortRange portRange : portRanges) {
            ObjectNode portNode = mapper.createObjectNode();

            portNode.put(START_PORT, portRange.getStart());
            portNode.put(END_PORT, portRange.getEnd());

            portNodes.add(portNode);
        }

        return portNodes;
    }

    /**
     * Returns null when the JSON shape, or where checked the values, are invalid, and the caller
     * turns null into the matching JSON error response. Because the overlap check adds the new
     * ranges to protocolPortsPair, callers must register the other stored ranges before calling
     * this.
     */
    private StaticQosPolicy parseJSONandCreatePolicy(String policyJson) {
        final LyncHAService haSvc = get(LyncHAService.class);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode staticQosJson = parse(mapper, policyJson, STATIC_QOS);
        if (!validateJson(staticQosJson)) {
            LOGGER.error(INVALID_JSON_MSG, staticQosJson);
            return null;
        }

        // validateJson has already required both appname and traffictype, so get does not return
        // null here.
        String appName = staticQosJson.get(APP_NAME).asText();
        List<StaticQosTrafficType> trafficTypes = getStaticQosTrafficTypeFromJson(staticQosJson.path(TRAFFIC_TYPE));

        final StaticQosPolicy qosPolicy;
        // On a teamed node where isService() is true, the value, uniqueness and overlap checks are
        // skipped and the parsed policy is used as is; in every other case, including when no HA
        // service is returned, validateTrafficTypes must pass.
        if (haSvc != null && haSvc.isTeamed() && isService()) {
            qosPolicy = new StaticQosPolicy();
            qosPolicy.setAppName(appName);
            qosPolicy.setTrafficTypes(trafficTypes);
        } else {
            if (!validateTrafficTypes(trafficTypes)) {
                LOGGER.error(INVALID_JSON_MSG, staticQosJson);
                return null;
            }
            qosPolicy = new StaticQosPolicy();
            qosPolicy.setAppName(appName);
            qosPolicy.setTrafficTypes(trafficTypes);
        }

        return qosPolicy;
    }

    /**
     * Builds one StaticQosTrafficType per array element, and a missing or non-array node yields an
     * empty list. Optional keys fall back to defaults: biDirectional false, addresses "" and
     * vlanId null when absent or empty, and absent port range keys give empty lists rather than
     * null.
     */
    private List<StaticQosTrafficType> getStaticQosTrafficTypeFromJson(JsonNode node) {
        List<StaticQosTrafficType> trafficTypes = new ArrayList<>();

        if (!node.isMissingNode() && node.isArray()) {
            final Iterator<JsonNode> trafficTypeArray = node.elements();

            while (trafficTypeArray.hasNext()) {
                final JsonNode trafficTypeNode = trafficTypeArray.next();

                if (!trafficTypeNode.isMissingNode()) {
                    Integer vlanId = null;
                    String clientAddress = "";
                    String serverAddress = "";
                    Boolean biDirectional = false;
                    JsonNode serverPortRangeNode = trafficTypeNode.path(SERVER_PORT_RANGES);
                    List<StaticQosPortRange> serverPortRanges = getPortRangesFromJSON(serverPortRangeNode);
                    JsonNode clientPortRangeNode = trafficTypeNode.path(CLIENT_PORT_RANGES);
                    List<StaticQosPortRange> clientPortRanges = getPortRangesFromJSON(clientPortRangeNode);
                    // name, protocol, dscp and vlanpcp are required by validateJson, so these get
                    // calls return non-null nodes.
                    String name = trafficTypeNode.get(TNAME).asText();
                    String protocol = trafficTypeNode.get(PROTOCOL).asText();

                    if (trafficTypeNode.get(BIDIRECTIONAL) != null) {
                        biDirectional = trafficTypeNode.get(BIDIRECTIONAL).asBoolean();
                    }

                    if (trafficTypeNode.get(SERVER_ADDR) != null && !trafficTypeNode.get(SERVER_ADDR).asText().equals("")) {
                        serverAddress = trafficTypeNode.get(SERVER_ADDR).asText();
                    }

                    if (trafficTypeNode.get(CLIENT_ADDR) != null && !trafficTypeNode.get(CLIENT_ADDR).asText().equals("")) {
                        clientAddress = trafficTypeNode.get(CLIENT_ADDR).asText();
                    }

                    if (trafficTypeNode.get(VLAN_ID) != null && !trafficTypeNode.get(VLAN_ID).asText().equals("")) {
                        vlanId = trafficTypeNode.get(VLAN_ID).asInt();
                    }
                    // asInt follows Jackson's conversion: a number or numeric text such as "46"
                    // gives 46, while non-numeric text gives 0.
                    Integer dscp = trafficTypeNode.get(DSCP).asInt();
                    Integer vlanPcp = trafficTypeNode.get(VLAN_PCP).asInt();

                    StaticQosTrafficType trafficType = new StaticQosTrafficType();

                    trafficType.setName(name);
                    trafficType.setProtocol(StaticQosProtocol.getEnum(protocol));
                    trafficType.setBiDirectional(biDirectional);
                    trafficType.setDscp(dscp);
                    trafficType.setVlanPcp(vlanPcp);
                    trafficType.setVlanId(vlanId);
                    trafficType.setServerAddress(new StaticQosIpAddress(serverAddress));
                    trafficType.setServerPortRanges(serverPortRanges);
                    trafficType.setClientAddress(new StaticQosIpAddress(clientAddress));
                    trafficType.setClientPortRanges(clientPortRanges);

                    trafficTypes.add(trafficType);
                }
            }

        }

        return trafficTypes;
    }

    /**
     * Turns an array of {"start":..,"end":..} objects into StaticQosPortRange DTOs; null, missing
     * or non-array input gives an empty list, never null.
     */
    private List<StaticQosPortRange> getPortRangesFromJSON(JsonNode node) {
        List<StaticQosPortRange> portRanges = new ArrayList<>();

        if (node != null && !node.isMissingNode() && node.isArray()) {
            final Iterator<JsonNode> portRangeArray = node.elements();

            while (portRangeArray.hasNext()) {
                final JsonNode portRangeNode = portRangeArray.next();

                if (!portRangeNode.isMissingNode()) {
                    Integer startPort = portRangeNode.get(START_PORT).asInt();
                    Integer endPort;
                    // if only one port is specified then both start and end port in DTO object are same
                    if (portRangeNode.get(END_PORT) != null && !portRangeNode.get(END_PORT).asText().equals("")) {
                        endPort = portRangeNode.get(END_PORT).asInt();
                    } else {
                        // For example {"start":5060} or {"start":5060,"end":""} yields 5060 to
                        // 5060, so checkPortRangeWidth later sees width 0 and passes it.
                        endPort = startPort;
                    }

                    StaticQosPortRange portRange = new StaticQosPortRange();

                    portRange.setStart(startPort);
                    portRange.setEnd(endPort);

                    portRanges.add(portRange);
                }
            }
        }

        return portRanges;
    }

    /**
     * Each getter returns a new ArrayList because validateFields removes the names it matches; the
     * fixed-size list from Arrays.asList would throw on remove, and a shared list would be used up
     * by the first node checked.
     */
    private List<String> getTopLevelFieldsToValidate() {
        final List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(APP_NAME, TRAFFIC_TYPE));
        return fields;
    }

    /**
     * Keys every traffic type element must carry.
     */
    private List<String> getTrafficTypeFieldsToValidate() {
        final List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(TNAME, PROTOCOL, DSCP, VLAN_PCP));
        return fields;
    }

    /**
     * Keys a traffic type element may carry; any key outside this list and the required one makes
     * validateFields throw.
     */
    private List<String> getTrafficTypeOptFieldsToValidate() {
        final List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(VLAN_ID, BIDIRECTIONAL, SERVER_ADDR, SERVER_PORT_RANGES, CLIENT_ADDR, CLIENT_PORT_RANGES));
        return fields;
    }

    /**
     * A port range object must carry start, while end is optional.
     */
    private List<String> getPortRangeFieldsToValidate() {
        final List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(START_PORT));
        return fields;
    }

    private List<String> getPortRangeOptFieldsToValidate() {
        final List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(END_PORT));
        return fields;
    }

    /**
     * Checks only key names and structure, not values. The top level must hold exactly appname and
     * traffictype, traffictype must be an array, and each element must hold the four required keys
     * plus only known optional ones. A present clientportrange must be an array of objects with
     * start. Either exception from validateFields is logged and turned into false.
     */
    private boolean validateJson(JsonNode json) {
        boolean valid = true;
        // Left empty, so the top level allows no keys beyond the two mandatory ones; an extra key
        // such as "id" throws IllegalArgumentException "Parameter id is invalid".
        List<String> optionalFields = new ArrayList<>();

        try {

            validateFields(getTopLevelFieldsToValidate(), optionalFields, json);

            JsonNode trafficJson = json.path(TRAFFIC_TYPE);
            // check for each traffic type object's individual fields
            if (!trafficJson.isMissingNode() && trafficJson.isArray()) {
                final Iterator<JsonNode> trafficTypeArray = trafficJson.elements();
                while (trafficTypeArray.hasNext()) {
                    final JsonNode trafficTypeNode = trafficTypeArray.next();
                    validateFields(getTrafficTypeFieldsToValidate(), getTrafficTypeOptFieldsToValidate(), trafficTypeNode);

                    // Check individual fields of the client port ranges
                    if (trafficTypeNode.path(CLIENT_PORT_RANGES) != null && !trafficTypeNode.path(CLIENT_PORT_RANGES).isMissingNode()) {
                        if (!validatePortRangeJson(trafficTypeNode.path(CLIENT_PORT_RANGES))) {
                            return false;
                        }
                    }

                }
            } else {
                LOGGER.error(TRAFFIC_TYPE_INVALID_MSG);
                valid = false;
            }

        } catch (MissingArgumentException ex) {
            LOGGER.error(ADD_UPDATE_POLICY_EXCEPTION, ex.getMessage());
            valid = false;
        } catch (IllegalArgumentException ex) {
            LOGGER.error(ADD_UPDATE_POLICY_EXCEPTION, ex.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Each array element must hold start and may hold end; a non-array node logs
     * PORT_RANGE_INVALID_MSG and returns false, while a bad element throws and the caller catches
     * it.
     */
    private boolean validatePortRangeJson(JsonNode portRangeJson) throws MissingArgumentException, IllegalArgumentException {
        boolean valid = true;

        if (!portRangeJson.isMissingNode() && portRangeJson.isArray()) {
            final Iterator<JsonNode> portRangeArray = portRangeJson.elements();
            while (portRangeArray.hasNext()) {
                final JsonNode portRangeNode = portRangeArray.next();
                validateFields(getPortRangeFieldsToValidate(), getPortRangeOptFieldsToValidate(), portRangeNode);
            }
        } else {
            LOGGER.error(PORT_RANGE_INVALID_MSG);
            valid = false;
        }

        return valid;
    }

    /**
     * Consumes both lists: each key of toValidate is removed from the list it matches, so whatever
     * remains in mandatoryFields afterwards is missing. The first unknown key throws
     * IllegalArgumentException before any missing-key check runs. A non-object node has no field
     * names, so all its mandatory fields are reported missing.
     */
    private void validateFields(List<String> mandatoryFields, List<String> optionalFields, JsonNode toValidate)
            throws MissingArgumentException, IllegalArgumentException {
        final Iterator<String> fields = toValidate.fieldNames();

        while (fields.hasNext()) {
            String field = fields.next();
            if (mandatoryFields.contains(field)) {
                mandatoryFields.remove(field);
            } else if (optionalFields.contains(field)) {
                optionalFields.remove(field);
            } else {
                throw new IllegalArgumentException("Parameter " + field + " is invalid");
            }
        }
        if (!mandatoryFields.isEmpty()) {
            // Joins the missing names with commas and then cuts the trailing comma, e.g. a top
            // level lacking traffictype gives "Parameter Missing traffictype".
            String tmpMsg = "Parameter Missing ";
            for (String missingField : mandatoryFields) {
                tmpMsg += messageDetail(missingField) + ",";
            }

            tmpMsg = tmpMsg.substring(0, tmpMsg.lastIndexOf(","));
            throw new MissingArgumentException(tmpMsg);
        }
    }

    /**
     * Only appname, traffictype, start and end are echoed by name; any other missing key, such as
     * name or dscp, is reported as "Incorrect field", so a traffic type lacking dscp and vlanpcp
     * yields "Parameter Missing Incorrect field,Incorrect field".
     */
    private String messageDetail(String missingField) {
        switch (missingField) {
        case APP_NAME:
            return APP_NAME;
        case TRAFFIC_TYPE:
            return TRAFFIC_TYPE;
        case START_PORT:
            return START_PORT;
        case END_PORT:
            return END_PORT;
        default:
            return "Incorrect field";
        }
    }

    /**
     * Applies the value checks in order and returns false at the first failure after logging its
     * message: unique names, then VLAN ID, DSCP and PCP bounds, then start not above end in every
     * range, then repeats and overlaps via validatePortRangeOverlap.
     */
    private boolean validateTrafficTypes(List<StaticQosTrafficType> trafficTypes) {
        // traffic type names are unique
        Set<String> names = new HashSet<>();
        for (StaticQosTrafficType trafficType : trafficTypes) {
            // Set.add returns false on the second occurrence, so two entries named "voice" fail
            // here; the comparison is exact and case-sensitive.
            if (!names.add(trafficType.getName())) {
                LOGGER.error(TRAFFIC_TYPE_SAME_NAME_ERROR_MSG);
                return false;
            }
        }

        for (StaticQosTrafficType trafficType : trafficTypes) {
            // Bounds are inclusive: VLAN ID 0 to 4096 when present, DSCP 0 to 63 and VLAN PCP 0 to
            // 7, so dscp 64 or pcp 8 fails. dscp and vlanPcp are never null here because parsing
            // fills them with asInt.
            if (trafficType.getVlanId() != null) {
                if (trafficType.getVlanId() < 0 || trafficType.getVlanId() > 4096) {
                    LOGGER.error(VLAN_ID_OUT_OF_RANGE_ERROR_MSG);
                    return false;
                }
            }
            if (trafficType.getDscp() < 0 || trafficType.getDscp() > 63) {
                LOGGER.error(DSCP_OUT_OF_RANGE_ERROR_MSG);
                return false;
            }
            if (trafficType.getVlanPcp() < 0 || trafficType.getVlanPcp() > 7) {
                LOGGER.error(VLANPCP_OUT_OF_RANGE_ERROR_MSG);
                return false;
            }
        }

        // Both lists are non-null here because parsing always creates them, possibly empty.
        for (StaticQosTrafficType trafficType : trafficTypes) {
            boolean valid = checkPortRangeWidth(trafficType.getServerPortRanges());
            if (!valid) {
                return false;
            }
            valid = checkPortRangeWidth(trafficType.getClientPortRanges());
            if (!valid) {
                return false;
            }
        }

        return validatePortRangeOverlap(trafficTypes);
    }

    /**
     * Registers the new policy's ranges first, failing on an exact repeat of a protocol:start:end
     * key already in the set, then compares each range against every key of the same protocol.
     * Each range is also compared against its own key, and the strict inequalities in
     * checkPortRangeOverlap make that comparison pass.
     */
    private boolean validatePortRangeOverlap(List<StaticQosTrafficType> trafficTypes) {
        Integer range = 0;

        for (StaticQosTrafficType trafficType : trafficTypes) {
            if (!createProtocolPortRangePair(trafficType)) {
                return false;
            }
        }

        for (StaticQosTrafficType trafficType : trafficTypes) {
            String protocol = trafficType.getProtocol().getValue();
            if (!checkPortRangeWidthOverlap(protocol, trafficType.getServerPortRanges())) {
                return false;
            }
            if (!checkPortRangeWidthOverlap(protocol, trafficType.getClientPortRanges())) {
                return false;
            }
        }
        for (StaticQosTrafficType traffictype : trafficTypes) {
            for (StaticQosPortRange portRange : traffictype.getServerPortRanges()) {

                if (portRange.getEnd() != null) {

                    range = range + (portRange.getEnd() - portRange.getStart());
                }
                range = range + 1;
            }
            for (StaticQosPortRange portRange : traffictype.getClientPortRanges()) {

                if (portRange.getEnd() != null) {

                    range = range + (portRange.getEnd() - portRange.getStart());
                }
                range = range + 1;
            }
        }

        return true;
    }

    /**
     * Builds a key protocol:start:end per range, e.g. protocol value P with range 5000 to 5010
     * gives "P:5000:5010", and adds it to protocolPortsPair. Server and client ranges share the
     * set, so a client range equal to a server range of the same protocol counts as a repeat.
     * Returns false at the first repeat, and keys added before it stay in the set.
     */
    private boolean createProtocolPortRangePair(StaticQosTrafficType trafficType) {
        StringBuilder protoPortPair = new StringBuilder();
        protoPortPair.append(trafficType.getProtocol().getValue());
        if (trafficType.getServerPortRanges() != null) {
            for (StaticQosPortRange range : trafficType.getServerPortRanges()) {
                // The builder is reset for each range, so the protocol appended before the loop is
                // overwritten here.
                protoPortPair.setLength(0);
                protoPortPair.append(trafficType.getProtocol().getValue());
                protoPortPair.append(":").append(range.getStart()).append(":").append(range.getEnd());
                if (!protocolPortsPair.add(protoPortPair.toString())) {
                    LOGGER.error(PROTOCOL_PORTRANGE_UNIQUENESS_ERROR_MSG);
                    return false;
                }
            }
        }
        if (trafficType.getClientPortRanges() != null) {
            for (StaticQosPortRange range : trafficType.getClientPortRanges()) {
                protoPortPair.setLength(0);
                protoPortPair.append(trafficType.getProtocol().getValue());
                protoPortPair.append(":").append(range.getStart()).append(":").append(range.getEnd());
                if (!protocolPortsPair.add(protoPortPair.toString())) {
                    LOGGER.error(PROTOCOL_PORTRANGE_UNIQUENESS_ERROR_MSG);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first range that checkPortRangeOverlap rejects; an empty list passes.
     */
    private boolean checkPortRangeWidthOverlap(String protocol, List<StaticQosPortRange> portRanges) {
        for (StaticQosPortRange range : portRanges) {
            Integer start = range.getStart();
            Integer end = range.getEnd();
            if (!checkPortRangeOverlap(protocol, start, end)) {
                return false;
            }

        }

        return true;
    }

    /**
     * Compares against every registered key whose protocol part matches, using strict
     * inequalities. With a key for 5000 to 5010: 5005 to 5020 fails the start test, 4990 to 5005
     * fails the end test, 4990 to 5020 fails the containment test, and 5010 to 5020 passes because
     * a shared endpoint is not strictly inside.
     */
    private boolean checkPortRangeOverlap(String protocol, Integer start, Integer end) {
        for (String pair : protocolPortsPair) {
            // values[0] is the protocol, values[1] the start and values[2] the end, in the order
            // createProtocolPortRangePair writes them.
            String[] values = pair.split(":");
            if (protocol.equals(values[0])) {
                if (start > Integer.valueOf(values[1]) && start < Integer.valueOf(values[2])) {
                    LOGGER.error(PROTOCOL_PORTRANGE_OVERLAP_START_ERROR_MSG);
                    return false;
                }
                if (end > Integer.valueOf(values[1]) && end < Integer.valueOf(values[2])) {
                    LOGGER.error(PROTOCOL_PORTRANGE_OVERLAP_END_ERROR_MSG);
                    return false;
                }
                if (start < Integer.valueOf(values[1]) && end > Integer.valueOf(values[2])) {
                    LOGGER.error(PROTOCOL_PORTRANGE_OVERLAP_CONTAIN_ERROR_MSG);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Messages for the repeat and overlap checks; being static constants, they are usable in the
     * methods above although declared after them.
     */
    private static final String PROTOCOL_PORTRANGE_UNIQUENESS_ERROR_MSG = "Traffic Type validation error - Same Port Range with same protocol found.";
    private static final String PROTOCOL_PORTRANGE_OVERLAP_START_ERROR_MSG = "Start port falls between one port range, hence overlapping";
    private static final String PROTOCOL_PORTRANGE_OVERLAP_END_ERROR_MSG = "End port falls between one port range, hence overlapping";
    private static final String PROTOCOL_PORTRANGE_OVERLAP_CONTAIN_ERROR_MSG = "Port range contains another port range, hence overlapping";

    /**
     * Rejects a range whose end is below its start, e.g. 6000 to 5000 gives width -1000; equal
     * ends, as produced for single-port entries, give 0 and pass, and a null end is skipped.
     */
    private boolean checkPortRangeWidth(List<StaticQosPortRange> portRanges) {
        for (StaticQosPortRange range : portRanges) {
            if (range.getEnd() != null) {
                Integer rangeWidth = range.getEnd() - range.getStart();
                if (rangeWidth < 0) {
                    LOGGER.error(START_END_PORT_VALIDATION_ERROR_MSG);
                    return false;
                }
            }
        }

        return true;
    }

}
