/*
 * Serves a GET endpoint that builds a JSON snapshot of the configured locations, with each
 * location's DSCP markings, call admission control (CAC) mode and usage, QoE status, subnets, and
 * the active call endpoints whose IP falls inside each subnet. The active sessions and the
 * location list are each fetched once. For each location the CAC and QoE services are then
 * queried, and for each of its subnets every session is scanned, adding one detail entry per
 * matching endpoint. formatDSCP turns numeric code points into labelled strings. Checked
 * exceptions become a JSON error body with status 500.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;

import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for Location Overview.
 *
 */
@Path("locationOverview")
public class LocationOverviewResource extends ControllerResource {

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LocationOverviewResource.class);

    /** Location key ID */
    private static final String ID = "id";
    /** Locations key */
    private static final String LOCATIONS = "locations";
    /**
     * Location name key.
     */
    private static final String LOCATION_NAME = "locationName";
    /**
     * Location number of subnets key.
     */
    private static final String LOCATION_NO_OF_SUBNETS = "numSubnetsInLocation";
    /**
     * Location active users key.
     */
    private static final String LOCATION_ACTIVE_USERS = "activeUsersInLocation";
    /**
     * Location DSCP key.
     */
    private static final String LOCATION_DSCP = "locationDSCP";
    /**
     * Location QoE key.
     */
    private static final String LOCATION_QOE = "locationQoe";
    /**
     * Location subnets key.
     */
    private static final String LOCATION_SUBNETS = "subnets";
    /**
     * Location CAC mode key
     */
    private static final String LOCATION_CAC_MODE = "cacMode";
    /**
     * Location CAC configured key
     */
    private static final String LOCATION_CAC_CONF = "cacConf";
    /**
     * Location CAC actual key
     */
    private static final String LOCATION_CAC_ACTUAL = "cacActual";
    /** Subnet key */
    private static final String SUBNET = "subnet";
    /**
     * Subnet Details key.
     */
    private static final String SUBNET_DETAILS = "subnetDetails";
    /** Active User Name key */
    private static final String ACTIVE_USER = "activeUser";
    /**
     * IP Address key.
     */
    private static final String IP_ADDRESS = "ipAddress";
    /**
     * User Group key.
     */
    private static final String USER_GROUP = "userGroup";
    /**
     * Device key.
     */
    private static final String DEVICE = "device";
    /**
     * Written into the device field of each subnet detail entry; no device lookup is made here.
     */
    private static final String DEVICE_DEFAULT = " - ";
    /**
     * Media Type key.
     */
    private static final String MEDIA_TYPE = "mediaType";

    /**
     * Call Duration key.
     */
    private static final String CALL_DURATION = "callDuration";

    /** Constants for Media types. */
    public static final String MEDIA_TYPE_APPSHARING = "applicationsharing";
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";

    /**
     * Call status passed to getSessionsByCallStatus to select the sessions reported as active
     * users.
     */
    public static final String SESSION_ACTIVE = "active";

    /**
     * Gets the overview of all locations.
     *
     * @return Location overview.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocationOverview() {
        // One timestamp, in epoch milliseconds, is taken before any lookup so that every call
        // duration in the response is measured against the same instant.
        long timeNow = new Date().getTime();
        // locationId runs across the whole response, giving "locationId0", "locationId1" and so
        // on. subnetId is reset for each location, so detail ids are unique only within one
        // location.
        int locationId = 0;
        int subnetId;
        // Get the service to retrieve the location info
        LocationBWQosService locationService = get(LocationBWQosService.class);
        LyncSessionService sessionService = get(LyncSessionService.class);
        UserGroupService userGroupService = get(UserGroupService.class);
        LyncQoeAlarmService qoeService = get(LyncQoeAlarmService.class);
        CACBandwidthService cacBandwidthService = get(CACBandwidthService.class);

        try {
            // Retrieve the list of all active sessions
            List<Session> sessions = sessionService.getSessionsByCallStatus(SESSION_ACTIVE);
            // Retrieve the list of all locations
            List<SubnetListDTO> locations = locationService.getAllSubnetList();
            // Create the response
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = mapper.createObjectNode();

            ArrayNode locationNodes = mapper.createArrayNode();

            // Iterate through the list of all locations
            for (SubnetListDTO location : locations) {

                ObjectNode locationNode = mapper.createObjectNode();

                // Post-increment means the first location gets "locationId0" and the counter moves
                // on for the next one.
                locationNode.put(ID, "locationId" + locationId++);
                locationNode.put(LOCATION_NAME, location.getName());
                // Order is audio/video/application sharing; for example, values 46, 34 and 18 give
                // "46 (EF)/34 (AF41)/18 (AF21)".
                String dscpFormatted = formatDSCP(location.getDscpValue(SessionMediaType.AUDIO)) + "/"
                    + formatDSCP(location.getDscpValue(SessionMediaType.VIDEO)) + "/"
                    + formatDSCP(location.getDscpValue(SessionMediaType.APPLICATION_SHARING));
                locationNode.put(LOCATION_DSCP, dscpFormatted);

                List<Subnet> subnets = location.getSubnets();
                locationNode.put(LOCATION_NO_OF_SUBNETS, subnets.size());
                // Empty defaults mean a location with no CAC mode still gets all three CAC keys,
                // each set to "".
                String cacMode = "";
                String cacConf = "";
                String cacActual = "";
                
                BandwidthTemplateDTO.CACMode mode = cacBandwidthService.getCACModeForLocation(
	    			location.getName());
	    		
	    		// A null mode skips both branches and leaves the three CAC strings empty.
	    		if (null != mode) {
	    			cacMode = mode.toString();
	    		
	    			// In COUNT mode the allocated and utilized figures are formatted with "%.0f",
	    			// so no decimals appear: allocations 10.0, 5.0 and 2.0 give "10/5/2".
	    			if (mode == BandwidthTemplateDTO.CACMode.COUNT) {
            			double audioConf = cacBandwidthService.getAllocatedCountForLocation(
                        		location.getName(), SessionMediaType.AUDIO);
            			double videoConf = cacBandwidthService.getAllocatedCountForLocation(
                        		location.getName(), SessionMediaType.VIDEO);
            			double appShareConf = cacBandwidthService.getAllocatedCountForLocation(
                        		location.getName(), SessionMediaType.APPLICATION_SHARING);
            			double audioActual = cacBandwidthService.getUtilizedCountForLocation(
                        		location.getName(), SessionMediaType.AUDIO);
            			double videoActual = cacBandwidthService.getUtilizedCountForLocation(
                        		location.getName(), SessionMediaType.VIDEO);
            			double appShareActual = cacBandwidthService.getUtilizedCountForLocation(
                        		location.getName(), SessionMediaType.APPLICATION_SHARING);                    
            			cacConf += String.format("%.0f", audioConf) + "/" +
                        	String.format("%.0f", videoConf) + "/" +
                        	String.format("%.0f", appShareConf);
            			cacActual += String.format("%.0f", audioActual) + "/" +
                        	String.format("%.0f", videoActual) + "/" + 
                        	String.format("%.0f", appShareActual);
	    	    	}
            		else {
            			// In any other mode the values are joined with Java's default double text,
            			// so 10 shows as "10.0" and 2.5 as "2.5".
            			double audioConf = cacBandwidthService.getAllocatedBandwidthForLocation(
                    			location.getName(), SessionMediaType.AUDIO);
            			double videoConf = cacBandwidthService.getAllocatedBandwidthForLocation(
                        		location.getName(), SessionMediaType.VIDEO);
            			double appShareConf = cacBandwidthService.getAllocatedBandwidthForLocation(
                        		location.getName(), SessionMediaType.APPLICATION_SHARING);
            			double audioActual = cacBandwidthService.getUtilizedBandwidthForLocation(
                        		location.getName(), SessionMediaType.AUDIO);
            			double videoActual = cacBandwidthService.getUtilizedBandwidthForLocation(
                        		location.getName(), SessionMediaType.VIDEO);
            			double appShareActual = cacBandwidthService.getUtilizedBandwidthForLocation(
                        		location.getName(), SessionMediaType.APPLICATION_SHARING);

            			double wanBW = cacBandwidthService.getWanBandwidthForLocation(location.getName());
            			// Appends the WAN bandwidth with a trailing space; a WAN value of 100
            			// gives the mode name followed by "(100.0MB) ".
            			cacMode += "(" + wanBW + "MB) ";
            			cacConf += audioConf + "/" +
                            videoConf + "/" +
                            appShareConf;
            			cacActual += audioActual + "/" +
                            videoActual + "/" +
                            appShareActual;
            		}
	    		}
                locationNode.put(LOCATION_CAC_MODE, cacMode);
                locationNode.put(LOCATION_CAC_CONF, cacConf);
                locationNode.put(LOCATION_CAC_ACTUAL, cacActual);
                
                QoeAlarmFlag qoe = qoeService.getQoeStatus(location.getName());
                // The flag is sent as its enum ordinal, with 0 when there is no status. Reordering
                // the QoeAlarmFlag constants changes what clients receive, and a missing status
                // looks the same as the first constant.
                locationNode.put(LOCATION_QOE, qoe != null ? qoe.ordinal() : 0);
                ArrayNode subnetNodes = mapper.createArrayNode();
                subnetId = 0;
                // Counts endpoints, not distinct users: a session with both ends in this location
                // adds 2, and a user in two sessions is counted twice.
                int activeUsersInLocation = 0;
                // Iterate through the list of subnets in the location
                for (Subnet subnet : subnets) {
                    ObjectNode subnetNode = mapper.createObjectNode();
                    subnetNode.put(SUBNET, subnet.toString());
                    ArrayNode subnetDetailsNodes = mapper.createArrayNode();

                    // Iterate through the list of all sessions to find all
                    // active users
                    // from the location
                    for (Session session : ImmutableSet.copyOf(sessions)) {
                        IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
                        IpAddress toIp = IpAddress.valueOf(session.getToIP());

                        // The caller and callee ends are tested independently, so a call inside
                        // one subnet produces two detail entries for it.
                        if (subnet.contains(fromIp)) {
                            ObjectNode subnetDetailsNode = mapper.createObjectNode();

                            // Takes the text before the first '@', so "user@domain" gives "user";
                            // a URI without '@' is used whole.
                            String fromUser = session.getFromURI().split("@")[0];
                            // Get the user group a user belongs to
                            UserGroupDTO callerGrp = userGroupService.getUserGroupWithHighestPriority(fromUser);
                            subnetDetailsNode.put(ID, "subnetId" + subnetId);
                            subnetDetailsNode.put(ACTIVE_USER, fromUser);
                            subnetDetailsNode.put(IP_ADDRESS, session.getFromIP());
                            // A user with no matching group gets a single space rather than an
                            // empty string.
                            subnetDetailsNode.put(USER_GROUP, (callerGrp != null) ? callerGrp.getName() : " ");
                            subnetDetailsNode.put(DEVICE, DEVICE_DEFAULT);
                            subnetDetailsNode.put(MEDIA_TYPE, session.getType());
                            // Elapsed time is now minus the session's call start; a start 90000
                            // below timeNow gives 90000.
                            subnetDetailsNode.put(CALL_DURATION, (timeNow - session.getCallStart()));
                            subnetDetailsNodes.add(subnetDetailsNode);
                            subnetId++;
                            activeUsersInLocation++;
                        }

                        // Same entry layout as the caller branch, built from the callee's URI and
                        // IP.
                        if (subnet.contains(toIp)) {
                            ObjectNode subnetDetailsNode = mapper.createObjectNode();

                            String toUser = session.getToURI().split("@")[0];
                            // Get the user group a user belongs to
                            UserGroupDTO calleeGrp = userGroupService.getUserGroupWithHighestPriority(toUser);
                            subnetDetailsNode.put(ID, "subnetId" + subnetId);
                            subnetDetailsNode.put(ACTIVE_USER, toUser);
                            subnetDetailsNode.put(IP_ADDRESS, session.getToIP());
                            subnetDetailsNode.put(USER_GROUP, (calleeGrp != null) ? calleeGrp.getName() : " ");
                            subnetDetailsNode.put(DEVICE, DEVICE_DEFAULT);
                            subnetDetailsNode.put(MEDIA_TYPE, session.getType());
                            subnetDetailsNode.put(CALL_DURATION, timeNow - session.getCallStart());
                            subnetDetailsNodes.add(subnetDetailsNode);
                            subnetId++;
                            activeUsersInLocation++;
                        }
                    }
                    subnetNode.put(SUBNET_DETAILS, subnetDetailsNodes);
                    subnetNodes.add(subnetNode);
                }
                // Sum over all subnets of the location; an IP inside two of its subnets is counted
                // once for each.
                locationNode.put(LOCATION_ACTIVE_USERS, activeUsersInLocation);
                locationNode.put(LOCATION_SUBNETS, subnetNodes);
                locationNodes.add(locationNode);
            }
            root.put(LOCATIONS, locationNodes);
            return ok(root.toString()).build();
        } catch (RuntimeException re) {
            // Runtime exceptions are rethrown to the framework unchanged, so only checked
            // exceptions reach the 500 response below.
            throw re;
        } catch (Exception e) {
            // The exception's toString text is placed directly into the error field.
            return ok("{ \"error\":\"" + e.toString() + "\"}").status(500).build();
        }
    }

    /**
     * Formats the DSCP values to the corresponding DiffServ names.
     *
     * @return formated string DSCP.
     */
    String formatDSCP(int dscp) {
        // Maps DiffServ code points to their class names. -1 gives "-1NA" (no space or
        // parentheses), and any unlisted value such as 22 gives just "22".
        switch (dscp) {
        case -1:
            return "" + dscp + "NA";
        case 0:
            return "" + dscp + " (Default)";
        case 8:
            return "" + dscp + " (CS1)";
        case 10:
            return "" + dscp + " (AF11)";
        case 12:
            return "" + dscp + " (AF12)";
        case 14:
            return "" + dscp + " (AF13)";
        case 16:
            return "" + dscp + " (CS2)";
        case 18:
            return "" + dscp + " (AF21)";
        case 20:
            return "" + dscp + " (AF22)";
        case 24:
            return "" + dscp + " (CS3)";
        case 26:
            return "" + dscp + " (AF31)";
        case 28:
            return "" + dscp + " (AF32)";
        case 30:
            return "" + dscp + " (AF33)";
        case 32:
            return "" + dscp + " (CS4)";
        case 34:
            return "" + dscp + " (AF41)";
        case 36:
            return "" + dscp + " (AF42)";
        case 38:
            return "" + dscp + " (AF43)";
        case 40:
            return "" + dscp + " (CS5)";
        case 46:
            return "" + dscp + " (EF)";
        case 48:
            return "" + dscp + " (CS6)";
        case 56:
            return "" + dscp + " (CS7)";
        default:
            return "" + dscp;

        }
    }

}
