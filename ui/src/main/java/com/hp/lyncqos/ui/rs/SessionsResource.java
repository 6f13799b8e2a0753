/*
 * Serves the sessions endpoints: a filtered session list, and one session's details together with
 * its network flows. getSessions builds criteria with parseSessionsParams, fetches up to 1000
 * sessions from LyncSessionService, and can narrow them to a named subnet list from
 * LocationBWQosService. getSessionDetail reads one session by id and adds its bandwidth figure
 * from CACService, a duration and any MOS scores that are present. It then lists the session's
 * flows from VegaNetworkService. Both endpoints build their JSON with Jackson under the key
 * constants declared here, and the helpers at the end format durations and device names.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Sessions resource.
 *
 */
@Path("sessions")
public class SessionsResource extends ControllerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionsResource.class);
    /**
     * These strings are the JSON field names in both responses; renaming one changes the API that
     * clients read.
     */
    private static final String ID = "id";
    private static final String CONV_MOS_KEY = "conv";
    private static final String RECV_MOS_KEY = "recv";
    private static final String SEND_MOS_KEY = "send";
    private static final String RECV_MOS_MIN_KEY = "recv_min";
    private static final String SEND_MOS_MIN_KEY = "send_min";
    private static final String OVERALL_MIN_MOS__KEY = "over_min";
    private static final String OVERALL_AVG_MOS_KEY = "over_avg";
    private static final String OPTION_MOS_KEY = "mos";
    private static final String CALLER_IP_PORT_KEY = "callerIpKey";
    private static final String CALLEE_IP_PORT_KEY = "calleeIpKey";
    private static final String CALLER_CONTACT_KEY = "callerContactKey";
    private static final String CALLEE_CONTACT_KEY = "calleeContactKey";
    private static final String PROTOCOL = "protocol";
    private static final String JITTER = "jitter";
    private static final String PACKET_UTIL = "packetutil";
    private static final String QOE_STATUS = "qoestatus";
    private static final String APPLIED_BW_LIMIT = "appliedBWLimit";
    private static final String CALLER_DEVICE = "callerDevice";
    private static final String CALLEE_DEVICE = "calleeDevice";
    private static final String SESSION_DURATION = "duration";
    private static final String DIRECTION_KEY = "directionKey";
    private static final String SRC_DPIDPORT_KEY = "srcDpidPortKey";
    private static final String DST_DPIDPORT_KEY = "dstDpidPortKey";
    private static final String TCPUDP_PORT_KEY = "tcpudpPortKey";
    private static final String DESIRED_DSCP_KEY = "desiredDscpKey";
    private static final String CONFIGURED_DSCP_KEY = "configuredDscpKey";
    private static final String CONFIGURED_VLAN_PCP_KEY = "configuredVlanPCPKey";
    private static final String DESIRED_VLAN_PCP_KEY = "desiredVlanPCPKey";
    private static final String BE_FAILED_REASON_KEY = "beFailedReasonKey";
    private static final String SENT_TIME_KEY = "sentTimeKey";
    private static final String MEDIA_TYPE_KEY = "mediaKey";
    private static final String DSCP_SETTING_KEY = "dscpSettingKey";
    private static final String START_TIME_KEY = "startTimeKey";
    private static final String END_TIME_KEY = "endTimeKey";
    private static final String CALLER_CONN_VPN_STATUS = "callerConnVpnStatus";
    private static final String CALLEE_CONN_VPN_STATUS = "calleeConnVpnStatus";

    /**
     * Media type and state strings are placed into SessionCriteriaDTO; SESSION_ACTIVE is also
     * compared, ignoring case, with a session's call status in getSessionDetail.
     */
    public static final String MEDIA_TYPE_APPSHARING = "applicationsharing";
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String SESSION_ACTIVE = "active";
    public static final String SESSION_INACTIVE = "inactive";
    public static final double ONE_KB = 1024;
    public static final double ONE_MB = ONE_KB * 1024;
    public static final double ONE_GB = ONE_MB * 1024;

    /**
     * get sessions from Lync with filter of time based, Media based and session state based.
     *
     * @param startTime valid time to filter sessions
     * @param endTime valid time to filter sessions
     *
     * @param videoActive video filter on/off
     * @param asfActive appsharing filter on/off
     * @param voiceActive voice filter on/off
     *
     * @param activeActive valid criteria to filter sessions
     * @param inactiveActive valid criteria to filter sessions
     * @param srcConnType valid criteria to filter sessions
     * @param dstConnType valid criteria to filter sessions
     * @param dstVpn valid criteria to filter sessions
     * @param srcVpn valid criteria to filter sessions
     * @param subnetListName Subnet list name filter
     *
     * @return A JSON object containing list of sessions matching the filter criteria.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
  public Response getSessions(@DefaultValue( "1" ) @QueryParam( "activeSession" ) int activeActive,
                              @DefaultValue( "1" ) @QueryParam( "appSharing" ) int asfActive,
                              @DefaultValue( "0" ) @QueryParam( "endTime" ) Long endTime,
                              @DefaultValue( "1" ) @QueryParam( "inactiveSession" ) int inactiveActive,
                              @DefaultValue( "0" ) @QueryParam( "startTime" ) Long startTime,
                              @DefaultValue( "1" ) @QueryParam( "video" ) int videoActive,
                              @DefaultValue( "1" ) @QueryParam( "voice" ) int voiceActive,
                              @QueryParam("subnetlistname") String subnetListName,
                              @DefaultValue( "0" ) @QueryParam( "srcVpn") int srcVpn,
                              @DefaultValue( "0" ) @QueryParam( "dstVpn") int dstVpn,
                              @DefaultValue( "0" ) @QueryParam( "srcConnType") int srcConnType,
                              @DefaultValue( "0" ) @QueryParam( "dstConnType") int dstConnType) {
        LOGGER.info("REST API: Inside /Sessions getSessions Method");
        LyncSessionService lyncService = get(LyncSessionService.class);
        LocationBWQosService locQosService = get(LocationBWQosService.class);
        // This class's own parseSessionsParams below is used here, not the shared utility that the
        // QoE resource calls.
        SessionCriteriaDTO criteria = parseSessionsParams(activeActive, asfActive, endTime, inactiveActive, startTime, videoActive, voiceActive);
        // Caps the result at 1000 sessions; subnet filtering happens afterwards, so it can only
        // shrink that page.
        criteria.setLimit(1000);
        SubnetListDTO subnetListToFilter = null;
        // A name that matches no subnet list leaves subnetListToFilter null, and the list is then
        // returned unfiltered.
        if(subnetListName != null) {
            subnetListToFilter = locQosService.getSubnetListByName(subnetListName);
        }
        List<SessionTableDTO> sessions = lyncService.getSessionTable(criteria);

        //if a subnet list was found, keep only sessions with an endpoint in it
        if(null != subnetListToFilter) {
            // Iterating over an immutable copy lets sessions.remove run without a
            // ConcurrentModificationException on the list being looped over.
            for (SessionTableDTO session : ImmutableSet.copyOf(sessions)) {
                IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
                IpAddress toIp = IpAddress.valueOf(session.getToIP());
                // A session is kept if either its caller or its callee address falls in the subnet
                // list; it is dropped only when both fall outside.
                if (!subnetListToFilter.contains(fromIp) && !subnetListToFilter.contains(toIp)) {
                    sessions.remove(session);
                }
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();

        for (int i = 0; i < sessions.size(); i++) {
            ObjectNode node = mapper.createObjectNode();
            SessionTableDTO session = sessions.get(i);
            node.put(ID, session.getId());
            node.put(CALLER_IP_PORT_KEY, session.getFromIP()+"/"+session.getFromPort());
            node.put(CALLER_CONTACT_KEY, session.getFromURI());
            node.put(CALLEE_IP_PORT_KEY, session.getToIP()+"/"+session.getToPort());
            node.put(CALLEE_CONTACT_KEY, session.getToURI());
            node.put(MEDIA_TYPE_KEY, session.getType());

            SessionDSCPStatus calleeDscpStatus = session.getCalleeDscpStatus();
            SessionDSCPStatus callerDscpStatus = session.getCallerDscpStatus();
            // The session reports the higher of the two endpoint DSCP status values; on a tie the
            // caller's status is used.
            SessionDSCPStatus sessionDscpStatus = callerDscpStatus.getValue() >= calleeDscpStatus.getValue() ? callerDscpStatus : calleeDscpStatus;

            node.put(DSCP_SETTING_KEY, sessionDscpStatus.getValue());
            node.put(START_TIME_KEY, session.getStartTime());
            node.put(END_TIME_KEY, session.getEndTime());
            // Connection type and VPN state are packed into one number as connection * 10 + vpn,
            // e.g. connection 2 with VPN 1 gives 21; it decodes as two digits only while the VPN
            // value stays below 10.
            node.put(CALLER_CONN_VPN_STATUS, session.getFromConnection().getValue() * 10 + session.getFromVPN().getValue());
            node.put(CALLEE_CONN_VPN_STATUS, session.getToConnection().getValue() * 10 + session.getToVPN().getValue());
            nodes.add(node);
        }
        root.put("sessions", nodes);
        return ok(root.toString()).build();
    }

    /**
     * get Sessions Details from a given session Id
     *
     * @param sessionId id of the session
     * @return A JSON object containing detail of given sessionId
     */
    @GET
    @Path("sessionDetail")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSessionDetail(@QueryParam( "sessionId" ) String sessionId) {
        LOGGER.info("REST API: Inside /Sessions getSessionDetail Method");
        LyncSessionService lyncService = get(LyncSessionService.class);
        CACService cacSvc = get(CACService.class);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();

        try {
            // RuntimeExceptions from here on are rethrown to the framework, while checked
            // exceptions are only logged; in that case the response carries no sessiondetail key
            // but still lists the flows.
            SessionTableDTO session = lyncService.findSessionById(sessionId);

            ObjectNode node = mapper.createObjectNode();
            // Only the part before the first underscore is reported as the id, e.g. "abc_1"
            // becomes "abc".
            node.put(ID, session.getId().split("_")[0]);
            node.put(PROTOCOL, session.getProtocol());
            node.put(JITTER, session.getJitter());
            node.put(PACKET_UTIL, session.getPacketUtilization());
            node.put(QOE_STATUS, session.getQoe().getValue());
            node.put(CALLER_DEVICE, formattedCallerDevice(session));
            node.put(CALLEE_DEVICE, formattedCalleeDevice(session));

            String bw = null;
            // Bandwidth is only queried for active calls; any other status, compared ignoring
            // case, reports "Not Applicable".
            if(!session.getCallStatus().equalsIgnoreCase(SESSION_ACTIVE)) {
                //Not Applicable case
                bw = "Not Applicable";
            }
            else {
                bw = (cacSvc.getConsumedBandwidthForSession(sessionId)) + " MBits/Sec";
            }
            node.put(APPLIED_BW_LIMIT,bw);
            // An end time of 0 marks a session still running, so its duration is measured up to
            // now.
            node.put(SESSION_DURATION, getDuration(session.getStartTime(), session.getEndTime()));


            ObjectNode mos = mapper.createObjectNode();

            // Each MOS score is written only when present, so absent scores are missing keys
            // rather than JSON nulls.
            if(session.getConversationalMOS() != null) {
                mos.put(CONV_MOS_KEY, session.getConversationalMOS());
            }

            if(session.getRecvListenMOS() != null) {
                mos.put(RECV_MOS_KEY, session.getRecvListenMOS());
            }

            if(session.getSendListenMOS() != null) {
                mos.put(SEND_MOS_KEY, session.getSendListenMOS());
            }

            if(session.getRecvListenMOSMin() != null) {
                mos.put(RECV_MOS_MIN_KEY, session.getRecvListenMOSMin());
            }

            if(session.getSendListenMOSMin() != null) {
                mos.put(SEND_MOS_MIN_KEY, session.getSendListenMOSMin());
            }

            if(session.getOverallMinMOS() != null) {
                mos.put(OVERALL_MIN_MOS__KEY, session.getOverallMinMOS());
            }

            if(session.getOverallAvgMOS() != null) {
                mos.put(OVERALL_AVG_MOS_KEY, session.getOverallAvgMOS());
            }

            node.put(OPTION_MOS_KEY, mos);
            root.put("sessiondetail", node);
        } catch (RuntimeException ex) {
            throw ex;
        }  catch (Exception ex) {
            LOGGER.warn(ex.getMessage());
        }

        VegaNetworkService networkService = get(VegaNetworkService.class);

        try {

            // Flows are fetched even when the session lookup failed; an exception here is logged,
            // and the flows already added stay in the response.
            List<FlowDTO> flows = networkService.getSessionFlows(sessionId);

            for (FlowDTO flow : flows) {

                ObjectNode node = mapper.createObjectNode();
                // The flow's hashCode serves as its row id; it is not a stored identifier.
                node.put(ID, flow.hashCode());
                // Direction is 1 for a reverse flow and 0 otherwise.
                node.put(DIRECTION_KEY, flow.isReverse()?1:0);
                // Switch and port keys are left out entirely when the DPID is the literal
                // "UNKNOWN".
                if (!flow.getSourceDpid().equals("UNKNOWN"))
                    node.put(SRC_DPIDPORT_KEY, flow.getSourceDpid() + "/" + flow.getSourcePhysicalPort());
                if (!flow.getDestinationDpid().equals("UNKNOWN"))
                    node.put(DST_DPIDPORT_KEY, flow.getDestinationDpid() + "/" + flow.getDestinationPhysicalPort());
                node.put(TCPUDP_PORT_KEY, flow.getSourcePort());
                node.put(DESIRED_DSCP_KEY, flow.getDesiredDscp());
                node.put(CONFIGURED_DSCP_KEY, flow.getConfiguredDscp());
                node.put(CONFIGURED_VLAN_PCP_KEY, flow.getConfiguredVlanPcp());
                node.put(DESIRED_VLAN_PCP_KEY, flow.getDesiredVlanPcp());
                node.put(BE_FAILED_REASON_KEY, flow.getResultMessage());
                node.put(SENT_TIME_KEY, flow.getTimestamp());
                nodes.add(node);

            }

        } catch (Exception ex) {

            LOGGER.warn(ex.getMessage());

        }
        // flowentries is always present, and is an empty array when no flows were found or the
        // lookup failed at once.
        root.put("flowentries", nodes);

        return ok(root.toString()).build();

    }

    /**
     * Turns the query flags into criteria; a flag turns its filter on only when it is exactly 1.
     */
    public  SessionCriteriaDTO parseSessionsParams(int activeActive, int asfActive, Long endTime, int inactiveActive, Long startTime, int videoActive, int voiceActive) {
        List<String> mediaTypes = new ArrayList<String>();
        SessionCriteriaDTO criteria = new SessionCriteriaDTO();
        // A start of 0 or less means no lower bound, stored as 0.
        if (startTime > 0) {
            criteria.setBeginAt(startTime);
        } else {
            criteria.setBeginAt(0L);
        }

        // An end of 0 or less is replaced by the current time, so the default range runs from the
        // epoch to now.
        if (endTime > 0) {
            criteria.setEndAt(endTime);
        } else {
            criteria.setEndAt(System.currentTimeMillis());
        }

        if (asfActive == 1) {
            mediaTypes.add(MEDIA_TYPE_APPSHARING);
        }
        if (videoActive == 1) {
            mediaTypes.add(MEDIA_TYPE_VIDEO);
        }

        if (voiceActive == 1) {
            mediaTypes.add(MEDIA_TYPE_AUDIO);
        }

        // Media types are set only when at least one flag is on; with all three off, the criteria
        // keep whatever media setting they were created with.
        if (mediaTypes.size() > 0) {
            criteria.setMediaTypes(mediaTypes);
        }

        // State is restricted only when exactly one of active and inactive is selected; both on or
        // both off leave the state unset, so sessions in either state match.
        if (activeActive == 1 && inactiveActive == 0) {
            criteria.setState(SESSION_ACTIVE);
        } else if (activeActive == 0 && inactiveActive == 1) {
            criteria.setState(SESSION_INACTIVE);
        }
        return criteria;
    }

    private long getDuration(long starttime, long endtime) {
        // An end time of 0 marks a running session, whose duration runs from its start up to the
        // current time.
        if (endtime == 0) {
            return (new Date()).getTime() - starttime;
        }
        // Plain millisecond difference; the Date wrappers return the same values passed in.
        return (new Date(endtime)).getTime() - (new Date(starttime)).getTime();
    }

    /**
     * Replaces any parenthesised suffix of the device name with the driver, e.g. device "Phone X
     * (v1)" with driver "drv" becomes "Phone X (drv)". An empty device part, such as a name
     * starting with "(", yields "" even when a driver is known.
     */
    private String formattedCallerDevice(SessionTableDTO session) {
        String callerDevice = "";
        int index = session.getCallerDevice().indexOf('(');
        if(index != -1) {
            callerDevice = session.getCallerDevice().substring(0, index);
        }
        else {
            callerDevice = session.getCallerDevice();
        }
        // The space kept before the removed parenthesis separates the name from the driver; an
        // empty driver leaves just the trimmed name.
        return callerDevice.isEmpty() ? callerDevice : callerDevice +
                (session.getCallerDriver().isEmpty() ? "" : "(" + session.getCallerDriver() + ")");
    }
    /**
     * Same formatting as formattedCallerDevice, applied to the callee's device and driver.
     */
    private String formattedCalleeDevice(SessionTableDTO session) {
        String calleeDevice = "";
        int index = session.getCalleeDevice().indexOf('(');
        if(index != -1) {
            calleeDevice = session.getCalleeDevice().substring(0, index);
        }
        else {
            calleeDevice = session.getCalleeDevice();
        }
        return calleeDevice.isEmpty() ? calleeDevice : calleeDevice +
               (session.getCalleeDriver().isEmpty() ? "" : "(" + session.getCalleeDriver() + ")");
    }



}
