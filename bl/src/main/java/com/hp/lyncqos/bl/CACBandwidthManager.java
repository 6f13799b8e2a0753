/*
 * Tracks how much bandwidth and how many calls each location is using, so that calls can be
 * admitted or refused against each location's bandwidth template. Each node keeps a local cache of
 * per-location usage and mirrors it into a cluster-wide distributed map; a second pair of maps
 * holds the learned app-share bandwidth for each ordered pair of locations. Listeners on both
 * distributed maps copy changes made by other nodes into the local maps, while admission checks
 * read only the local cache. A scheduled corrector runs only on the leader and rebuilds usage from
 * the active sessions. Role changes rebuild the cache on a single-thread executor and reschedule
 * the corrector.
 */
package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.LocationBandwidthInfo;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO.CACMode;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class CACBandwidthManager implements CACBandwidthService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CACBandwidthManager.class);
	
	private static final boolean IS_BW_CORRECTOR_ENABLED = true;
	private static final int BW_CORRECTOR_INTERVAL = 180;	//repeating interval in minutes
	private static final int BW_CORRECTOR_THREAD_INITIAL_DELAY = 1;
	private static final int BW_CORRECTOR_THREAD_MISS_THRESHOLD = 3;	//number of cycles to miss before raising event
	
	@Property(boolValue = IS_BW_CORRECTOR_ENABLED,	description = "Enable/Disable Bandwidth Corrector Thread (Thread runs only in Leader)")
	private static final String ENABLE_DISABLE_BW_CORRECTOR_DESC= "cac.bandwidthcorrector.status";
	/**
	 * Read by activate, modified and RoleChangeHandler to decide whether the corrector is
	 * scheduled at all.
	 */
	private boolean isBWCorrectorEnabled = IS_BW_CORRECTOR_ENABLED;
	
	@Property(intValue = BW_CORRECTOR_INTERVAL,	description = "CAC Bandwidth Corrector Thread interval (in minutes)")
	private static final String BW_CORRECTOR_THREAD_INTERVAL_DESC= "cac.bandwidthcorrector.interval";
	private int bwCorrectorThreadInterval = BW_CORRECTOR_INTERVAL;
	/**
	 * Initial delay in minutes, because every schedule call uses TimeUnit.MINUTES; it is not
	 * configurable, so the first corrector run starts one minute after scheduling.
	 */
	private final int bwCorrectorThreadInitialInterval = BW_CORRECTOR_THREAD_INITIAL_DELAY;
	
	@Property(intValue = BW_CORRECTOR_THREAD_MISS_THRESHOLD,	description = "CAC Bandwidth Corrector Thread Cycle Misses to raise Alert")
	private static final String BW_CORRECTOR_THREAD_RETRIES_DESC= "cac.bandwidthcorrector.retries";
	/**
	 * Compared with cyclesMissed using a strict greater-than, so with the default of 3 the failure
	 * event is first logged on the fourth consecutive failed cycle.
	 */
	private int bwCorrectorThreadMissThreshold = BW_CORRECTOR_THREAD_MISS_THRESHOLD;
	// number of cycles the Bandwidth Correction Thread missed. Increase in case of exception, reset on success
	private volatile int cyclesMissed = 0;
	
	/**
	 * Namespace names for the two distributed maps: per-location usage and learned app-share
	 * bandwidth.
	 */
	private static final String CAC_BW_MAP = "CAC_BW_MAP";
	private static final String APP_SHARE_MAP = "APP_SHARE_MAP";
	private static final String CALL_STATUS_ACTIVE = SessionStatus.ACTIVE.getCode();
	/**
	 * Joins source and destination location names into app-share keys, so locations "A" and "B"
	 * give the key "A_B", which is distinct from "B_A".
	 */
	private static final String LOCATION_SEPERATOR = "_";
	
	/**
	 * Divisor that turns stored bandwidth into the megabit figures returned by the getters; for
	 * example, 2,500,000 is reported as 2.5.
	 */
	private static final double MEGA_BITS = 1000000.0d;
	
	final static Namespace BW_LOCK= Namespace.valueOf("BW_LOCK");
	/*----Variables----*/
	Map<String, LocationBandwidthInfo> bwUtilLocalCache = Collections.synchronizedMap(new ConcurrentHashMap<String, LocationBandwidthInfo> ());
	/**
	 * Cluster-wide copy of the cache, keyed by location name; it stays null if the coordination
	 * service returned no map.
	 */
	DistributedMap<String, LocationBandwidthInfo> bwUtilMap;
	/**
	 * Cluster-wide copy of appShareLearner, written on every local update and fanned out to other
	 * nodes through appshareLearnListener.
	 */
	DistributedMap<String, Double>appShareLearnerDM;
	/**
	 * Single-thread scheduler for the corrector; activate creates it, while modified and
	 * RoleChangeHandler shut it down and replace it.
	 */
	ScheduledExecutorService ses = null;
	/**
	 * Local lookup table for learned app-share bandwidth, filled by updateLearnedAppShareBW on
	 * this node and by AppshareLearningListener for changes made on other nodes.
	 */
	final Map<String, Double> appShareLearner = new ConcurrentHashMap<String, Double>();
	/**
	 * Dynamic mandatory references are set and cleared through the bind and unbind methods below;
	 * they can become null at runtime, which is why they are volatile and why HealthMonitor checks
	 * them.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	volatile CoordinationService coordinationService= null;
	@Reference (cardinality=ReferenceCardinality.MANDATORY_UNARY, policy=ReferencePolicy.DYNAMIC)
	volatile  LocationBWQosService locQosSvc= null;
	@Reference (name="SessionQueryService",cardinality=ReferenceCardinality.MANDATORY_UNARY, policy=ReferencePolicy.DYNAMIC)
	volatile  SessionQueryService sessionQuerySvc;
	@Reference (name="SessionBandwidthService",cardinality=ReferenceCardinality.MANDATORY_UNARY, policy=ReferencePolicy.DYNAMIC)
	volatile  SessionBandwidthService sessionBWSvc;
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile LyncHAService lyncHAService;
	@Reference(name="AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;
	@Reference(name="HealthService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile HealthService healthSvc;
	
	/**
	 * Namespace handles built from the map names above and used for both getMap calls in activate.
	 */
	private static final Namespace NAMESPACE_CAC_BW = Namespace.valueOf(CAC_BW_MAP);
	private static final Namespace NAMESPACE_APP_SHARE = Namespace.valueOf(APP_SHARE_MAP);
	/**
	 * Listeners are held in fields so that deactivate unregisters the same instances it
	 * registered.
	 */
	private final EntryListener<String, Double> appshareLearnListener = new AppshareLearningListener();
	private final EntryListener<String, LocationBandwidthInfo> bandwidthListener = new BandwidthListener();
	
	//Bandwidth Corrector thread
	BandwidthCorrector bwCorrector = null;
	
	//Role Change Event Service
	private static final String CACBWMGR_ROLE_CHG_THREAD_FACTORY_NAME = "CACBWMGR_ROLE_CHG_THREAD";
	/**
	 * A single-thread pool runs RoleChangeHandler tasks one at a time, in the order the role
	 * changes arrive.
	 */
	ExecutorService roleChgEvtSvc = null;
	HAEventListener roleChangeListener=null;
	
	//Health Monitoring
	private static final String APP_ID = CACBandwidthManager.class.getCanonicalName();
	/**
	 * Application id whose state deactivate queries before reporting critical health.
	 */
	private final static String APP_LYNCQOS_ID = "com.hp.lyncqos";
	private static final String UNHEALTH_REASSON="Missing Critical Component for CAC Bandwidth Manager";
	/**
	 * Created and registered only when the HA service reports the node as teamed.
	 */
	HealthMonitorable healthMonitor = null;
	private static final String GETTING_DISTRIBUTED_MAPS = "CAC Bandwidth Manager - Initializing distributed maps failed.";

	/**
	 * Reads a map value back by casting the deserialized object to LocationBandwidthInfo.
	 */
	private static final StandardSerializer.ReadStrategy<LocationBandwidthInfo> locationBWStatergy = new StandardSerializer.ReadStrategy<LocationBandwidthInfo>() {
    	public LocationBandwidthInfo read(ObjectInputStream inputStream)
            throws ClassNotFoundException, IOException
      {
        return (LocationBandwidthInfo)inputStream.readObject();
      }
    };
    /**
     * Registered with the coordination service in activate so that LocationBandwidthInfo values
     * can be shared between nodes; it is unregistered in deactivate.
     */
    final Serializer<LocationBandwidthInfo> cacBandwidthSerializer = StandardSerializer.getInstance(locationBWStatergy);
    
    @Activate
    public void activate(Map<String, Object> properties) {
    	// Properties are parsed first, so the scheduling below uses the configured enable flag and
    	// interval.
    	parseProps(properties);
    	coordinationService.registerSerializer(cacBandwidthSerializer, LocationBandwidthInfo.class);
    	if(null != coordinationService) {
    		bwUtilMap = coordinationService.getMap(NAMESPACE_CAC_BW);
    		appShareLearnerDM = coordinationService.getMap(NAMESPACE_APP_SHARE);
    	}
    	// Activation continues without the maps; in that case the leader repopulation and listener
    	// registration below are skipped for whichever map is null.
    	if(null == bwUtilMap || null == appShareLearnerDM) {
    		EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.CAC_BW_MGR);
    	}
    	
    	//Initialize all thread factories here
    	if(null == roleChgEvtSvc) {
    		roleChgEvtSvc = Executors.newFixedThreadPool(1, NamedThreadFactory.namedThreads(CACBWMGR_ROLE_CHG_THREAD_FACTORY_NAME));
    	}
    	
 		//get the Locations,Active Sessions and re- initialize the local Maps
 		List<SubnetListDTO> locationNames = new ArrayList<SubnetListDTO>();
 		// If fetching the subnet list fails, locationNames stays empty, no sessions are fetched,
 		// and reInitializeLocalMapForSessions returns after the reset step.
 		List<Session> activeSessions = new ArrayList<Session>();
 		try {
 			locationNames = locQosSvc.getAllSubnetList();
		} catch (Exception ex) {
			LOGGER.error("CAC BW Manager, Exception in getting Subnet list name");
		}
 		// Sessions are only fetched when there are at least two locations, because usage is
 		// counted only between two distinct locations.
 		if(locationNames.size() > 1) {
 			try {
 				activeSessions = sessionQuerySvc.getSessionsByCallStatus(CALL_STATUS_ACTIVE);
 			}
 			catch(Exception e) {
 				LOGGER.error("Error Getting Active Sessions, BW Map initializing:Exception [{}]", e);
 			}
 		}
 		// Builds this node's cache before anything touches the distributed map, so the leader can
 		// publish it next.
 		reInitializeLocalMapForSessions(activeSessions, locationNames);
 		
 		//once local cache is done , check if you are leader, clear the distributed map and re-populate
 		if(lyncHAService.getRole() == SystemRole.LEADER) {
 			// Only the leader wipes the distributed map and refills it from its own freshly built
 			// cache; other nodes keep whatever the map already holds.
 			if(null != bwUtilMap) {
	 			bwUtilMap.clear();
	 			reInitializeDMapFromLocalCache();
 			}
 		}
 		
 		//register the thread to re-initialize local cache 
 		if(null == bwCorrector)
 			bwCorrector = new BandwidthCorrector();
 		// Executors are created only if absent; deactivate nulls them, so a later activate builds
 		// new ones.
 		if(null == ses)
       		ses = Executors.newScheduledThreadPool(1, NamedThreadFactory.namedThreads("BWCorrectorSvc"));
 		
 		// register the learned appshare, bandwidth listeners
 		if(null != appShareLearnerDM)
 			appShareLearnerDM.register(appshareLearnListener);
 		// Listeners are registered after the leader's repopulation, so that repopulation is never
 		// fed back into this node's cache.
 		if(null != bwUtilMap)
 			bwUtilMap.register(bandwidthListener);
 		
 		if(isBWCorrectorEnabled) {
 			LOGGER.info("Starting Bandwidth corrector service");
 			// With the defaults, the first run happens after one minute and then every 180
 			// minutes; each run exits early on non-leaders.
 			ses.scheduleAtFixedRate(bwCorrector, bwCorrectorThreadInitialInterval, bwCorrectorThreadInterval, TimeUnit.MINUTES);
 		}
 		
 		//register with lyncHAService
 		roleChangeListener = new RoleChangeListener();
 		// Role changes from now on are queued to roleChgEvtSvc through RoleChangeListener.
 		lyncHAService.addHAEventListener(roleChangeListener);
 		
 		//register with the health service when teamed
 		if(lyncHAService.isTeamed()) {
 			// The health monitor is added only for teamed nodes, matching the removal in
 			// deactivate.
 			healthMonitor = new HealthMonitor();
 			healthSvc.addHealthMonitor(healthMonitor);
 			LOGGER.info("Adding CAC BW Mgr to Health Monitor");
 		}

		LOGGER.info("CAC Bandwidth Manager Activated");
    }
    
    @Deactivate
    public void deactivate() {
    	// Stops any queued or running role-change handler before the references it uses are
    	// released.
    	if(null != roleChgEvtSvc)
		try{
			roleChgEvtSvc.shutdownNow();
		}
		catch(Exception e){
			LOGGER.debug("Exception shutting executor service");
		}
    	
    	if(null != appService){
	    	Application.State state = appService.state(APP_LYNCQOS_ID);
	    	LOGGER.info("APP status: {}", state);
	    	if (state == Application.State.ACTIVE) {
	    		// Reports critical health for this component when the application itself is still
	    		// active while the component goes away.
	    		healthSvc.updateHealth(APP_ID, Health.critical(UNHEALTH_REASSON));
	  		}
    	}
    
 		// Mirrors activate: the monitor is removed only when teamed, the same condition under
 		// which it was added.
 		if(lyncHAService.isTeamed()) {
 			healthSvc.removeHealthMonitor(APP_ID);
 			healthMonitor = null;
 			LOGGER.info("Removed App [{}] from Health Monitor", APP_ID);
 		}
		
    	// The listener is detached before the executors are nulled, so no new RoleChangeHandler is
    	// submitted to a discarded executor.
    	lyncHAService.removeHAEventListener(roleChangeListener);

    	if(null != ses)
    		try{
    			ses.shutdownNow();
    		}
    		catch(Exception e){
    			LOGGER.debug("Exception shutting executor service");
    		}
    	// Nulling these lets the next activate recreate the executors and the corrector.
    	ses = null;
    	roleChangeListener = null;
    	roleChgEvtSvc = null;
    	bwCorrector = null;
    	
    	// Distributed map listeners are unregistered and the maps dropped; the local caches keep
    	// their contents.
    	coordinationService.unregisterSerializer(LocationBandwidthInfo.class);
 		if(null != appShareLearnerDM)
 			appShareLearnerDM.unregister(appshareLearnListener);
 		if(null != bwUtilMap)
 			bwUtilMap.unregister(bandwidthListener);
 		bwUtilMap = null;
 		appShareLearnerDM = null;
 		
    	LOGGER.info("CAC Bandwidth Manager DeActivated");
    }
    
    /**
     * Re-reads the configuration, stops the current corrector schedule, and starts a fresh
     * single-thread scheduler with the new interval when the corrector is enabled.
     */
    @Modified
    protected void modified(Map<String ,Object> properties) {
    	parseProps(properties);
    	try{
    		LOGGER.info("ShutingDown BW Corrector Service");
    		ses.shutdownNow();
		}
		catch(Exception e){
			LOGGER.debug("Exception shutting executor service");
		}
    	ses = null;
    	// When the corrector is disabled, ses stays null until a later modify or role change
    	// schedules it again.
    	if(!isBWCorrectorEnabled)
    		return;
    	
    	if(null==ses){
    		ses = Executors.newScheduledThreadPool(1, NamedThreadFactory.namedThreads("BWCorrectorSvc"));
    	}
    	LOGGER.info("Starting Bandwidth corrector service, with modified parameters");
 		ses.scheduleAtFixedRate(bwCorrector, bwCorrectorThreadInitialInterval, bwCorrectorThreadInterval, TimeUnit.MINUTES);
    }
    
    /**
     * Each ConfigUtils read falls back to the matching compile-time default when the key is
     * missing from the properties.
     */
    private void parseProps(final Map<String, Object> properties){
    	isBWCorrectorEnabled = ConfigUtils.readBoolean(properties, ENABLE_DISABLE_BW_CORRECTOR_DESC, IS_BW_CORRECTOR_ENABLED);
    	LOGGER.info("CAC:Is BW Thread Enabled[{}]", isBWCorrectorEnabled);
    	
    	bwCorrectorThreadInterval = ConfigUtils.readInt(properties, BW_CORRECTOR_THREAD_INTERVAL_DESC, null, BW_CORRECTOR_INTERVAL);
    	LOGGER.info("CAC:BW Thread Interval[{}]", bwCorrectorThreadInterval);
    	
    	bwCorrectorThreadMissThreshold = ConfigUtils.readInt(properties, BW_CORRECTOR_THREAD_RETRIES_DESC, null, BW_CORRECTOR_THREAD_MISS_THRESHOLD);
    	LOGGER.info("CAC:BW Thread configured Retries [{}]", bwCorrectorThreadMissThreshold);
    }
    
    /**
     * Zeroes the cached usage of every listed location in place and creates entries for listed
     * locations that are not cached yet; cached entries for unlisted locations are left alone.
     */
    private void resetLocations(List<SubnetListDTO> locations) {
    	//reset all locations to zero
    	for(SubnetListDTO l : locations) {
    		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(l.getName());
    		if(null != bwInfo) {
    			bwInfo.resetAll();
    		} else {
    			bwUtilLocalCache.put(l.getName(), LocationBandwidthInfo.getLocationBandwidthInfo(l.getName()));
    		}
    	}
    }
    
    /**
     * Adds one session's usage to both of its end locations: it looks up the media type and
     * average bandwidth for the session's IP pair, then maps each IP to a location name.
     */
    private void initializeBWForSession(Session s) {
    	if(null == s) {
    		return;
    	}
    	
    	//for each session get location names and media type and BW
		IpAddress fromIp = IpAddress.valueOf(s.getFromIP());
		IpAddress toIp = IpAddress.valueOf(s.getToIP());
		SessionMediaType type = SessionMediaType.NONE;
		try {
			type = sessionBWSvc.getConsumedBandwidthTypeForSession(s.getSessionId(), fromIp, toIp);
		}
		catch(Exception e) {
			LOGGER.error("Exception getting Consumed Type for Session [{}] fromIp[{}] toIp[{}], Updating BW Map", 
					new Object[]{s.getSessionId(), fromIp, toIp});
		}
		// A NONE type, whether returned by the service or left in place after a failed lookup,
		// means the session contributes nothing.
		if(type == SessionMediaType.NONE)
			return;
		
		// If the bandwidth lookup fails, bw stays 0.0 and the session is still recorded with that
		// value.
		double bw = 0.0;
		try {
			bw = sessionBWSvc.getAvgBandwithForSession(s.getSessionId(), fromIp, toIp);
		}
		catch(Exception e) {
			LOGGER.error("Exception getting Consumed BW for Session [{}] fromIp[{}] toIp[{}], Updating BW Map", 
    			new Object[]{s.getSessionId(), fromIp, toIp});
		}
		
		String fLocationName = locQosSvc.getSubnetListNameByIP(fromIp);
		String tLocationName = locQosSvc.getSubnetListNameByIP(toIp);
		
		//add only for known, distinct locations
		if(null == fLocationName || null == tLocationName || fLocationName.equals(tLocationName)) {
			return;
		}
		
		//get the bandwidth Information for these locations
		LocationBandwidthInfo fInfo;
		fInfo = bwUtilLocalCache.get(fLocationName);
		if(null != fInfo) {		//already Exist
			fInfo.addBandwidthOrCount(type, bw);
		}
		else {
			//create and add
			fInfo = LocationBandwidthInfo.getLocationBandwidthInfo(fLocationName);
			bwUtilLocalCache.put(fLocationName, fInfo);
		}
		
		LocationBandwidthInfo tInfo;
		tInfo = bwUtilLocalCache.get(tLocationName);
		if(null != tInfo) {		//already Exist
			tInfo.addBandwidthOrCount(type, bw);
		}
		else {
			//create and add
			tInfo = LocationBandwidthInfo.getLocationBandwidthInfo(tLocationName);
			bwUtilLocalCache.put(tLocationName, tInfo);
		}
    }
    
    /**
     * Copies each cached entry into the distributed map; keys already in the map but not in the
     * cache are not removed here.
     */
    private void reInitializeDMapFromLocalCache() {
    	Set<Entry<String, LocationBandwidthInfo>> entries = bwUtilLocalCache.entrySet();
    	for(Entry<String, LocationBandwidthInfo> bwInfo : entries) {
    		bwUtilMap.put(bwInfo.getKey(), bwInfo.getValue());
    	}
    }
    
    private void reInitializeLocalMapForSessions(List<Session>sessions, List<SubnetListDTO> locations) {
    	
    	// Listed locations are zeroed, and added to the cache when missing; entries for locations
    	// not in the list keep their values.
    	resetLocations(locations);
    	// With zero or one location, no session can span two locations, so the work stops after
    	// the reset.
    	if(locations.size() <= 1) {
    		return;
    	}
    	
    	//build bandwidth information for active sessions
    	for(Session s: sessions) {
    		// Call status is checked again, ignoring case, even when the caller fetched only
    		// active sessions.
    		if(s.getCallStatus().equalsIgnoreCase(CALL_STATUS_ACTIVE)) {
    			initializeBWForSession(s);
    		}
    	}
    }

	/**
	 * Reads only this node's cache, so a location with no entry reports 0.0; for example, a stored
	 * usage of 3,000,000 is returned as 3.0.
	 */
	@Override
	public double getUtilizedBandwidthForLocation(final String location, final SessionMediaType type) { 
		double utilizedBW = 0.0;
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if(null != bwInfo) {
			utilizedBW = bwInfo.getUtilizedBandwidthForMediaType(type);
		}
		
		return utilizedBW/MEGA_BITS;
	}
	
	/**
	 * Returns null when the location has no bandwidth template.
	 */
	public CACMode getCACModeForLocation(String location) {
		CACMode mode = null;
		BandwidthTemplateDTO template = locQosSvc.getBandWidthTemplate(location);
		if(null != template) {
			mode = template.getCacMode();
		}
		return mode;
	}
	
	/**
	 * WAN bandwidth comes from the template and is scaled by MEGA_BITS; a missing template gives
	 * 0.0.
	 */
	public double getWanBandwidthForLocation(String location) {
		double wanBW = 0.0;
		BandwidthTemplateDTO template = locQosSvc.getBandWidthTemplate(location);
		if(null != template) {
			wanBW = (template.getWanBandwidth() / MEGA_BITS);
		}
		return wanBW;
	}
	
	/**
	 * An allocation exists only in PERCENTAGE mode; in COUNT mode, or with no template, the result
	 * is 0.0.
	 */
	public double getAllocatedBandwidthForLocation(String location, SessionMediaType type) {	
		double allocatedBW = 0.0;
		BandwidthTemplateDTO bwConfig = locQosSvc.getBandWidthTemplate(location);
		if(null != bwConfig && bwConfig.getCacMode().equals(CACMode.PERCENTAGE)) {
			allocatedBW = bwConfig.getBWCountAllocationValue(type);
		}
		return allocatedBW/MEGA_BITS;
	}

	/**
	 * Counts are returned unscaled, unlike the bandwidth getters.
	 */
	@Override
	public double getUtilizedCountForLocation(final String location, final SessionMediaType type) { 
		double count = 0.0;
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if(null != bwInfo) {
			count = bwInfo.getCountForMediaType(type);
		}
		
		return count;
	}
	
	public double getUtilizedCountForLocation(final String location) { 
		double count = 0.0;
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if(null != bwInfo) {
			count = bwInfo.getTotalCount();
		}
		
		return count;
	}
	
	/**
	 * The counterpart of getAllocatedBandwidthForLocation: it returns the allocation only in COUNT
	 * mode and does not scale it.
	 */
	public double getAllocatedCountForLocation(String location, SessionMediaType type) {	
		double allocatedCount = 0.0;
		BandwidthTemplateDTO bwConfig = locQosSvc.getBandWidthTemplate(location);
		if(null != bwConfig && bwConfig.getCacMode().equals(CACMode.COUNT)) {
			allocatedCount = bwConfig.getBWCountAllocationValue(type);
		}
		return allocatedCount;
	}
	
	/**
	 * The check is inclusive and uses raw, unscaled values: with an allocation of 10, current
	 * usage of 7 and a session of 3, the total of 10 is admitted, while a session of 4 is refused.
	 */
	private boolean isBandwidthBelowAllocated(double currentBandwidth, double sessionBandwidth, BandwidthTemplateDTO bwConfig, SessionMediaType type) {
		double expectedBW = currentBandwidth + sessionBandwidth;
		double threshold = bwConfig.getBWCountAllocationValue(type);
		return (threshold >= expectedBW);
	}
	
	/**
	 * Asks whether one more call fits: with an allocation of 5, a current count of 4 gives 5 and
	 * is admitted, while a count of 5 gives 6 and is refused.
	 */
	private boolean isCountBelowAllocated(double currentCount, BandwidthTemplateDTO bwConfig, SessionMediaType type) {
		double expectedCount = currentCount + 1;
		double threshold = bwConfig.getBWCountAllocationValue(type);
		return (threshold >= expectedCount);
	}
	
	/**
	 * Looks up the key for the ordered pair of locations; null IPs, unmapped IPs, a single shared
	 * location or an unknown key all give 0.0.
	 */
	@Override
	public double getLearnedAppShareBWBetweenLocations(IpAddress fromIp, IpAddress toIp) { 
		double learnedBW = 0.0d; 
		if(null == fromIp || null == toIp)
			return learnedBW;
		String fromLoc = locQosSvc.getSubnetListNameByIP(fromIp);
		String toLoc = locQosSvc.getSubnetListNameByIP(toIp);
		if(null == fromLoc || null == toLoc)
			return learnedBW;
		if(fromLoc.equals(toLoc))
			return learnedBW;
		
		String key = fromLoc + LOCATION_SEPERATOR + toLoc;
		
		if(appShareLearner.containsKey(key))
			learnedBW  = appShareLearner.get(key);
		
		return learnedBW;
	}
	
	/**
	 * Applies the same guards as the getter, then writes the local map first and the distributed
	 * map second; AppshareLearningListener ignores the resulting local event, so this node's map
	 * is not written twice.
	 */
	@Override
	public void updateLearnedAppShareBW(IpAddress fromIp, IpAddress toIp, double bandwidth) { 
		if(null == fromIp || null == toIp)
			return;
		String fromLoc = locQosSvc.getSubnetListNameByIP(fromIp);
		String toLoc = locQosSvc.getSubnetListNameByIP(toIp);
		if(null == fromLoc || null == toLoc)
			return;
		
		if(fromLoc.equals(toLoc))
			return;
		
		String key = fromLoc + LOCATION_SEPERATOR + toLoc;
		appShareLearner.put(key, bandwidth);
 		appShareLearnerDM.put(key, bandwidth);
 	}


	/**
	 * Total usage over all media types from the local cache, scaled by MEGA_BITS; a missing entry
	 * gives 0.0.
	 */
	public double getUtilizedBandwidthForLocation(final String location) { 
		double result=0.0;
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if(null != bwInfo) {
			result = bwInfo.getUtilizedBandwidth();
		}
		
		return result/MEGA_BITS;
	}

	@Override
	public void deleteLocation(String location){ 
		handleSubnetsDeletedEvent(location);
	}

	/**
	 * Admits by default: with no template the answer is true, and a mode other than PERCENTAGE or
	 * COUNT also leaves it true; a location with no cache entry is checked as if its usage were
	 * zero.
	 */
	@Override
	public boolean isBandwidthOrCountAvailable(String location,SessionMediaType type, double bandwidth) {
		boolean result = true;
		double currentBW = 0.0;
		double currentCount = 0.0;
		BandwidthTemplateDTO template = locQosSvc.getBandWidthTemplate(location);
		if(null == template) {
			return result;
		}
		
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		switch(template.getCacMode()) {
			case PERCENTAGE:
				currentBW = (null != bwInfo) ? bwInfo.getUtilizedBandwidthForMediaType(type) : 0.0;
				result = isBandwidthBelowAllocated(currentBW, bandwidth, template, type);
				break;
			case COUNT:
				currentCount = (null != bwInfo) ? bwInfo.getCountForMediaType(type) : 0.0;
				result = isCountBelowAllocated(currentCount, template, type);
				break;
		}
		return result;
	}
	
	/**
	 * Updates the cached entry in place and then publishes the same object to the distributed map;
	 * a location with no cache entry is ignored, so it must be added through addLocation or a
	 * rebuild first.
	 */
	@Override
	public void consumeBandwidthOrCountAvailable(String location, SessionMediaType type, double bandwidth) {
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if (null == bwInfo) {
			return;
		}
		bwInfo.addBandwidthOrCount(type, bandwidth);
		
		//set bandwidth for the destination Location
		bwUtilMap.put(location, bwInfo);
	}
	
	/**
	 * Mirror of consumeBandwidthOrCountAvailable that subtracts the usage and then republishes the
	 * entry.
	 */
	@Override
	public void reclaimBandwidthOrCountAvailable(String location,
			SessionMediaType type, double bandwidth) {
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if (null == bwInfo) {
			return;
		}
		bwInfo.deleteBandwidthOrCount(type, bandwidth);
		
		//set bandwidth for the destination Location
		bwUtilMap.put(location, bwInfo);
	}
	
	/**
	 * Clears only the two distributed maps; this node's local maps are not touched here.
	 */
	@Override
	public void clearCACMaps() { 
 		bwUtilMap.clear();
 		appShareLearnerDM.clear();
	}
	
	/**
	 * Does nothing if the location is already cached; otherwise it stores a new entry both locally
	 * and in the distributed map.
	 */
	@Override
	public void addLocation(String location) { 
		LocationBandwidthInfo bwInfo = bwUtilLocalCache.get(location);
		if(null != bwInfo){		//already available
			return;
		}
		
		bwInfo = LocationBandwidthInfo.getLocationBandwidthInfo(location);
		bwUtilLocalCache.put(location, bwInfo);
		bwUtilMap.put(location, bwInfo);
	}
	
	/**
	 * Copies app-share changes made by other nodes into appShareLearner; the distributed map stays
	 * the source that each node mirrors.
	 */
	class AppshareLearningListener implements EntryListener<String, Double> {
  		@Override
  		public void added(EntryEvent<String, Double> entry) {
  			if(!isLocal(entry)) {		//ignore local changes
  				appShareLearner.put(entry.getKey(), entry.getValue());
  			}
  		}

  		@Override
  		public void updated(EntryEvent<String, Double> entry) {
  			if(!isLocal(entry)) {		//ignore local changes
  				appShareLearner.put(entry.getKey(), entry.getValue());
  			}
  		}

  		@Override
  		public void removed(EntryEvent<String, Double> entry) {
  			if(!isLocal(entry)) {		//ignore local changes
  				appShareLearner.remove(entry.getKey());
  			}
  		}
  	}
	
	/**
	 * An event with no source node is treated as remote, so it is applied to the local maps.
	 */
	boolean isLocal(final EntryEvent<?, ?> entry)
	{
		final Node source = entry.getSource();
		if ( source == null )
		{
			return false;
		}
		return source.isLocal();
	}
	
	/**
	 * Reports healthy only when the coordination, location, session query, session bandwidth and
	 * HA references are all bound.
	 */
	class HealthMonitor implements HealthMonitorable{

		@Override
		public String id() {
			return APP_ID;
		}

		@Override
		public Health health() {
			if(null != coordinationService && null != locQosSvc && null != sessionQuerySvc && null != sessionBWSvc && null != lyncHAService)
				return Health.healthy();
			else
				return Health.critical(UNHEALTH_REASSON);
		}
	}
	
	private void setReferenceToNull() {
		locQosSvc =null;
	}
	
	/*--- Threads ---*/
    //Thread to re-correct the Bandwidth information across locations
    class BandwidthCorrector implements Runnable {

		/**
		 * Only the leader corrects usage. A run that succeeds, or finds fewer than two locations,
		 * resets cyclesMissed; any exception increments it and waits for the next scheduled run.
		 */
		@Override
		public void run() {
			if(lyncHAService.getRole() != SystemRole.LEADER) {
				LOGGER.info("Not running BW corrector Thread- Reason Not a Leader");
				return;
			}

			try {
				LOGGER.info("Starting BandwidthCorrector Thread");
				List<SubnetListDTO> locations = locQosSvc.getAllSubnetList();
				// Having fewer than two locations counts as a successful cycle, because no usage
				// can be counted between two locations.
				if(locations.isEmpty() || locations.size() <= 1) {
					LOGGER.info("Only [{}] location configured. Not running BW correction", locations.size());
					if(cyclesMissed > 0) {
						LOGGER.info("Bandwidth Corrector Thread running normal now");			
					}
					// The recovery event is logged only if the previous failures had already
					// passed the threshold, which means an alert was raised for them.
					if(cyclesMissed > bwCorrectorThreadMissThreshold) {
						EventLogUtils.logErrorEvent("Bandwidth Corrector Thread running normal now", EventLogArea.CAC_BW_MGR);
					}
					cyclesMissed =0;
					return;
				}
				
				correctBandwidth(locations);
				LOGGER.info("Bandwidth Correction Finished");
				if(cyclesMissed > 0) {
					LOGGER.info("Bandwidth Corrector Thread running normal now");			
				}
				if(cyclesMissed > bwCorrectorThreadMissThreshold) {
					EventLogUtils.logErrorEvent("Bandwidth Corrector Thread running normal now", EventLogArea.CAC_BW_MGR);
				}
				cyclesMissed =0;
			}
			catch(ConnectionException ex) {
				LOGGER.error("Connection Exception while running Bandwidth corrector Thread. Will Try in next Schedule");
				cyclesMissed++;
			}
			catch(Exception e) {
				//generic catch anomaly here for Service not available. Will try again
				LOGGER.error("Exception while running Bandwidth corrector Thread. Will Try in next Schedule");
				cyclesMissed++;
			}
			// Logged on every failing cycle once the threshold is passed; with a threshold of 3,
			// that is cycles 4, 5 and onwards until a success resets the count.
			if(cyclesMissed > bwCorrectorThreadMissThreshold) {
				//Generate Event 
				EventLogUtils.logErrorEvent(String.format("Bandwidth Corrector Thread failed to run for [%d] consecutive cycles", 
						cyclesMissed), EventLogArea.CAC_BW_MGR);
			}
		}
	}
    
    /**
     * A null session list is thrown as a failure, so the corrector counts it as a missed cycle; an
     * empty list returns early and leaves both the cache and the distributed map unchanged.
     */
    private void correctBandwidth(List<SubnetListDTO> locations) throws Exception{
    	//get the new locations and current session information if any
    	List<Session> sessions = sessionQuerySvc.getSessionsByCallStatus(CALL_STATUS_ACTIVE);
    	if(null == sessions) {
    		LOGGER.debug("BandwidthCorrection: No Active Sessions/Error fetching Active Sessions.");
    		throw new Exception("Failed to fetch Active sessions from DB");
    	}
    	else if(sessions.isEmpty())
    		return;
    		
    	try {
    		//re-initialize the local map based on the new location and bandwidth information
    		reInitializeLocalMapForSessions(sessions, locations);
    		// Publishes the rebuilt cache into the distributed map without clearing the map first.
    		reInitializeDMapFromLocalCache();
    	}
    	catch(Exception e) {
			LOGGER.error("Error Correcting Bandwidth");
			if(e instanceof ServiceNotAvailableException) {
				LOGGER.debug("BW corrector thread SNAE[{}]", e.getLocalizedMessage());
			}
			throw e;
		}
    }
    
    /**
     * A failure while removing the location is only logged, and the app-share cleanup below still
     * runs.
     */
    private void handleSubnetsDeletedEvent(String locationName) {
    	try{
	    	//delete the location from the BWUtil Map
	    	if(null != bwUtilLocalCache.get(locationName)) {
	    		bwUtilMap.remove(locationName);
	        	bwUtilLocalCache.remove(locationName);
	    	}
    	}
    	catch(Exception sna) {
    		LOGGER.debug("Error removing Location [{}] from BWUtilMap", locationName);
    		if(sna instanceof ServiceNotAvailableException)
    			LOGGER.debug("SNAE[{}]", sna.getLocalizedMessage());
    	}
    	
    	//delete from the learned App share Map
    	for(String appShareLocKey : appShareLearner.keySet()) {
    		// Any learned key with the name as its source or destination is removed.
    		if(appShareLocKey.startsWith(locationName + LOCATION_SEPERATOR)
    				|| appShareLocKey.endsWith(LOCATION_SEPERATOR + locationName)) {
    			// Removing keys while iterating is allowed because appShareLearner is a
    			// ConcurrentHashMap; deleting "A" removes both "A_B" and "B_A".
    			appShareLearnerDM.remove(appShareLocKey);
    			appShareLearner.remove(appShareLocKey);
    		}
    	}
    }
    
    /*----Setters------*/
    protected void bindCoordinationService(CoordinationService coordinationService) {
    	this.coordinationService = coordinationService;
    }
    
    /**
     * Each unbind clears the field only when it still holds the service being unbound, so a
     * replacement bound earlier is kept; the other unbind methods follow the same pattern.
     */
    protected void unbindCoordinationService(CoordinationService service) {
  	  if (this.coordinationService == service) {
  		this.coordinationService = null;
  	  }
    }
    
	protected void bindLocQosSvc(LocationBWQosService locQosSvc) {
		this.locQosSvc= locQosSvc;
	}

	protected void unbindLocQosSvc(LocationBWQosService service) {
		if (this.locQosSvc == service) {
			this.locQosSvc = null;
		}
	}
	
	protected void bindSessionQueryService(SessionQueryService sessionQuerySvc) {
		this.sessionQuerySvc= sessionQuerySvc;
	}

	protected void unbindSessionQueryService(SessionQueryService service) {
		if (this.sessionQuerySvc== service) {
			this.sessionQuerySvc = null;
		}
	}
	
	protected void bindSessionBandwidthService(SessionBandwidthService sessionBWSvc) {
		this.sessionBWSvc= sessionBWSvc;
	}
	
	protected void unbindSessionBandwidthService(SessionBandwidthService service) {
		if (this.sessionBWSvc== service) {
			this.sessionBWSvc = null;
		}
	}
	
	protected void bindLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService= lyncHAService;
	}
	
	protected void unbindLyncHAService(LyncHAService service) {
		if (this.lyncHAService== service) {
			this.lyncHAService = null;
		}
	}
	
	protected void bindAppService(AppService appService) {
		this.appService = appService;
	}
	 
	protected void unbindAppService(AppService service) {
		if (this.appService == service){
			this.appService = null;
		}
	}
	
	protected void bindHealthService(HealthService healthSvc) {
		this.healthSvc= healthSvc;
	}
	
	protected void unbindHealthService(HealthService service) {
		if (this.healthSvc== service) {
			this.healthSvc = null;
		}
	}
	
	/**
	 * Stores the object received from other nodes as this node's cache entry, so later consume and
	 * reclaim calls on this node update that object.
	 */
	class BandwidthListener implements EntryListener<String, LocationBandwidthInfo>{

		@Override
		public void added(EntryEvent<String, LocationBandwidthInfo> entry) {
			if(!isLocal(entry)) {		//ignore local changes
				bwUtilLocalCache.put(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void updated(EntryEvent<String, LocationBandwidthInfo> entry) {
			if(!isLocal(entry)) {		//ignore local changes
				bwUtilLocalCache.put(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void removed(EntryEvent<String, LocationBandwidthInfo> entry) {
			if(!isLocal(entry)) {		//ignore local changes
				bwUtilLocalCache.remove(entry.getKey());
			}
		}
		
	}
	
	/**
	 * Event Listener for Role Change from HA Service
	 */
	class RoleChangeListener implements HAEventListener{

		@Override
		public void statusChange(SystemStatus status, boolean isSelf,
				Id<SystemInformation, UUID> instanceId) {
			//status changes are not handled
		}

		/**
		 * The work is passed to the single role-change thread, so the callback returns at once;
		 * the handler runs the same way whether the change is for this node or for another one,
		 * since isSelf is only logged.
		 */
		@Override
		public void roleChange(SystemRole role, boolean isSelf,
				Id<SystemInformation, UUID> instanceId) {
			LOGGER.info("CACBWHAListener:Role Changed to [{}] isSelf [{}]", role.name(), isSelf);
			roleChgEvtSvc.execute(new RoleChangeHandler(role));
		}

		@Override
		public String getListenerName() {
			return getClass().getCanonicalName();
		}
		
	}
	
	/**
	 * Role Change Event Handler thread Service
	 * Re-initializes the local cache from the active Sessions and, unless a member,
	 * restarts the bandwidth corrector
	 */
	class RoleChangeHandler implements Runnable {
		/**
		 * The MEMBER default is always overwritten by the constructor argument.
		 */
		SystemRole role = SystemRole.MEMBER;
		
		RoleChangeHandler(SystemRole role) {
			this.role = role;
		}

		/**
		 * The cache is rebuilt only when there are at least two locations and a non-empty list of
		 * active sessions; any failure keeps the old values.
		 */
		@Override
		public void run() {	
			//re-initialize local cache from the active Sessions
			try {
				List<SubnetListDTO> locationNames = locQosSvc.getAllSubnetList();
				if(locationNames.size() > 1) {
					List<Session> activeSessions = sessionQuerySvc.getSessionsByCallStatus(CALL_STATUS_ACTIVE);
					if(!activeSessions.isEmpty()) {
						reInitializeLocalMapForSessions(activeSessions, locationNames);
						LOGGER.info("CAC:Re-initalize local cache on Role Change Successful!!!");
					}
				}
			}
			catch(ConnectionException e) {
				LOGGER.info("Not able re-initialise Local Cache. Continuing with Old values");
			}
			catch(Exception e) {
				LOGGER.info("Not able re-initialise Local Cache. Continuing with Old values");
			}
			
			// Members stop here; any other role gets a fresh corrector schedule, and the corrector
			// itself still checks for LEADER on every run.
			if(role == SystemRole.MEMBER) {
				return;
			}
			
			try{
				ses.shutdownNow();
			}
			catch(Exception e){
				LOGGER.debug("Exception on shutting executor");
			}
	 		// The old scheduler is discarded before the enable check, so a disabled corrector
	 		// leaves ses null after a role change.
	 		ses = null;
	 		
	 		//schedule the bandwidth corrector thread to run at fixed rate
			if(!isBWCorrectorEnabled)
				return;
	 		
	 		if(null==ses) {
	 			ses = Executors.newScheduledThreadPool(1, NamedThreadFactory.namedThreads("BWCorrectorSvc"));
	 		}
	 		LOGGER.info("Starting Bandwidth corrector service");
	 		
	 		//schedule the thread to correct periodically
			ses.scheduleAtFixedRate(bwCorrector, bwCorrectorThreadInitialInterval
			 			, bwCorrectorThreadInterval, TimeUnit.MINUTES);
		}
	}

}
