/*
 * Keeps QoE counters in the metrics database in step with Lync session events and location (subnet
 * list) changes, and answers metric queries for one location over a time range. Activation
 * registers the component as a session listener and a subnet-list change listener, and
 * deactivation removes both. A session start adds an ongoing count, a session end removes it and
 * counts the call as good, and a bad or acceptable quality update moves one count from good to
 * that label. Each of these changes is applied once to the global row (null location, flag true)
 * and once per endpoint location. In a team, members publish session ends, and the leader applies
 * them through endSouthSession.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LocationBWTemplatesChangeListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.api.SessionListener;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.dao.api.QoeMetricsDatabaseService;
import com.hp.lyncqos.model.LocationBWTemplatesChangeEvent;
import com.hp.lyncqos.model.LyncSessionEvent;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.TeamSessionEvent;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.sdn.system.SystemRole;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Qoe Metrics Manager
 * 
 */
@Component
@Service
public class QoeMetricsManager implements LocationBWTemplatesChangeListener, QoeMetricsService, SessionListener {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(QoeMetricsManager.class);
	/**
	 * QoeMetrics DB Service
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile QoeMetricsDatabaseService qoeMetricsDatabaseService;

	/**
	 * Location Service
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LocationBWQosService locationBWQosService;

	/**
	 * Sends the session events handled by onSessionEvent, and lists the active sessions that are
	 * re-counted when a location changes.
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LyncSessionService sessionService;
	
	/**
	 * Supplies the concurrent user count that is recorded after each applied session start and
	 * end.
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile VegaLicensingService licensingService;
	
	/**
	 * Gives the team state and role, which decide whether a session end is published to the leader
	 * or written to the database here.
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LyncHAService haSvc;
	
	/**
	 * Media type constants
	 */
	private static final String AUDIO = "audio";
	/**
	 * The media type labels are concatenated by parseMediaType into one string for the database
	 * query.
	 */
	private static final String VIDEO = "video";
	private static final String APPSHARE = "applicationsharing";
	
	/**
	 * QoE labels returned by getQoe; good is the default label.
	 */
	private static final String QOE_GOOD = "good";
	private static final String QOE_BAD = "bad";
	private static final String QOE_ACCEPTABLE = "acceptable";
	/**
	 * Method to register location bandwidth templates change and lync session listener
	 * Invoked when component is activated by the OSGi framework
	 */
	@Activate
	public void activate(){
		// Both calls use mandatory references, which the declared cardinality binds before
		// activation, so events can arrive as soon as this returns.
		sessionService.addListener(this);
		locationBWQosService.registerForSubnetListBWTemplateChangeListener(this);
	}

	/**
	 * Method to unregister location bandwidth templates change and lync session listener
	 * Invoked when component is deactivated by the OSGi framework
	 */
	@Deactivate
	public void deactivate(){ 
		// Mirrors activate so that no events reach this component after it stops.
		sessionService.removeListener(this);
		locationBWQosService.unRegisterForSubnetListBWTemplateChangeListener(this);
	}
	
	/**
	 * Returns an empty list without querying when the criteria name none of the three known media
	 * types; otherwise it passes the concatenated type string and the criteria's time range to the
	 * database.
	 */
	public List<QoeMetricsDTO> getQoeMetrics(SessionCriteriaDTO criteria, String location) throws Exception{
		LOGGER.debug("QOEMETRICS : Qoemetricsmanager_getQoeMetrics()");
		String mediaType = parseMediaType(criteria);
		if(mediaType.isEmpty()){
			return new ArrayList<QoeMetricsDTO>();
		}
		return qoeMetricsDatabaseService.getQoeMetrics(location, mediaType, criteria.getBeginAt(), criteria.getEndAt());
	}
	
