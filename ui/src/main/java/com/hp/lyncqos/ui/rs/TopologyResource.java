/*
 * Exposes two GET endpoints under "topo" that turn call session data into JSON for a topology
 * view. Both start from a SessionCriteriaDTO built by LyncQosResourceUtils from the media and
 * activity flags. Each then sets the criteria's begin time relative to now and caps the query at
 * QUERY_LIMIT before asking LyncTopologyService. "sessiontopo" lists sessions between two
 * endpoints over the last 24 hours, narrowed by QoE level and optionally by a named subnet list,
 * and renders at most 500 of them. "qoetopo" returns, per switch id, the good, bad and acceptable
 * counts over a window of the given number of minutes.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.model.dto.QoEStatsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.ui.rs.utils.LyncQosResourceUtils;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("topo")
public class TopologyResource extends ControllerResource {

	private final static Logger LOGGER = LoggerFactory.getLogger(TopologyResource.class);

	private final static String ID = "id";
	private final static String CALLER_IP_PORT_KEY = "callerIpKey";
	private final static String CALLEE_IP_PORT_KEY = "calleeIpKey";
	private final static String CALLER_CONTACT_KEY = "callerContactKey";
	private final static String CALLEE_CONTACT_KEY = "calleeContactKey";
	private final static String MEDIA_TYPE_KEY = "mediaKey";
	private final static String DSCP_SETTING_KEY = "dscpSettingKey";
	private final static String QOE_KEY = "qoeKey";
	private final static String START_TIME_KEY = "startTimeKey";
	private final static String END_TIME_KEY = "endTimeKey";
	/**
	 * Row limit given to the service for each query; the session endpoint then renders only the
	 * first 500 of the rows it receives.
	 */
	private final static int QUERY_LIMIT = 10000;
	private final static int DEFAULT_INTERVAL_IN_MINUTES = 24*60;
	
	/**
	 * Returns the sessions of the last 24 hours between the given end points,
	 * filtered by the query parameters.
	 * 
	 * @param srcHostIp
	 *            IP address of the source.
	 * @param srcMask
	 *            The network subnet mask of the source
	 * @param srcDpId
	 *            The exit switch, through which the source is connected to
	 *            controller.
	 * @param dstHostIp
	 *            IP address of the destination.
	 * @param dstMask
	 * 			The network subnet mask of the destination
	 * @param dstDpId
	 *            The exit switch, through which the destination is connected to
	 *            controller.
	 * @param subnetListName
	 *            Name of the subnet list used to filter the sessions.
	 * @return JSON with at most 500 sessions.
	 */
	@GET
	@Path("sessiontopo")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSessionBySwitch(@QueryParam("ship") String srcHostIp, @QueryParam("smask") String srcMask,
			@QueryParam("sdpId") String srcDpId, @QueryParam("dhip") String dstHostIp,
			@QueryParam("dmask") String dstMask, @QueryParam("ddpId") String dstDpId,
			@DefaultValue("1") @QueryParam("activeSession") int activeSession,
			@DefaultValue("1") @QueryParam("appSharing") int appSharing,
			@DefaultValue("0") @QueryParam("endTime") Long endTime,
			@DefaultValue("1") @QueryParam("inactiveSession") int inactiveSession,
			@DefaultValue("0") @QueryParam("startTime") Long startTime,
			@DefaultValue("1") @QueryParam("video") int video,
			@DefaultValue("1") @QueryParam("voice") int voice, @DefaultValue("true") @QueryParam("good") boolean good,
			@DefaultValue("true") @QueryParam("ok") boolean ok, @DefaultValue("true") @QueryParam("bad") boolean bad, 
			@QueryParam("subnetlistname") String subnetListName,
			@DefaultValue("0") @QueryParam("srcVpn") int srcVpn, 
			@DefaultValue("0") @QueryParam("dstVpn") int dstVpn,
			@DefaultValue("0") @QueryParam("srcConnType") int srcConnType,
			@DefaultValue("0") @QueryParam("dstConnType") int dstConnType) {
		LOGGER.info("REST API: Get Session by switch");
		LyncTopologyService topoService = get(LyncTopologyService.class);
		LocationBWQosService lyncQoS = get(LocationBWQosService.class);

		SessionCriteriaDTO criteria = LyncQosResourceUtils.parseSessionsParams(activeSession, appSharing, endTime, inactiveSession, startTime, video, voice);
		
		// QoE levels the service should keep. Each true flag adds its levels, and "good" also
		// brings in UNKNOWN, so good=true, ok=false, bad=true asks for GOOD, UNKNOWN and BAD.
		List<SessionQoe> qoes = new ArrayList<SessionQoe>();
		if (good) {
			qoes.add(SessionQoe.GOOD);
			qoes.add(SessionQoe.UNKNOWN); //unknown considered as good
		}
			
		if (ok) {
			qoes.add(SessionQoe.ACCEPTABLE);
		}
			
		if (bad) {
			qoes.add(SessionQoe.BAD);
		}
		criteria.setQoeStatus(qoes);
		
		// Fixed 24-hour window: 1440 * 60 * 1000 = 86,400,000 ms before now, which fits in an int.
		// Unlike qoetopo, no minutes parameter changes this window.
		long startTimeStamp = new Date().getTime() - (1440 * 60 * 1000); //fixed fetch 24 hours record
		criteria.setBeginAt(startTimeStamp);
		criteria.setLimit(QUERY_LIMIT);

		List<SessionTableDTO> sessions = topoService.getSessionsByEndPoints(srcHostIp, srcMask, srcDpId, dstHostIp,
				dstMask, dstDpId, criteria);
		// When no subnet list is found under the given name the result is null and every session
		// is kept.
		SubnetListDTO subnetListToFilter = lyncQoS.getSubnetListByName(subnetListName);
		if (null != subnetListToFilter) {
			// Iterates over an immutable copy so that removing from the sessions list inside the
			// loop does not disturb the iteration.
			for (SessionTableDTO session : ImmutableSet.copyOf(sessions)) {
				IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
				IpAddress toIp = IpAddress.valueOf(session.getToIP());
				// A session is dropped only when neither its caller IP nor its callee IP is in the
				// subnet list. One matching endpoint keeps it, so a call from inside the list to
				// an outside address stays.
				if (!subnetListToFilter.contains(fromIp) && !subnetListToFilter.contains(toIp)) {
					sessions.remove(session);
				}
			}

		}

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ArrayNode array = mapper.createArrayNode();
		
		//Only the first 500 (limit) sessions are returned
		int i = 0;
		int limit = 500; 

		for (SessionTableDTO session : sessions) {
			i++;
			if(i > limit) break;
			ObjectNode sessionNode = mapper.createObjectNode();
			
			sessionNode.put(ID, session.getId());
			sessionNode.put(CALLER_IP_PORT_KEY, session.getFromIP() + "/"
					+ session.getFromPort());
			sessionNode.put(CALLER_CONTACT_KEY, session.getFromURI());
			sessionNode.put(CALLEE_IP_PORT_KEY,
					session.getToIP() + "/" + session.getToPort());
			sessionNode.put(CALLEE_CONTACT_KEY, session.getToURI());
			sessionNode.put(MEDIA_TYPE_KEY, session.getType());
			SessionDSCPStatus calleeDscpStatus = session.getCalleeDscpStatus();
			SessionDSCPStatus callerDscpStatus = session.getCallerDscpStatus();
			// The session shows the higher of the caller and callee DSCP values. A caller value of
			// 2 and a callee value of 5 gives 5, and on a tie the caller's status is taken.
			SessionDSCPStatus sessionDscpStatus = (callerDscpStatus.getValue() >= calleeDscpStatus.getValue()) ? callerDscpStatus
					: calleeDscpStatus;
			sessionNode.put(DSCP_SETTING_KEY, sessionDscpStatus.getValue());
			sessionNode.put(QOE_KEY, session.getQoe().toString());

			sessionNode.put(START_TIME_KEY, session.getStartTime());
			sessionNode.put(END_TIME_KEY, session.getEndTime());
			array.add(sessionNode);
		}
		root.put("sessions", array);
		return ok(root.toString()).build();
	}

	/**
	 * Get the Qoe By switch
	 * 
	 * @param minutes
	 *            Length of the time window in minutes, ending now.
	 * @param subnetListName
	 *            Name of the subnet list used to filter the sessions.
	 * @return JSON array with the QoE counts per switch
	 */

	@GET
	@Path("qoetopo")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQoEBySwitch(@DefaultValue("1440") @QueryParam("minutes") int minutes,
			@DefaultValue("1") @QueryParam("activeSession") int activeSession,
			@DefaultValue("1") @QueryParam("appSharing") int appSharing,
			@DefaultValue("0") @QueryParam("endTime") Long endTime,
			@DefaultValue("1") @QueryParam("inactiveSession") int inactiveSession,
			@DefaultValue("0") @QueryParam("startTime") Long startTime,
			@DefaultValue("1") @QueryParam("video") int video,
			@DefaultValue("1") @QueryParam("voice") int voice,
			@DefaultValue("0") @QueryParam("srcVpn") int srcVpn, 
			@DefaultValue("0") @QueryParam("dstVpn") int dstVpn,
			@DefaultValue("0") @QueryParam("srcConnType") int srcConnType,
			@QueryParam("subnetlistname") String subnetListName,
			@DefaultValue("0") @QueryParam("dstConnType") int dstConnType ){
		LOGGER.info("REST API: Get Qoe by switch");
	
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode root = mapper.createArrayNode();
		LyncTopologyService topoService = get(LyncTopologyService.class);
		SessionCriteriaDTO criteria = LyncQosResourceUtils.parseSessionsParams(activeSession, appSharing,
				endTime, inactiveSession, startTime, video, voice);
		// 60 * 1000L makes the product long, so large minute counts do not overflow int; the
		// default of 1440 minutes puts the start 86,400,000 ms before now. The same timestamp is
		// set on the criteria and also passed to the service below.
		long startTimeStamp = new Date().getTime() - (1 * 60 * 1000L * minutes);
		criteria.setBeginAt(startTimeStamp);
		criteria.setLimit(QUERY_LIMIT);
		Map<String,List<QoEStatsDTO>>  dpQoes = null;
		try {
			 // The window length, the value 1 and the subnet list name go straight to the service;
			 // unlike sessiontopo, this resource applies no subnet filter itself.
			 dpQoes = topoService.getQoEStatsForAllSwitches(criteria, minutes,
					1, startTimeStamp, subnetListName);
		}
		catch(Exception e){
			LOGGER.error("Error happens during qoe topology", e);
			// A service failure is answered with an error status.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		// One JSON object per switch id that maps to a non-null list, and only the first
		// QoEStatsDTO in each list is read. A switch mapped to a null list is left out of the
		// array.
		for(Map.Entry<String,List<QoEStatsDTO>> entry: dpQoes.entrySet()){
			String dpId = entry.getKey();
			List<QoEStatsDTO> qoes = entry.getValue();
			if(qoes != null){
				ObjectNode qoe = mapper.createObjectNode();
				qoe.put("good", qoes.get(0).getGood());
				qoe.put("bad", qoes.get(0).getBad());
				qoe.put("acceptable", qoes.get(0).getAcceptable());
				qoe.put("dpId", dpId);
				root.add(qoe);
			}
		}
		// The reply is a bare JSON array, not wrapped in an object the way sessiontopo wraps
		// "sessions".
		return ok(root.toString()).build();
	}

}
