/*
 * Decides whether a session may take bandwidth between two locations, then charges and later
 * returns that bandwidth or call count. A location is the subnet list name that the location
 * service gives for an IP. isBandwidthAvailable builds a CallAdmissionPolicy and runs a fresh
 * CallAdmissionHandler. consumeBandwidth records the session's bandwidth and charges the source
 * location, and reclaimBandwidth or reclaimBandwidthOnLocationDelete give it back. Per-session
 * averages live in the session bandwidth service and per-location utilization in the CAC bandwidth
 * service; all four service references can be rebound or nulled at runtime, hence volatile.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.bl.util.CallAdmissionPolicy;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class CACManager implements CACService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CACManager.class);
	/**
	 * Scale factor between the services' bandwidth units and this class's units. Session averages
	 * are divided by it in getConsumedBandwidthForSession, and location utilization is multiplied
	 * by it before it is compared with a raw bandwidth argument.
	 */
	private static final double MEGA_BITS = 1000000;
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile CACBandwidthService cacService;

	@Activate
	public void activate() {
		LOGGER.debug("Activating CAC Manager");
	}

	@Deactivate
	public void deactivate() {
		LOGGER.debug("Deactivating CAC Manager");
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	volatile LocationBWQosService locQosSvc = null;

	@Reference(name = "SessionBandwidthService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	volatile SessionBandwidthService sessionBWSvc;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile SessionQueryService sessionQueryService;

	protected void bindSessionQueryService(SessionQueryService service) {
		this.sessionQueryService = service;
	}

	/**
	 * Clears the field only if the departing instance is the one held, so an unbind that arrives
	 * after a rebind cannot wipe the newer service; the other unbind methods follow the same rule.
	 */
	protected void unbindSessionQueryService(SessionQueryService service) {
		if (this.sessionQueryService == service) {
			this.sessionQueryService = null;
		}
	}

	/**
	 * Both utilization getters are called to build the arguments even when debug logging is off,
	 * so each call costs two service lookups.
	 */
	private void logCurrentUtilization(String location, SessionMediaType type) {

		LOGGER.debug(
				"CACManager:CurrentUtilization:Location [{}] utilized BW [{}] Utilized Count [{}]",
				location,
				cacService.getUtilizedBandwidthForLocation(location, type),
				cacService.getUtilizedCountForLocation(location, type));
	}

	/**
	 * Only application-sharing sessions between two different known locations are tracked. The
	 * same average is stored under both orderings of the IP pair, then fed to the learned
	 * app-share figure for the pair.
	 */
	@Override
	public void updateSessionBandwidth(Session sess, double bandwidth) {

		SessionMediaType type = SessionMediaType.getEnum(sess.getType());
		/*
		 * Update the Session BW only for APP_SHARE
		 */
		if (!type.equals(SessionMediaType.APPLICATION_SHARING))
			return;

		String sessId = sess.getSessionId();
		IpAddress fromIp = IpAddress.valueOf(sess.getFromIP());
		IpAddress toIp = IpAddress.valueOf(sess.getToIP());

		String fromLocation = locQosSvc.getSubnetListNameByIP(fromIp);
		String toLocation = locQosSvc.getSubnetListNameByIP(toIp);

		// An endpoint outside every subnet list, or both endpoints in one location, means no
		// inter-location traffic, so nothing is stored.
		if (null == fromLocation || null == toLocation
				|| fromLocation.equals(toLocation)) {
			return;
		}

		LOGGER.info(
				"CACManager:updateSessionBandwidth:: Session [{}] fromIP [{}] toIP [{}] bandwidth [{}]",
				sess.getSessionId(), sess.getFromIP(), sess.getToIP(), bandwidth);

		sessionBWSvc.updateAvgSessionBandwidth(sessId, fromIp, toIp, bandwidth);
		sessionBWSvc.updateAvgSessionBandwidth(sessId, toIp, fromIp, bandwidth);

		cacService.updateLearnedAppShareBW(fromIp, toIp, bandwidth);
	}

	@Override
	public double getLearnedAppShareBWBetweenLocations(IpAddress fromIp,
			IpAddress toIp) {
		return cacService.getLearnedAppShareBWBetweenLocations(fromIp, toIp);
	}

	/**
	 * Returns 0 when the lookup throws, when no session is found, or when callEnd is non-zero (the
	 * call has ended). Otherwise it returns the average for the session's media type divided by
	 * MEGA_BITS, e.g. an average of 2,500,000 gives 2.5.
	 */
	public double getConsumedBandwidthForSession(String sessionId) {
		Session session;
		double bandwidth = 0;

		try {
			session = sessionQueryService.getSessionsbById(sessionId);
		} catch (Exception ex) {
			LOGGER.error("Exception getting Session [{}]",
					ex.getLocalizedMessage());
			LOGGER.debug("Exception getting Session for Session id [{}]",
					sessionId);
			return bandwidth;
		}
		if (null != session && session.getCallEnd() == 0) {
			IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
			IpAddress dstIp = IpAddress.valueOf(session.getToIP());
			SessionMediaType type = SessionMediaType.getEnum(session.getType());

			return sessionBWSvc.getAvgBandwithForSessionMediaType(sessionId,
					type, srcIp, dstIp) / MEGA_BITS;
		} else
			LOGGER.debug("Session [{}] is not acitve", sessionId);
		return bandwidth;
	}

	/**
	 * Off by default; it gates both threshold event methods, and volatile makes a toggle from one
	 * thread visible to the others.
	 */
	volatile boolean enableEventLog = false;

	public void enableDisableEventLogging(boolean status) {
		LOGGER.debug("Event LOG for CAC MGR is Set to [{}] from ", status,
				enableEventLog);
		enableEventLog = status;
	}

	public boolean isEventLoggingEnabled() {
		LOGGER.debug("Event LOG for CAC MGR is [{}]", enableEventLog);
		return enableEventLog;
	}

	/**
	 * Endpoints with an unknown location, or in the same location, are admitted at once as (true,
	 * NONE) without running any policy. Otherwise the policy gets an IP-to-location map for both
	 * ends. The answer is the handler's final state's canPrioritze result paired with the media
	 * type it chose to consume.
	 */
	@Override
	public Pair<Boolean, SessionMediaType> isBandwidthAvailable(
			IpAddress srcIp, IpAddress dstIp, SessionMediaType type,
			double bandwidth, String sessionId) {

		String fromLocation = locQosSvc.getSubnetListNameByIP(srcIp);
		String toLocation = locQosSvc.getSubnetListNameByIP(dstIp);

		if (null == fromLocation || null == toLocation
				|| fromLocation.equals(toLocation)) {
			return Pair.valueOf(true, SessionMediaType.NONE);
		}

		Map<IpAddress, String> locations = new HashMap<IpAddress, String>();

		locations.put(srcIp, fromLocation);
		locations.put(dstIp, toLocation);

		CallAdmissionPolicy policy = new CallAdmissionPolicy.Builder()
				.setCACBandwidthServide(cacService).setSessionMediaType(type)
				.setDestinationIp(dstIp).setSourceIp(srcIp)
				.setSessionBandwidth(bandwidth).setLocations(locations)
				.setSessionId(sessionId)
				.setSessionQueryService(sessionQueryService)
				.setSessionBandwidthService(sessionBWSvc).build();

		CallAdmissionHandler handler = new CallAdmissionHandler(policy);
		handler.handleCall();
		boolean result = handler.canPrioritze();
		SessionMediaType typeToConsume = handler.getConsumedBWType();

		return Pair.valueOf(result, typeToConsume);
	}

	/**
	 * The session's bandwidth is recorded before the location check, so same-location and
	 * unknown-location sessions also get an entry, which reclaimBandwidth later deletes. Only the
	 * source location is charged; both locations are logged.
	 */
	@Override
	public void consumeBandwidth(IpAddress srcIp, IpAddress dstIp,
			SessionMediaType type, double bandwidth, String sessionId) {

		String fromLocation = locQosSvc.getSubnetListNameByIP(srcIp);
		String toLocation = locQosSvc.getSubnetListNameByIP(dstIp);

		sessionBWSvc.addSessionBandwidth(sessionId, srcIp, dstIp, type,
				bandwidth, 0);
		if (null == fromLocation || null == toLocation
				|| fromLocation.equals(toLocation)) {
			return;
		}

		LOGGER.info(
				"CACManager:ConsumeBandwidth:Session Id [{}] type [{}] SrcIp [{}] DstIp [{}] Bandwidth [{}] fromLocation [{}] toLocation [{}]",
				sessionId, type.getValue(), srcIp.toShortString(),
				dstIp.toShortString(), bandwidth, fromLocation, toLocation);

		cacService.consumeBandwidthOrCountAvailable(fromLocation, type,
				bandwidth);

		logCurrentUtilization(fromLocation, type);
		logCurrentUtilization(toLocation, type);
	}

	/**
	 * An IP that maps to no location produces no event.
	 */
	@Override
	public void eventLogOnExceed(IpAddress ip, SessionMediaType type,
			double bandwidth) {

		String location = locQosSvc.getSubnetListNameByIP(ip);
		if (null == location)
			return;

		eventLogOnBWExceeded(location, type, bandwidth);
	}

	/**
	 * Compares the allocation with the utilization this call would bring. In PERCENTAGE mode that
	 * is used bandwidth times MEGA_BITS plus the call's bandwidth; otherwise it is the used count
	 * plus one. An event is logged when allocation is at most that figure, e.g. allocation 5 with
	 * 4 calls in use gives 5 <= 5.
	 */
	private void eventLogOnBWExceeded(String location, SessionMediaType type,
			double bandwidth) {
		LOGGER.debug("Event Log enbled ? [{}]", enableEventLog);
		if (!enableEventLog)
			return;

		BandwidthTemplateDTO temp = locQosSvc.getBandWidthTemplate(location);
		if (null == temp) {
			return;
		}

		boolean result = false;
		String tempType;
		double allocatedValue = temp.getBWCountAllocationValue(type);

		double wouldBeUtilization = 0;

		if (temp.getCacMode() == BandwidthTemplateDTO.CACMode.PERCENTAGE) {
			wouldBeUtilization = cacService.getUtilizedBandwidthForLocation(
					location, type) * MEGA_BITS + bandwidth;
			tempType = "Bandwidth";
		} else {
			// This is more of wouldbe count after call is added
			// Add 1 to the current count
			wouldBeUtilization = cacService.getUtilizedCountForLocation(
					location, type) + 1;
			tempType = "Count";
		}

		result = allocatedValue <= wouldBeUtilization;

		if (!result)
			return;

		String msg = tempType + " reached configured threshold "
				+ " for Location [" + location + "] for mediatype ["
				+ type.getValue() + "]";
		LOGGER.debug("Event Log [{}]", msg);
		EventLogUtils.logInfoEvent(msg, EventLogArea.CAC_BW_MGR);
	}

	/**
	 * Uses current utilization with no call added, and logs only when the allocation is strictly
	 * greater. For example, an allocation of 5 with 4 calls in use logs an event, but with 5 calls
	 * in use it does not.
	 */
	private void eventLogOnBWBelowThreshold(String location,
			SessionMediaType type, double bandwidth) {
		LOGGER.debug("Event Log enbled ? [{}]", enableEventLog);
		if (!enableEventLog)
			return;

		BandwidthTemplateDTO temp = locQosSvc.getBandWidthTemplate(location);
		if (null == temp) {
			return;
		}

		boolean result = false;
		String tempType;
		double allocatedValue = temp.getBWCountAllocationValue(type);
		double utilizedValue;

		if (temp.getCacMode().equals(BandwidthTemplateDTO.CACMode.PERCENTAGE)) {
			utilizedValue = cacService.getUtilizedBandwidthForLocation(
					location, type) * MEGA_BITS;
			tempType = "Bandwidth";
		} else {
			utilizedValue = cacService
					.getUtilizedCountForLocation(location, type);
			tempType = "Count";
		}

		result = (allocatedValue > utilizedValue);

		LOGGER.debug("Event Log Result ? [{}]", result);
		if (!result)
			return;

		String action = "is below configured threshold";

		String msg = tempType + " " + action + " for Location [" + location
				+ "] for mediatype [" + type.getValue() + "]";
		LOGGER.debug("Event Log [{}]", msg);
		EventLogUtils.logInfoEvent(msg, EventLogArea.CAC_BW_MGR);
	}

	public void clearCACMaps() {
		cacService.clearCACMaps();
	}

	/**
	 * The average and the consumed type are read first, because the delete below removes the entry
	 * they come from.
	 */
	@Override
	public void reclaimBandwidth(String sessionId, IpAddress srcIp,
			IpAddress dstIp) {

		String fromLocation = locQosSvc.getSubnetListNameByIP(srcIp);
		String toLocation = locQosSvc.getSubnetListNameByIP(dstIp);

		double bandwidth = sessionBWSvc.getAvgBandwithForSession(sessionId,
				srcIp, dstIp);
		SessionMediaType type = sessionBWSvc
				.getConsumedBandwidthTypeForSession(sessionId, srcIp, dstIp);

		LOGGER.info(
				"Reclaiming BW: Session Id [{}] Type [{}] srcIP [{}] dsctIP [{}]"
						+ " fromLocation [{}] toLocation [{}]",
				sessionId, type, srcIp.toShortString(), dstIp.toShortString(),
				fromLocation, toLocation);

		/*
		 * By this call, the map entry of the session gets removed
		 */
		if (!type.equals(SessionMediaType.APPLICATION_SHARING))
			sessionBWSvc.deleteSessionBandwidth(sessionId, srcIp, dstIp);
		/*
		 * This is for App Share
		 */
		else
			sessionBWSvc.addSessionBandwidth(sessionId, srcIp, dstIp,
					SessionMediaType.NONE, bandwidth, 0);

		// Mirrors consumeBandwidth: sessions that charged no location are not credited, and only
		// the source location is credited below.
		if (null == fromLocation || null == toLocation
				|| fromLocation.equals(toLocation)) {
			return;
		}

		// A type of NONE gets no credit. This includes an app-share session reclaimed a second
		// time, since the first reclaim rewrote its entry as NONE.
		if (type.equals(SessionMediaType.NONE))
			return;

		cacService.reclaimBandwidthOrCountAvailable(fromLocation, type,
				bandwidth);

		logCurrentUtilization(fromLocation, type);
		logCurrentUtilization(toLocation, type);
		eventLogOnBWBelowThreshold(fromLocation, type, bandwidth);
	}

	/**
	 * The source location is credited only when it resolves and the location being deleted does
	 * not contain the source IP. The session's entry is then always rewritten as NONE with its
	 * average kept, whatever its media type.
	 */
	@Override
	public void reclaimBandwidthOnLocationDelete(String sessionId,
			IpAddress srcIp, IpAddress dstIp, SubnetListDTO location) {
		double bandwidth = sessionBWSvc.getAvgBandwithForSession(sessionId,
				srcIp, dstIp);
		SessionMediaType type = sessionBWSvc
				.getConsumedBandwidthTypeForSession(sessionId, srcIp, dstIp);

		String fromLocation = locQosSvc.getSubnetListNameByIP(srcIp);

		LOGGER.info(
				"Reclaiming BW: Session Id [{}] Type [{}] srcIP [{}] dsctIP [{}]"
						+ " fromLocation [{}]", sessionId, type,
				srcIp.toShortString(), dstIp.toShortString(), fromLocation);

		if (null != fromLocation) {
			if (!location.contains(srcIp)) {
				cacService.reclaimBandwidthOrCountAvailable(fromLocation, type,
						bandwidth);
				eventLogOnBWBelowThreshold(fromLocation, type, bandwidth);
			}
		}

		sessionBWSvc.addSessionBandwidth(sessionId, srcIp, dstIp,
				SessionMediaType.NONE, bandwidth, 0);
		if (null != fromLocation) {
			logCurrentUtilization(fromLocation, type);
		}
	}

	/**
	 * A null name is ignored.
	 */
	@Override
	public void addLocation(String name) {
		if (null != name) {
			cacService.addLocation(name);
		}
	}

	/**
	 * A null name is ignored.
	 */
	@Override
	public void deleteLocation(String name) {
		if (null != name) {
			cacService.deleteLocation(name);
		}
	}

	public SessionQueryService getSessionQueryService() {
		return sessionQueryService;
	}

	public void setSessionQueryService(
			SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	protected void bindCacService(CACBandwidthService cacService) {
		this.cacService = cacService;
	}

	protected void unbindCacService(CACBandwidthService service) {
		if (this.cacService == service) {
			this.cacService = null;
		}
	}

	protected void bindLocQosSvc(LocationBWQosService locQosSvc) {
		this.locQosSvc = locQosSvc;
	}

	protected void unbindLocQosSvc(LocationBWQosService service) {
		if (this.locQosSvc == service) {
			this.locQosSvc = null;
		}
	}

	protected void bindSessionBandwidthService(
			SessionBandwidthService sessionBWSvc) {
		this.sessionBWSvc = sessionBWSvc;
	}

	protected void unbindSessionBandwidthService(
			SessionBandwidthService service) {
		if (this.sessionBWSvc == service) {
			this.sessionBWSvc = null;
		}
	}
}