	/**
	 * Synchronized with the other session handlers, so their read-then-update sequences on shared
	 * counters do not interleave. The global row is counted first, using the call start time.
	 */
	private synchronized void sessionStarted(Session session) throws Exception{
		LOGGER.info("SESSIONEVENT : START : QOEMETRICSMANAGER : SESSIONSTARTED {}", session.getSessionId());
		qoeMetricsDatabaseService.incrementOngoing(null, session.getType(), session.getCallStart(), true);
		String fromLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getFromIP()));
		String toLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getToIP()));
		// A call inside one location is counted once there; otherwise the from and to names are
		// each incremented, so a call between two locations counts once in each.
		if((fromLocation!=null) && (toLocation!=null) && fromLocation.equals(toLocation)){
			qoeMetricsDatabaseService.incrementOngoing(fromLocation, session.getType(), session.getCallStart(), false);
		}else{
			qoeMetricsDatabaseService.incrementOngoing(fromLocation, session.getType(), session.getCallStart(), false);
			qoeMetricsDatabaseService.incrementOngoing(toLocation, session.getType(), session.getCallStart(), false);
		}
		// Runs after the counters, so the stored maximum reflects the licensing count at this
		// event.
		qoeMetricsDatabaseService.updateMaxConcurrentUsers(licensingService.getConcurrentUsers());
	}
	
	/**
	 * A team member never writes here; it publishes a QOE_END_SESSION event instead. The leader,
	 * or a node that is not teamed, takes the else branch, and the leader reaches it again through
	 * endSouthSession.
	 */
	private synchronized void sessionEnded(Session session) throws Exception{
		//Send a message for uploading the session Qoe if running as a team
		if(haSvc.isTeamed() && haSvc.getRole()==SystemRole.MEMBER){
			LOGGER.info("SESSIONEVENT : END : QOEMETRICSMANAGER : PUBLISH : {}", session.getSessionId());
			TeamSessionEvent sessionEvent = new TeamSessionEvent(session, TeamSessionEvent.Type.QOE_END_SESSION);
			haSvc.publish(sessionEvent);
		}else{
			LOGGER.info("SESSIONEVENT : END : QOEMETRICSMANAGER : SESSIONENDED {}", session.getSessionId());
			// Every ended session is first counted as good at its call end time; a later quality
			// update corrects the label.
			qoeMetricsDatabaseService.decrementOngoingIncrementQoeGood(null, session.getType(), session.getCallEnd(), true);
			String fromLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getFromIP()));
			String toLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getToIP()));
			if((fromLocation!=null) && (toLocation!=null) && fromLocation.equals(toLocation)){//single location
				qoeMetricsDatabaseService.decrementOngoingIncrementQoeGood(fromLocation, session.getType(), session.getCallEnd(), false);
			}else{//multiple locations involved
				qoeMetricsDatabaseService.decrementOngoingIncrementQoeGood(fromLocation, session.getType(), session.getCallEnd(), false);
				qoeMetricsDatabaseService.decrementOngoingIncrementQoeGood(toLocation, session.getType(), session.getCallEnd(), false);
			}
			qoeMetricsDatabaseService.updateMaxConcurrentUsers(licensingService.getConcurrentUsers());
		}
	}
	
	/**
	 * Not routed through the leader as ends are, so it writes on whichever node receives the
	 * event. It uses the call end time, the same time the end handler used.
	 */
	private synchronized void sessionQualityUpdate(Session session) throws Exception {
		LOGGER.info("SESSIONEVENT : QU : QOEMETRICSMANAGER : SESSIONQU {}", session.getSessionId());
		String qoe = getQoe(session.getQoe());
		// Ending already counted the call as good, so a good rating changes nothing.
		if(qoe.equals(QOE_GOOD))//if good, no need to update
			return;
		// Moves one count from good to bad or acceptable on the global row, then per location with
		// the same single-location versus two-location rule.
		qoeMetricsDatabaseService.incrementQoeDecrementQoeGood(null, session.getType(), qoe, session.getCallEnd(), true);
		String fromLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getFromIP()));
		String toLocation = locationBWQosService.getSubnetListNameByIP(IpAddress.valueOf(session.getToIP()));
		if((fromLocation!=null) && (toLocation!=null) && fromLocation.equals(toLocation)){//single location
			qoeMetricsDatabaseService.incrementQoeDecrementQoeGood(fromLocation, session.getType(), qoe, session.getCallEnd(), false);
		}else{//multiple locations involved
			qoeMetricsDatabaseService.incrementQoeDecrementQoeGood(fromLocation, session.getType(), qoe, session.getCallEnd(), false);
			qoeMetricsDatabaseService.incrementQoeDecrementQoeGood(toLocation, session.getType(), qoe, session.getCallEnd(), false);
		}
	}
	
	/**
	 * Triggered when there is a location bandwidth templates change event occurs
	 * - SUBNETLIST_DELETED: delete the location's qoe metrics
	 * - SUBNETLIST_ADD: count the active sessions belonging to the added location as ongoing
	 * - SUBNETLIST_UPDATE: adjust the ongoing count for active sessions affected by removed/added subnets
	 * @param event - LocationBWTemplatesChangeEvent
	 */
	@Override
	public void onLocationBWTemplatesChange(LocationBWTemplatesChangeEvent event) {
		// One timestamp is used for every counter change made by this event, not each session's
		// own start time.
		long timeNow = System.currentTimeMillis();
		switch(event.getEvent()){
			// Removes all metric rows for the deleted location; a failure is only logged.
			case SUBNETLIST_DELETED_EVT:
				LOGGER.debug("QOEMETRICS : Qoemetricsmanager_loca_deleted");
				try{
					qoeMetricsDatabaseService.deleteLocationQoeMetrics(event.getAssociatedSubnetList().getName());
				}
				catch(Exception e){LOGGER.error("Unable to delete location from qoe metrics table");}
				break;
			// Counts as ongoing, in the new location, each active session with either endpoint now
			// resolving to it.
			case SUBNETLIST_ADD_EVT:
				LOGGER.debug("QOEMETRICS : Qoemetricsmanager_loca_added");
				String locationName = event.getAssociatedSubnetList().getName();
				List<Session> activeSessions = null;
				try{activeSessions = sessionService.getSessionsByCallStatus("active");}catch(Exception e){LOGGER.error("Error getting active sessions {}", e.getMessage());}
				// Stops if the active sessions could not be fetched.
				if(activeSessions==null)
					return;
				for(Session session: activeSessions){
					try{
						if(sessionBelongsToLocation(locationName, session))
							qoeMetricsDatabaseService.incrementOngoing(locationName, session.getType(), timeNow, false);
					}catch(Exception e){LOGGER.error("QOEMETRICSMANAGER : Error processing SubnetList Add Event : {}", e.getMessage());}
				}
				break;
			// Re-counts active sessions when subnets move in or out of an existing location.
			case SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED:
				LOGGER.debug("QOEMETRICS : Qoemetricsmanager_loca_changed");
				String locationName_change = event.getAssociatedSubnetList().getName();
				List<Subnet> subnetsAdded = event.getNewlyAddedSubnets();
				List<Subnet> subnetsRemoved = event.getRemovedSubnets();
				List<Session> activeSessions_change = null;
				try{activeSessions_change = sessionService.getSessionsByCallStatus("active");}catch(Exception e){LOGGER.error("Error getting active sessions {}", e.getMessage());}
				if(activeSessions_change==null)
					return;
				for(Session session: activeSessions_change){
					try{
						IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
						IpAddress toIp = IpAddress.valueOf(session.getToIP());
						// A session counted before through a removed subnet, with neither endpoint
						// still in the location, is decremented here and counted as good.
						if(!sessionBelongsToLocation(locationName_change, session) && sessionBelongsToSubnets(subnetsRemoved, session))
							qoeMetricsDatabaseService.decrementOngoingIncrementQoeGood(locationName_change, session.getType(), timeNow, false);
						// Increments when both endpoints are in added subnets, or when one is in
						// an added subnet and the other is neither removed nor already in the
						// location. Example: from in an added subnet and to in an unchanged subnet
						// of the same location gives no increment, because the session was already
						// counted through to.
						if(((ipBelongsToSubnets(subnetsAdded, fromIp)) && (ipBelongsToSubnets(subnetsAdded, toIp))) ||
							((ipBelongsToSubnets(subnetsAdded, fromIp)) && ((!ipBelongsToSubnets(subnetsRemoved, toIp))) && ((!ipBelongsToLocation(locationName_change, toIp)))) ||
							((ipBelongsToSubnets(subnetsAdded, toIp)) && ((!ipBelongsToSubnets(subnetsRemoved, fromIp))) && ((!ipBelongsToLocation(locationName_change, fromIp)))))
							qoeMetricsDatabaseService.incrementOngoing(locationName_change, session.getType(), timeNow, false);
					}catch(Exception e){LOGGER.error("QOEMETRICSMANAGER : Error processing SubnetList change Event : {}", e.getMessage());}
				}
				break;
			default:
				break;
		}
	}
	

	/**
	 * Output order is always audio, video, applicationsharing, whatever the list order. A null
	 * list selects all three; duplicates count once and unknown entries are ignored. For example,
	 * a list of video and audio gives "audiovideo".
	 */
	private String parseMediaType(SessionCriteriaDTO criteria){
		List<String> mediaTypes = criteria.getMediaTypes();
		String type = "";
		if(mediaTypes==null){
			type+=AUDIO;
			type+=VIDEO;
			type+=APPSHARE;
			return type;
		}
		if(mediaTypes.contains(AUDIO))
			type+=AUDIO;
		if(mediaTypes.contains(VIDEO))
			type+=VIDEO;
		if(mediaTypes.contains(APPSHARE))
			type+=APPSHARE;
		return type;
	}
	
	/**
	 * Any value other than BAD or ACCEPTABLE, null included, maps to good.
	 */
	private String getQoe(SessionQoe sessionQoe){
		String qoe = QOE_GOOD;
		if(sessionQoe==SessionQoe.BAD)
			qoe = QOE_BAD;
		if(sessionQoe==SessionQoe.ACCEPTABLE)
			qoe = QOE_ACCEPTABLE;
		return qoe;
	}
	
	/**
	 * An empty subnet list gives false.
	 */
	private boolean ipBelongsToSubnets(List<Subnet> subnets, IpAddress ip){
		for(Subnet subnet: subnets){
			if(subnet.contains(ip))
				return true;
		}
		return false;
	}
	
	/**
	 * True when either endpoint falls in any listed subnet.
	 */
	private boolean sessionBelongsToSubnets(List<Subnet> subnets, Session session){
		IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
		IpAddress toIp = IpAddress.valueOf(session.getToIP());
		for(Subnet subnet: subnets){
			if(subnet.contains(fromIp) || subnet.contains(toIp))
				return true;
		}
		return false;
	}
	
	/**
	 * An IP that maps to no location gives false; the lookup is made twice.
	 */
	private boolean ipBelongsToLocation(String location, IpAddress ip){
		return ((locationBWQosService.getSubnetListNameByIP(ip)!=null) && locationBWQosService.getSubnetListNameByIP(ip).equals(location));
	}
	
	/**
	 * True when either endpoint resolves to the named location.
	 */
	private boolean sessionBelongsToLocation(String location, Session session){
		IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
		IpAddress toIp = IpAddress.valueOf(session.getToIP());
		return ((locationBWQosService.getSubnetListNameByIP(fromIp)!=null) && locationBWQosService.getSubnetListNameByIP(fromIp).equals(location))
				|| ((locationBWQosService.getSubnetListNameByIP(toIp)!=null) && (locationBWQosService.getSubnetListNameByIP(toIp).equals(location)));
	}

	/**
	 * Implementation of QoeMetricsService getPeriod() method in order to retrieve the granularity of periods in Qoe table
	 */
	public long getPeriod() {
		// Hands back the database's period length unchanged.
		return qoeMetricsDatabaseService.getGranularity();
	}

	@Override
	public void onSessionEvent(LyncSessionEvent event) {
		switch (event.getType()) {
			case SESSION_START:
				try{
					LOGGER.info("SESSIONEVENT : START : QOEMETRICSMANAGER : LISTENER : {}", event.getSession().getSessionId());
					sessionStarted(event.getSession());
				}
				catch(Exception e){
					LOGGER.error("QoeMetricsManager : Unable to process Session Start");
					e.printStackTrace();
				}
				break;
			case SESSION_END:
				try{
					LOGGER.info("SESSIONEVENT : END : QOEMETRICSMANAGER : LISTENER : {}", event.getSession().getSessionId());
					sessionEnded(event.getSession());
				}catch(Exception e){
					LOGGER.error("QoeMetricsManager : Unable to process Session End");
					e.printStackTrace();
				}
				break;
			case SESSION_QUALITY_UPDATE:
				try{
					LOGGER.info("SESSIONEVENT : QU : QOEMETRICSMANAGER : LISTENER : {}", event.getSession().getSessionId());
					sessionQualityUpdate(event.getSession());
				}
				catch(Exception e){
					LOGGER.error("QoeMetricsManager : Unable to process Session Quality update");
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		
	}

	@Override
	public void endSouthSession(Session session) throws Exception {
		// Only a teamed leader applies a published end. A member, or a node that is not teamed,
		// ignores it, since it already handled or published its own ends.
		if(haSvc.isTeamed() && haSvc.getRole()==SystemRole.LEADER){//Only the leader should be updating the DB
			LOGGER.info("SESSIONEVENT : END : QOEMETRICSMANAGER : MEMEBER_PUBLISHED_EVENT_RECVD : {}", session);
			sessionEnded(session);
		}
	}
	
	/**
	 * The set methods assign the same fields as the bind methods, so a dependency can be supplied
	 * by a direct call as well as by the framework.
	 */
	protected void setQoeMetricsDatabaseService(QoeMetricsDatabaseService qoeMetricsDatabaseService){
		this.qoeMetricsDatabaseService = qoeMetricsDatabaseService;
	}
	protected void setLocationBWQosService(LocationBWQosService locationBWQosService){
		this.locationBWQosService = locationBWQosService;
	}
	protected void setSessionService(LyncSessionService sessionService){
		this.sessionService = sessionService;
	}
	protected void setLicensingService(VegaLicensingService licensingService){
		this.licensingService = licensingService;
	}
	protected void setHaSvc(LyncHAService haSvc){
		this.haSvc = haSvc;
	}
	protected void bindQoeMetricsDatabaseService(QoeMetricsDatabaseService qoeMetricsDatabaseService) {
		this.qoeMetricsDatabaseService = qoeMetricsDatabaseService;
	}

	/**
	 * Clears the field only if it still holds the instance being unbound, so a replacement bound
	 * first under the dynamic policy is kept.
	 */
	protected void unbindQoeMetricsDatabaseService(QoeMetricsDatabaseService qoeMetricsDatabaseService) {
		if (this.qoeMetricsDatabaseService == qoeMetricsDatabaseService) {
			this.qoeMetricsDatabaseService = null;
		}
	}
	protected void bindLocationBWQosService(LocationBWQosService locationBWQosService) {
		this.locationBWQosService = locationBWQosService;
	}

	/**
	 * Same rule as the other unbind methods: a newer binding is never cleared.
	 */
	protected void unbindLocationBWQosService(LocationBWQosService locationBWQosService) {
		if (this.locationBWQosService == locationBWQosService) {
			this.locationBWQosService = null;
		}
	}

	protected void bindSessionService(LyncSessionService sessionService) {
		this.sessionService = sessionService;
	}

	protected void unbindSessionService(LyncSessionService sessionService) {
		if (this.sessionService == sessionService) {
			this.sessionService = null;
		}
	}
	protected void bindLicensingService(VegaLicensingService licensingService) {
		this.licensingService = licensingService;
	}

	protected void unbindLicensingService(VegaLicensingService licensingService) {
		if (this.licensingService == licensingService) {
			this.licensingService = null;
		}
	}
	protected void bindHaSvc(LyncHAService haSvc) {
		this.haSvc = haSvc;
	}

	/**
	 * After an unbind clears this field, session ends and endSouthSession cannot check the team
	 * role until a new service is bound.
	 */
	protected void unbindHaSvc(LyncHAService haSvc) {
		if (this.haSvc == haSvc) {
			this.haSvc = null;
		}
	}
}
