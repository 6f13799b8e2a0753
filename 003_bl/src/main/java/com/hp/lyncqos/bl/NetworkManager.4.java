package com.hp.lyncqos.bl;
import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Gateway;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.match.Match;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.model.Node;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component that is created as soon as it is enabled and acts as the network
 * service, device-owner, app-event, Lync-server and settings listener. The licence event flags
 * below are instance state shared by all calls.
 */
@Component(
        immediate = true,
        metatype = true,
        enabled = true,
        policy = ConfigurationPolicy.OPTIONAL
)
@Service
public class NetworkManager
        implements VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {

    /**
     * Set once the over-grace event has been logged so that it is logged only once. It is cleared
     * only when a flow with a known source node reaches the valid-licence path.
     */
    private boolean overGraceReached = false;
    /**
     * Set once the 90% warning has been logged. It is cleared when a later check finds usage at or
     * below 90%.
     */
    private boolean licenseWarningZone = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

    /**
     * The dynamic references may be rebound at runtime, so these fields are volatile and are read
     * again on each call.
     */
    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService controllerService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile GatewayRegistrationService gatewayService; // Our gateway registration service

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile VegaLicensingService licensingService; // Our licensing service

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService haSvc;
    /**
     * Keyed by SessionMediaType value. Each lookup of the BEST_EFFORT entry falls back to
     * DefaultDSCP and DefaultVlanPcp when the entry is absent.
     */
    private Map<String, DscpDTO> previousDSCPValues;

    /**
     * Returns "" when the dpid does not parse, when the controller has no info for it, or on any
     * other exception.
     */
    private String getIpAddressByDpid(String dpid) {
        String ip = "";
        try {
            DataPathId dataPathId = DataPathId.valueOf(dpid);
            DataPathInfo dpInfo = controllerService.getDataPathInfo(dataPathId);
            if (dpInfo != null) {
                ip = dpInfo.remoteAddress().toString();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get IP from given dpid {}", dpid);
        }
        return ip;
    }

    /**
     * Check if given node belongs to gateway configuration
     * 
     * @param node - host entity received from NodeManager
     * @return - the Gateway object if host belongs to configuration, or null
     * @throws Exception
     */
    protected Gateway hostBelongsToGatewayConfiguration(Node node) throws Exception {
        // Get all gateways
        List<Gateway> gateways = gatewayService.getAllGateways(false);

        // For each gateway, look at subnet to see if not in a known subnet
        for (Gateway gateway : gateways) {
            // Generate subnet string
            Subnet subnet = Subnet.valueOf(String.format("%s/%s", gateway.getIpAddress(), gateway.getSubnet()));
            // The first gateway whose subnet contains the node wins, so the order of
            // getAllGateways decides overlaps.
            if (subnet.contains(node.ip())) {
                return gateway;
            }
        }
        return null;
    }

    /**
     * Configure hosts routers with flow rules
     * 
     * @param flow - Flow object to apply rules
     * @param srcNode - source Node, null means source ip is external
     * @param dstNode - destination Node, null means destination ip is external
     * @param fromURI -
     * @param mediaType -
     * @param bandwidth
     * @throws Exception
     */
    protected void applyFlow(Flow flow, Node srcNode, Node dstNode, String fromURI, String mediaType, Match match,
            double bandwidth, SessionMediaType srcType,
            SessionMediaType dstType) throws Exception {
        // Obtain necessary info from License API
        Integer licensedUsers = licensingService.getTotalLicensedUsers();
        // The checks run in priority order: no licence, then over grace, then no bandwidth, then
        // valid. Only the last one reaches the switches; the others only mark the flow. A null
        // count from the licensing service throws on unboxing.
        Integer currentUsers = licensingService.getConcurrentUsers();
        Integer graceLimit = licensingService.getGraceExtension();

        // Check if there is no valid license installed
        if (licensedUsers.equals(0)) {
            // Apply No License DSCP
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asNoLicenseFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asNoLicenseFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }

            // Check if concurrent users exceed the grace limit
        } else if (currentUsers > graceLimit) {
            // Logs once per crossing of the grace limit rather than once per flow.
            if (!overGraceReached) {
                overGraceReached = true;
                EventLogUtils.logErrorEvent(String.format("License is over grace limit: %s", "Voice Priority Suite"),
                        EventLogArea.LICENSE);
            }
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asOverGraceFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asOverGraceFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        }
        // Check if concurrent users still in range
        else if (!flow.isBandwidthAvailable()) {
            // Apply Bandwidth Exceeded DSCP
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asBandwidthOrCountExceededFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asBandwidthOrCountExceededFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        } else {
            modifyApplyFlowWithValidLicense(flow, srcNode, dstNode, fromURI, mediaType, match, bandwidth, srcType,
                    dstType);
        }

    }

    protected void modifyApplyFlowWithValidLicense(Flow flow, Node srcNode, Node dstNode, String fromURI,
            String mediaType, Match match, double bandwidth, SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {
        // DataPathId to save configured Datapath IDs
        DataPathId egressDpId = null;
        DataPathId ingressDpId = null;

        String srcIp = flow.getSourceIp();
        String dstIp = flow.getDestinationIp();
        // Reused for the destination lookup, so a source gateway can be overwritten.
        Gateway gatewayConfiguration = null;

        // If source is null they must belong to external gateway
        if ((srcNode == null)
                && (gatewayConfiguration = gatewayService.getGatewayByIpAddress(IpAddress.valueOf(srcIp), true)) != null) {
            // The gateway lookup runs only when srcNode is null, because the assignment sits after
            // the && in the condition.
            flow.modifyForGatewayAsIngress(gatewayConfiguration);
            ingressDpId = DataPathId.dpid(gatewayConfiguration.getDpid());
        } else if (srcNode == null) {
            // If source ip doesn't exist in Gateway configuration, but ip
            // presented, we don't know how to
            // deal with such host
            // so it's safe to give no rewriting but BE priority
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            // An unknown source leaves ingressDpId null, so neither switch is programmed below,
            // not even the egress one.
            if (beDscp != null) {
                flow.asUnknownHostFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asUnknownHostFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        } else {
            ingressDpId = DataPathId.valueOf(srcNode.location().elementId().toString());

            // Obtain necessary info from License API
            Integer licensedUsers = licensingService.getTotalLicensedUsers();
            Integer currentUsers = licensingService.getConcurrentUsers();

            // Issue a warning if over 90% concurrent users and prevent from
            // reentry
            if (currentUsers > (0.9 * licensedUsers)) {
                if (!licenseWarningZone) {
                    licenseWarningZone = true;
                    EventLogUtils.logWarnEvent(String.format("License is over 90%% limit: %s", "Voice Priority Suite"),
                            EventLogArea.LICENSE);
                }
            } else {
                licenseWarningZone = false;
            }

            // reset the overGraceReached to suppress flag
            overGraceReached = false;
        } // else

        // If destination is null they must belong to external gateway
        if ((dstNode == null)
                && (gatewayConfiguration = gatewayService.getGatewayByIpAddress(IpAddress.valueOf(dstIp), true)) != null) {
            flow.modifyForGatewayAsEgress(gatewayConfiguration);
            egressDpId = DataPathId.dpid(gatewayConfiguration.getDpid());
        } else if (dstNode != null) {
            egressDpId = DataPathId.valueOf(dstNode.location().elementId().toString());
        }

        if (ingressDpId != null) {
            // Ingress is programmed first, and its returned flow feeds the egress call, so egress
            // builds on the ingress changes. The two calls differ only in the seventh argument:
            // true here, false for egress.
            Flow flowModified = configureDscpOnDatapathId(ingressDpId, flow, true, fromURI, mediaType, match, true,
                    srcType, dstType, bandwidth);

            // Setup egress if sources are at different dp id
            if ((egressDpId != null) && (ingressDpId.compareTo(egressDpId) != 0)) {
                configureDscpOnDatapathId(egressDpId, flowModified, true, fromURI, mediaType, match, false, srcType,
                        dstType, bandwidth);
            }
        }

    }

    @Override
    public List<FlowDTO> dscpRewritting(List<FlowDTO> dto, String fromURI , String mediaType, double bandwidth,
                                        SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {

        // dto must hold at least two entries: index 0 is caller to callee and index 1 is the
        // reverse. Each host is found by the source IP of its own direction.
        Node hostFirst = getHostNode(dto.get(0).getSourceIp());
        Node hostSecond =  getHostNode(dto.get(1).getSourceIp());
        List<FlowDTO> flowDto = updateFlowDtoWithSwitchConDetails(dto, hostFirst, hostSecond);

        // No match overrides are passed, so applyFlow always receives a null match.
        return  dscpRewritting(flowDto, fromURI,  mediaType,  null, hostFirst, hostSecond, bandwidth, srcType, dstType);

    }

    @Override
    public List<FlowDTO> failoverDscpRewritting(List<FlowDTO> dto, String fromURI , String mediaType, double bandwidth,
                                                SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {

        Node hostFirst = getHostNode(dto.get(0).getSourceIp());
        Node hostSecond =  getHostNode(dto.get(1).getSourceIp());
        List<FlowDTO> flowDto = updateFlowDtoWithSwitchConDetails(dto, hostFirst, hostSecond);

        return  failoverDscpRewritting(flowDto, fromURI,  mediaType,  null, hostFirst, hostSecond, bandwidth, srcType, dstType);
    }

    private List<FlowDTO> updateFlowDtoWithSwitchConDetails(final List<FlowDTO> dto, final Node hostFirst, final Node hostSecond) {
        // A new list that holds the same FlowDTO objects as dto.
        List<FlowDTO> updatedFlows = new ArrayList<>(dto);
        // hostFirst's switch is named egress and hostSecond's ingress. Flow 0 gets them in that
        // order and flow 1 gets them swapped.
        Pair<DataPathId, BigPortNumber> egressSwitch =  getSwitchConnection(hostFirst);
        Pair<DataPathId, BigPortNumber> ingressSwitch =  getSwitchConnection(hostSecond);
        // update the ingress/egress switch details to flow DTO
        updateSwitchInfo(updatedFlows.get(0), egressSwitch, ingressSwitch);
        updateSwitchInfo(updatedFlows.get(1), ingressSwitch, egressSwitch);

        return updatedFlows;
    }

    private List<FlowDTO>  dscpRewritting(List<FlowDTO> dto, String fromURI, String mediaType, List<Match> updateMatches,
                                         Node hostFirst, Node hostSecond, double bandwidth, SessionMediaType srcType,
                                         SessionMediaType dstType) throws Exception {

        List<FlowDTO> configuredFlows = new ArrayList<>();
        Match match = null;
        //Always remove the existing flows of the corresponding session
        deleteAllFlowsBySession(dto.get(0).getSessionId());
        Flow outgoingFlow = Flow.valueOf(dto.get(0));
        Flow reverseFlow = Flow.valueOf(dto.get(1));
        //Programming flow for the caller
        if (hostBelongsToHardphoneVlan(hostFirst)) {
            // Hardphone hosts skip applyFlow, so no licence, bandwidth or gateway handling applies
            // to them.
            outgoingFlow.asHardphoneFlow();
        } else {
            if (null != updateMatches && !updateMatches.isEmpty()) {
                // Index 0 is the caller's match and index 1 the callee's. With no overrides, match
                // stays null for both legs.
                match = updateMatches.get(0);
            }
            applyFlow(outgoingFlow, hostFirst, hostSecond, fromURI, mediaType, match, bandwidth, srcType, dstType);
        }

        configuredFlows.add(outgoingFlow.toFlowDTO());
        //Always create the flow DTO for the corresponding session 
        createNewFlow(outgoingFlow.toFlowDTO());
        //Programming flow for the callee
        if (hostBelongsToHardphoneVlan(hostSecond)) {
            reverseFlow.asHardphoneFlow();
        } else {
            if (null != updateMatches && !updateMatches.isEmpty()) {
                match = updateMatches.get(1);
            }
            applyFlow(reverseFlow, hostSecond, hostFirst, fromURI, mediaType, match, bandwidth, srcType, dstType);

        }
        configuredFlows.add(reverseFlow.toFlowDTO());
        //Always create the flow DTO for the corresponding session 
        createNewFlow (reverseFlow.toFlowDTO());

        return configuredFlows;
    }

    private List<FlowDTO> failoverDscpRewritting(List<FlowDTO> dto, String fromURI, String mediaType, List<Match> updateMatches,
                                                 Node hostFirst, Node hostSecond, double bandwidth, SessionMediaType srcType,
                                                 SessionMediaType dstType) throws Exception {

        List<FlowDTO> configuredFlows = new ArrayList<>();
        Match match = null;
        Flow outgoingFlow = Flow.valueOf(dto.get(0));
        Flow reverseFlow = Flow.valueOf(dto.get(1));
        // Failover does not delete existing flows. Each leg is redone only if its DSCP status is
        // not OK and this controller is master for the leg's switch. The returned list may hold
        // zero, one or two flows.
        Session session = getSessionById(outgoingFlow.toFlowDTO());
        LOGGER.info("failoverDscpRewritting session.getCallerDscpStatus() {}, session.getCalleeDscpStatus() {}",
                session.getCallerDscpStatus(), session.getCalleeDscpStatus());

        //Programming flow for caller

        if ((hostFirst != null) && (hostFirst.location() != null)
                && (hostFirst.location().elementId() != null) && (hostFirst.location().elementId().toString() != null)) {

            // Reached only when the caller node has a full location. Otherwise the caller leg is
            // skipped and an error is logged.
            DataPathId ingressDpid = DataPathId.valueOf(hostFirst.location().elementId().toString());

            // The mastership check runs only when the caller status is not OK, because &&
            // short-circuits.
            if (session.getCallerDscpStatus() != SessionDSCPStatus.OK && haSvc.isMaster(ingressDpid)) {
                LOGGER.info("programming caller");

                if (hostBelongsToHardphoneVlan(hostFirst)) {
                    outgoingFlow.asHardphoneFlow();
                } else {
                    if (null != updateMatches && !updateMatches.isEmpty()) {
                        match = updateMatches.get(0);
                    }
                    applyFlow(outgoingFlow, hostFirst, hostSecond, fromURI, mediaType, match, bandwidth, srcType, dstType);
                }

                configuredFlows.add(outgoingFlow.toFlowDTO());
                findOrCreateFlow(outgoingFlow.toFlowDTO());
                updateCallerDscpStatus(session, outgoingFlow.toFlowDTO());
            }
        } else {
            LOGGER.error("Failed to get caller's switch connection details from Node Manager");
        }

        //Programming flow for callee

        if ((hostSecond != null) && (hostSecond.location() != null)
                && (hostSecond.location().elementId() != null) && (hostSecond.location().elementId().toString() != null)) {


            // The session is fetched again so the callee check does not use the copy read before
            // the caller leg was handled.
            session = getSessionById(outgoingFlow.toFlowDTO());   
            LOGGER.info("failoverDscpRewritting1 session.getSessionId() {},session.getCallerDscpStatus() {}, session.getCalleeDscpStatus() {} ",
                        new Object[]{session.getSessionId(), session.getCallerDscpStatus(), session.getCalleeDscpStatus()});

            // hostSecond's switch, which applies the same status and mastership rule as the caller
            // leg.
            DataPathId egressDpid = DataPathId.valueOf(hostSecond.location().elementId().toString());

            if (session.getCalleeDscpStatus() != SessionDSCPStatus.OK && haSvc.isMaster(egressDpid)) {
                LOGGER.info("programming callee");

                if (hostBelongsToHardphoneVlan(hostSecond)) {
                    reverseFlow.asHardphoneFlow();
                } else {
                    if (null != updateMatches && !updateMatches.isEmpty()) {
                        match = updateMatches.get(1);
                    }
                    applyFlow(reverseFlow, hostSecond, hostFirst, fromURI, mediaType, match, bandwidth, srcType, dstType);

                }

                configuredFlows.add(reverseFlow.toFlowDTO());
                findOrCreateFlow(reverseFlow.toFlowDTO());

                updateCalleeDscpStatus(session, reverseFlow.toFlowDTO());
            }
        } else {
            LOGGER.error("Failed to get callee's switch connection details from Node Manager");
        }

        return configuredFlows;
    }

}
