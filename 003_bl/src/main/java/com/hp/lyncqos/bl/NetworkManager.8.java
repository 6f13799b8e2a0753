package com.hp.lyncqos.bl;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.Subnet;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import java.util.ArrayList;
import java.util.Iterator;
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

@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements
		VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {
	
	/**
	 * Volatile, because updateIdleTimeOut may be called from a different thread than the readers.
	 * The value is not validated.
	 */
	private volatile int IDLE_TIMEOUT = 60;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

	/**
	 * DYNAMIC references can be rebound by the component runtime while the service is running,
	 * hence the volatile fields.
	 */
	@Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile SessionQueryService sessionQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile FlowQueryService flowQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService haSvc;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile UserGroupService userGrpService;

	public enum MediaType {
		APPSHARING(0), VIDEO(1), AUDIO(2);
		int value;

		MediaType(int p) {
			this.value = p;
		}

		int getValue() {
			return value;
		}

		public String getStr() {
			switch (this) {
			case APPSHARING:
				return "applicationsharing";
			case VIDEO:
				return "video";
			case AUDIO:
				return "audio";
			}
			return null;
		}

		public static MediaType getValueOf(String value) {
			if (value.equalsIgnoreCase(APPSHARING.getStr()))
				return APPSHARING;
			else if (value.equalsIgnoreCase(VIDEO.getStr()))
				return VIDEO;
			else if (value.equalsIgnoreCase(AUDIO.getStr()))
				return AUDIO;

			// Unknown text gives null, and callers must check for it.
			return null;
		}
	}

	public enum Priority {
		DEFAULT(0),LOW(1), MEDIUM(2), HIGH(3);
		int value;

		private Priority(int p) {
			this.value = p;
		}

		int getValue() {
			return value;
		}

		public String getStr() {
			switch (this) {
			case HIGH:
				return "high";
			case MEDIUM:
				return "medium";
			case LOW:
				return "low";
			case DEFAULT:
				return "default";
			}
			return null;
		}

		public static Priority getValueOf(String value) {
			// LOW is compared with toString(), "LOW". Because the comparison ignores case, "low"
			// still matches.
			if (value.equalsIgnoreCase(LOW.toString()))
				return LOW;
			else if (value.equalsIgnoreCase(MEDIUM.getStr()))
				return MEDIUM;
			else if (value.equalsIgnoreCase(HIGH.getStr()))
				return HIGH;
			else if (value.equalsIgnoreCase(DEFAULT.getStr()))
				return DEFAULT;

			return null;
		}
	}

	

	/**
	 * The six %s are filled in order: priority, session id, caller IP, caller port, callee IP,
	 * callee port.
	 */
	private String SESSION_PREEMPTED_TEMPLATE = "Switch flow table full. Caller Priority:%s, Call Id: %s preempted, Caller IP/Port: %s / %s, Callee IP/Port: %s / %s";
	
	private Map<String, List<String>> logicMap;

	private Map<String, DscpDTO> previousDSCPValues;
	private Map<String, Pair<DataPathId, Match>> preemptMatchMap = null;
	private Map<String, DscpDTO> flowDscpCache = null;
	
	DistributedMap<String, DscpDTO> flowDscpDistCache = null;

	/**
	 * A cached entry matches only when source/destination IP and port are all non-null and equal.
	 * Every entry is scanned; there is no early exit.
	 */
	private boolean checkIfPreempted(Match match) {
		boolean status = false;
		FlowDTO flow = fromMatchToFlowDTO(match);
		for (String key : preemptMatchMap.keySet()) {
			Match cachedMatch = preemptMatchMap.get(key).getSecond();
			FlowDTO flowCached = fromMatchToFlowDTO(cachedMatch);
			if (flow.getSourceIp() != null && flow.getSourceIp().equals(flowCached.getSourceIp())
					&& flow.getDestinationIp() != null && flow.getDestinationIp().equals(flowCached.getDestinationIp())
					&& flow.getSourcePort() != null && flow.getSourcePort().equals(flowCached.getSourcePort())
					&& flow.getDestinationPort() != null
					&& flow.getDestinationPort().equals(flowCached.getDestinationPort())) {
				status = true;
			}
		}

		return status;
	}

	public List<Flow> getNewFlowsSinceTimestamp(long timestamp, int result) throws Exception {
		return flowQueryService.createFindFlowsQuery(null, timestamp, 0L, result);
	}

	public void updateIdleTimeOut(int time) {
		LOGGER.debug("Updating current idle time {} with {}", IDLE_TIMEOUT, time);
		this.IDLE_TIMEOUT = time;
	}

	public int getIdleTimeOut() {
		LOGGER.debug("current idle time {}", this.IDLE_TIMEOUT);
		return this.IDLE_TIMEOUT;
	}

	/**
	 * Equal sizes plus each element of sub1 being found in sub2 counts as equal, in any order.
	 */
	boolean checkEqualsTrue(List<Subnet> sub1, List<Subnet> sub2) {
		if (sub1.size() != sub2.size())
			return false;

		for (Subnet s1 : sub1) {
			if (!sub2.contains(s1))
				return false;
		}

		return true;
	}

	@Override
	public void deleteSessionFlowsByDpid(String sessionId, String dpId) {

		// Null ids are ignored silently.
		if (sessionId == null || dpId == null)
			return;

		List<Flow> sessionFlows = new ArrayList<Flow>();
		try {

			Session session = sessionQueryService.getSessionsbById(sessionId);
			if (session == null)
				return;
			sessionFlows.addAll(flowQueryService.getFlowsForSession(session.getSessionId()));
			if (sessionFlows.isEmpty())
				return;

			for (Flow flow : sessionFlows) {
				if (flow == null) {
					continue;
				}
				
				
				// Only flows whose source dpid is the given switch are dropped from the caches.
				// Database errors are logged and swallowed.
				if (dpId.equals(flow.getSourceDpid())) {
					removeMatchFromCache(flow);
					removeMatchFromPreemptMap(flow);
				}
			}

		} catch (ConnectionException e) {
			LOGGER.error("Got ConnectionException while querying.");
		} catch (Exception e) {
			LOGGER.error("Unable to remove session RTCP flows for session {} on data path: {}", sessionId, dpId);

		}

	}

	private Priority getSessionPriority(String username) {
		// An empty user name skips the group lookup and gives DEFAULT. So does a user with no
		// group.
		Priority userPriority = Priority.DEFAULT;
		if(username.isEmpty())
			return userPriority;
		UserGroupDTO ugDTO = userGrpService.getUserGroupWithHighestPriority(username);
		if(ugDTO != null)
			userPriority = Priority.getValueOf(ugDTO.getPriority());
		LOGGER.debug("Priority for username {} as from LDAP is {}",username,userPriority);
		return userPriority;
	}

	private boolean handleOFTableFull(OfmMutableFlowMod ofm, DataPathId dpi, String fromURI, String mediaType) {
		
		boolean handleStatus = false;

		LOGGER.debug("::::::::::::::::: Call Admission Control :: Handling Flow TABLE FULL OfmError :::::::::::::::::"
				+ "DatapathID :" + dpi.toString() + "fromURI :" + fromURI);

		if (fromURI != null) {
			MediaType mt = MediaType.getValueOf(mediaType);
			if (mt == null) {
				LOGGER.info("HandleOFTableFull: Media Type is INVALID. Exiting. ");
				return handleStatus;
			}

			// the part of fromURI before '@' is used as the user name
			String[] fromUser = fromURI.split("@");

			Priority sessionPriority = getSessionPriority(fromUser[0]);
			// getSessionPriority returns null when the group's priority text matches no Priority
			// value.
			if (sessionPriority == null) {
				LOGGER.info("HandleOFTableFull: Session Priority is INVALID. Exiting. ");
				return handleStatus;
			}

			LOGGER.debug("From URI:" + fromURI + " from user::: " + fromUser[0] + " Priority obtained :::"
					+ sessionPriority + "    MediaType :::::" + mediaType);
			
			// DEFAULT-priority callers never preempt other sessions.
			if(sessionPriority ==Priority.DEFAULT)
			{
				LOGGER.info("HandleOFTableFull: Session Priority is DEFAULT - No preemption done.");
				return handleStatus;
			}

			// sample key = high_video
			String key = sessionPriority.getStr() + "_" + mediaType;
			List<String> iterList = logicMap.get(key);

			handleStatus = handleSessionMedia(iterList, ofm, dpi);
			
			if (!handleStatus) {
				LOGGER.info("HandleOFTableFull: Failed to Preempt session(s)...");
			}

		} else {
			LOGGER.info("HandleOFTableFull: FromURI is null.");
		}
		LOGGER.info("HandleOFTableFull: Exiting..." + handleStatus);
		return handleStatus;
	}

	private boolean preemptSession(Session session, DataPathId dpi, boolean pickHalfOptimizedCalls) {
		boolean preemptStatus = false;
		boolean gotValidDpid = false;

		String sessionId = session.getSessionId();
		LOGGER.info("preemptSession: Checking this Session to preempt. Session details as follows::::: " + sessionId);
		try {
			SessionDSCPStatus calleeDscpStatus = session.getCalleeDscpStatus();
			SessionDSCPStatus callerDscpStatus = session.getCallerDscpStatus();

			if (callerDscpStatus == SessionDSCPStatus.NONE) {
				callerDscpStatus = SessionDSCPStatus.FAILED;
			}
			if (calleeDscpStatus == SessionDSCPStatus.NONE) {
				calleeDscpStatus = SessionDSCPStatus.FAILED;
			}

			// Get the status with the higher value of caller and callee
			SessionDSCPStatus sessionDscpStatus = callerDscpStatus.getValue() >= calleeDscpStatus.getValue()
					? callerDscpStatus : calleeDscpStatus;

			// Verify if this is in first run and skip the partially optimized
			// sessions
			if (pickHalfOptimizedCalls) {
				if (sessionDscpStatus == SessionDSCPStatus.OK || sessionDscpStatus == SessionDSCPStatus.WARNING) {
					LOGGER.info("preemptSession: Fully optimized session. Skipping the first run. "
							+ sessionDscpStatus.toString());
					return preemptStatus;
				}
			} else if (!pickHalfOptimizedCalls && sessionDscpStatus != SessionDSCPStatus.OK
					&& sessionDscpStatus != SessionDSCPStatus.WARNING) {

				// This is in second run and this is partially optimized
				// session.-- Return as this is handled in
				// first run.

				LOGGER.info("preemptSession: partially optimised session. skipping in the second run. "
						+ sessionDscpStatus.toString());
				return preemptStatus;
			}

			List<Flow> flowsToRemove = new ArrayList<Flow>();
			LOGGER.info("preemptSession: Iter Session call end value:" + session.getCallEnd());
			// A non-zero call end marks a finished session, which is never preempted.
			if (session.getCallEnd() != 0) {
				// ended sessions are not preempted
				LOGGER.info("preemptSession: Session is Terminated / Ended.");
				return preemptStatus;
			}

			LOGGER.info("preemptSession: Session is NOT terminated / ended.");
			// get flows
			List<Flow> flows = getAllFlows(sessionId);
			LOGGER.info("preemptSession: Session id :" + sessionId + "  & Number of flows for the session: "
					+ flows.size());
			if (flows.size() == 0) {
				LOGGER.warn("Flows not available for session, moving to the next session for preemption");
			}

			// check for valid dpids in flows- match DPID provided is one of the
			// caller / callee dpids

			Iterator<Flow> flowIt = flows.iterator();
			while (flowIt.hasNext()) {
				Flow fl = flowIt.next();
				if (((fl.getResult() == DscpRemarkingResult.SUCCESS)
						&& ((fl.getSourceDpid().equalsIgnoreCase(dpi.toString()))
								|| (fl.getDestinationDpid().equalsIgnoreCase(dpi.toString()))))) {

					gotValidDpid = true;
					LOGGER.info("preemptSession: Session :" + sessionId + " has VALID MATCHING flow to delete.");
					break;
				}

			}

			if (!gotValidDpid) {

				LOGGER.info("preemptSession: Session :" + sessionId
						+ " does not have valid flow to delete. Moving to next one!!!!");
				return preemptStatus;
			}

			Iterator<Flow> flIter = flows.iterator();
			try {
				// delete the successfully remarked flows one by one

				while (flIter.hasNext()) {
					Flow fl = flIter.next();

					if (fl.getResult() != DscpRemarkingResult.SUCCESS)
						continue;

					// CALL removeFlow application with the flow information
					LOGGER.info("preemptSession: Deleting flow - Dpid :" + fl.getSourceDpid() + " Src IP :"
							+ fl.getSourceIp() + " Dest IP:" + fl.getDestinationIp());
					String status = removeFlowTableFull(fl);
					// For a half-optimized session, one removed flow is enough, so deletion stops
					// at the first success. For a full session, deletion continues over every
					// successful flow.
					if (status.equals("HALF_OPTI_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows removed successfully for half optimized session!!");
						flowsToRemove.add(fl);
						preemptStatus = true;
						break;

					} else if (status.equals("FULL_OPTI_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows removed successfully for full optimized session!!");
						flowsToRemove.add(fl);
						preemptStatus = true;
					} else if (status.equals("NO_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows not removed - either flow not found or not leader");
					}
				}
			} catch (Exception ee) {
				LOGGER.error("preemptSession: Exception while deleting flow ::: " + ee.getMessage());
				preemptStatus = false;
			}

			// clean up the removed flows and replace them with best effort flows

			for (Flow f : flowsToRemove) {
				cleanPreemptedFlow(f);

				createBEFlow(f, session);
			}
			// This is called even when the list is empty.
			userGrpService.deletePreemptedSessionsFromMap(flowsToRemove);

		} catch (Exception e) {
			LOGGER.info("preemptSession: Exception at preempt session flows" + e.getMessage());
			preemptStatus = false;
			// do nothing, if error, proceed for the next session.
		}

		LOGGER.info("preemptSession: Preempting Session id: " + sessionId + " Preempt Status: " + preemptStatus);
		return preemptStatus;

	}

	private boolean createBEFlow(Flow fl, Session session) {
		LOGGER.info("CAC: Creating BE Flow for session :::::" + fl.getSessionId());
		boolean status = false;
		try {
		FlowDTO beFlowDto = fl.toFlowDTO();
		// Uses the configured best-effort DSCP/PCP if present, otherwise the
		// DefaultDSCP/DefaultVlanPcp best-effort values.
		DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
		Integer dscpValue = null;
		Integer vlanPcp = null;
		if (beDscp != null) {
			dscpValue = beDscp.getDscpValue();
			vlanPcp = beDscp.getVlanPcp();
		}

		beFlowDto.setConfiguredDscp(dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue);
		beFlowDto.setDesiredDscp(fl.getDesiredDscp());
		beFlowDto.setDesiredVlanPcp(fl.getDesiredVlanPcp());
		beFlowDto.setConfiguredVlanPcp(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
		beFlowDto.setResult(DscpRemarkingResult.PREEMPTED);
		beFlowDto.setTimestamp(System.currentTimeMillis());

		createPreemptedFlow(session, beFlowDto);
		updateSessionStatus(session.getSessionId(), SessionDSCPStatus.WARNING);
		DscpDTO dscpDto = new DscpDTO(null,
				dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue,
						vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
		// The key is the session id and source dpid joined with no separator. The same key and
		// value are written to the local and distributed caches.
		flowDscpCache.put(session.getSessionId() + fl.getSourceDpid(), dscpDto);	

		flowDscpDistCache.put(session.getSessionId() + fl.getSourceDpid(), dscpDto);
		status = true;
		}catch (Exception e) {
			LOGGER.warn("Exception Adding BE DTO for the session"+e.getMessage());
		}
		return status;

	}

	private void createPreemptedFlow(Session session, FlowDTO flowDto) {

		DataPathId fDpid = null;

		Flow flow = Flow.valueOf(flowDto);

		try {
			// 64 lies outside the 6-bit DSCP range 0-63, so it is stored as -1.
			if (flowDto.getConfiguredDscp() == 64) {
				flow.setConfiguredDscp(-1);
			}

			// Store full equivalent flow
			flowQueryService.createAddFlowQuery(flow);
		} catch (RuntimeException re) {
			EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
					flowDto.getSessionId(), flowDto.getSourceIp()), EventLogArea.LYNCSERVICE);
		} catch (Exception e) {
			EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
					flowDto.getSessionId(), flowDto.getSourceIp()), EventLogArea.LYNCSERVICE);
		}

		// Listeners are notified even when the database write above failed.
		notifyFlowAdd(flow);

		try {
			fDpid = DataPathId.dpid(flowDto.getSourceDpid());
		} catch (Exception e) {

			LOGGER.error("Error in getting source Datapath Id.");
			return;
		}

		// Only the master for the flow's source switch updates caller/callee DSCP status. A dpid
		// that cannot be parsed skips this step.
		if (haSvc.isMaster(fDpid)) {
			updateCallerDscpStatus(session, flowDto);
			updateCalleeDscpStatus(session, flowDto);
		}

	}

	private void updateSessionStatus(String sessionId, SessionDSCPStatus status) {
		Session sessionAssociated = null;
		try {
			sessionAssociated = sessionQueryService.getSessionsbById(sessionId);
		} catch (Exception e) {
			LOGGER.error("DB Exception: Obtaining the session to update call status. " + e.getMessage());

		}

		try {
			// Caller and callee both get the same status, and only while the session is still
			// active. Lookup and update errors are logged, not thrown.
			if ((sessionAssociated != null) && isSessionActive(sessionId)) {
				updateSessionCallerDSCPStatus(sessionAssociated, status, sessionAssociated.getCallerDpid(),
						sessionAssociated.getCallerSwitchIp());
				updateSessionCalleeDSCPStatus(sessionAssociated, status, sessionAssociated.getCalleeDpid(),
						sessionAssociated.getCalleeSwitchIp());
			}
		} catch (Exception e1) {
			LOGGER.error("DB Exception: Updating session caller/callee status. " + e1.getMessage());
		}
	}

	// Preempts sessions from the list and returns the preempted session count
	private int selectivePreemption(List<String> idList, DataPathId dpi, String priority, OfmMutableFlowMod ofm,
			boolean pickHalfOptimizedCalls) {
		// The count is weighted. A half-optimized session adds 1 and the loop stops at 2. A single
		// fully optimized session adds 2 at once and stops the loop, so it frees as much as two
		// half-optimized ones.
		int hOptiCount = 0;
		try {
			Iterator<String> iteratorSession = idList.iterator();

			while (iteratorSession.hasNext()) {
				String sessionId = iteratorSession.next();
				Session ps = sessionQueryService.getSessionsbById(sessionId);
				if (ps == null) {
					continue;
				}
				LOGGER.info("handlePrioritySession: Session posted for preemption" + ps.getSessionId());
				if (!preemptSession(ps, dpi, pickHalfOptimizedCalls)) {
					continue;
				}
				// Formatting event log message.
				EventLogUtils.logInfoEvent(String.format(SESSION_PREEMPTED_TEMPLATE, priority, ps.getSessionId(), ps.getFromIP(), ps.getFromPort().toString(), ps.getToIP(), ps.getToPort().toString()), EventLogArea.LYNCSERVICE, false);
				if (!pickHalfOptimizedCalls) {
					hOptiCount = hOptiCount + 2;
					break;
				}

				hOptiCount++;
				if (hOptiCount == 2)
					break;

			}
		} catch (Exception e) {
			LOGGER.warn("Exception in HandlePrioritySession : " + e.getMessage());
		}
		LOGGER.info("handlePrioritySession: Preempted session count " + hOptiCount);

		return hOptiCount;

	}

	/**
	 * Runs the half-optimized pass over every priority/media entry before any fully optimized
	 * session is touched. The blocked flow is pushed once the count across passes reaches 2. For
	 * example, one half session (1) plus one full session (2) gives 3, and the flow is pushed.
	 * Returns false if 2 is never reached or every push fails.
	 */
	private boolean handleSessionMedia(List<String> iterList, OfmMutableFlowMod ofm, DataPathId dpi) {

		int callCount = 0;
		boolean rslt = false;

		for (String value : iterList) {
			// iterate and get the session id based on priority and medtype,

			// value has the form PRIORITY_MEDIA
			String[] val = value.split("_");
			String pri = val[0];
			String media = val[1];
			LOGGER.info("CAC Iteration:: HandleOFTableFull: Session Priority - {}, Media Type - {}", pri, media);

			List<String> sessionIdList = userGrpService.getSessionIdsWithPriority(pri, media, dpi.toString());
			if (sessionIdList != null && !sessionIdList.isEmpty()) {
				LOGGER.info("handlePrioritySession: sessionList of media:priority :" + media + pri
						+ " Received to preempt. Length is :" + sessionIdList.size());
				for (String s : sessionIdList)
					LOGGER.info("HALF SessionId {}", s);

				// increase the call count
				// Set the flag true for partially optimized calls
				callCount = callCount + selectivePreemption(sessionIdList, dpi, pri, ofm, true);

				// Reaching 2 triggers a push attempt. If the push fails, later entries keep adding
				// to the count and retry the push.
				if (callCount >= 2) {
					if (pushFlow(ofm, dpi)) {
						LOGGER.info("handlePrioritySession: Pushed flows Successfully after preemption.");
						return true;
					}
				}
			} else {
				LOGGER.info("Session ID list did not return anything from UG manager for half optimized");
			}

		}

		// When trying to preempt half_opti flows and the count is still less
		// than 2
		// Try the same loop and pass the flag as false.

		for (String value : iterList) {

			// value has the form PRIORITY_MEDIA
			String[] val = value.split("_");
			String pri = val[0];
			String media = val[1];
			LOGGER.info("CAC Iteration:: HandleOFTableFull: Session Priority - {}, Media Type - {}", pri, media);

			List<String> sessionIdList = userGrpService.getSessionIdsWithPriority(pri, media, dpi.toString());
			if (sessionIdList != null && !sessionIdList.isEmpty()) {
				LOGGER.info("handlePrioritySession: sessionList of media:priority :" + media + pri
						+ " Received to preempt. Length is :" + sessionIdList.size());
				for (String s : sessionIdList)
					LOGGER.info("FULL SessionId {}", s);

				callCount = callCount + selectivePreemption(sessionIdList, dpi, pri, ofm, false);
				if (callCount >= 2) {
					if (pushFlow(ofm, dpi)) {
						LOGGER.info("handlePrioritySession: Pushed flows Successfully after preemption.");
						return true;
					}
				}
			} else {
				LOGGER.info("Session ID list did not return anything from UG manager for full optimized");
			}

		}
		return rslt;
	}

}
