/*
 * Raises QoE alarms from call quality by counting each low-MOS call against the locations at both
 * ends of the call. The LocationQoeAlarm objects in locationQoeMap do the counting. There is one
 * per subnet list name, plus a "Global" entry for addresses that match no subnet list. The stored
 * configuration controls the whole lifecycle: activate and refresh load it, rebuild the map, and
 * only then register for session and subnet-list events. A null configuration leaves everything
 * stopped. Configuration and window changes are persisted, written to the event log, sent to HA
 * peers when teamed, and applied through refresh, which tears down and rebuilds every location.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LocationBWTemplatesChangeListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.SessionListener;
import com.hp.lyncqos.bl.ha.ConfigChangeEventInfo;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.LyncQoeAlarmDatabaseService;
import com.hp.lyncqos.model.LocationBWTemplatesChangeEvent;
import com.hp.lyncqos.model.LyncSessionEvent;
import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
import com.hp.lyncqos.model.dto.QoeAlarmWindowDTO;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.model.proto.ConfigChangeEvents;
import com.hp.util.ip.IpAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
 * Declarative-services component exposing the alarm service while also listening for session
 * quality updates and subnet-list template changes.
 */
@Component
@Service
public class LyncQoeAlarmManager implements LyncQoeAlarmService, SessionListener, LocationBWTemplatesChangeListener{

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(LyncQoeAlarmManager.class);
    
    /**
     * Every configuration saved through updateQoeAlarmConfig is stamped with this same id.
     */
    private static final Long ID = 1234567890l;
    
    /**
     * These mandatory references are dynamic, so the bind and unbind methods can swap them while
     * the component runs; volatile makes each swap visible to event threads.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncQoeAlarmDatabaseService lyncQoeAlarmDatabaseService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LocationBWQosService locationBWQosService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncSessionService sessionService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncHAService haSvc;
    
    /**
     * This value is changed by updateWindowSizeAndCoolDownTime and is only picked up by
     * LocationQoeAlarm instances created afterwards.
     */
    private long WINDOW_SIZE = 300000; //300 sec 5 minutes

    /**
     * Derived once at construction: 300000 × 1.5 = 450000 ms. A later window change does not
     * rescale it; it is set on its own.
     */
    private long COOL_DOWN_TIME = (long) (WINDOW_SIZE * 1.5);
    
    private static final int CORE_THREAD_POOL_SIZE = 4;
    private static final int MAX_THREAD_POOL_SIZE = 16;
    private static final long KEEP_ALIVE_TIME = 100;
    /**
     * Map key used when an endpoint address belongs to no subnet list; updateLocations always
     * creates this entry first.
     */
    private static final String GLOBAL = "Global";

    /** lync QoE alarm configuration. */
    private LyncQoeAlarmConfigDTO qoeAlarmConfig;

    /**
     * Worker pool shared by every LocationQoeAlarm; it is final, so it lives as long as this
     * component instance.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE, KEEP_ALIVE_TIME,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    
    /** The scheduled executor service. */
    private final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(CORE_THREAD_POOL_SIZE);
    
    /**
     * Keyed by subnet list name; it is filled by updateLocations and the subnet-list add event,
     * and emptied by shutDown.
     */
    ConcurrentHashMap<String,LocationQoeAlarm> locationQoeMap = new ConcurrentHashMap<String,LocationQoeAlarm>();
    
  
    /**
     * Listeners are registered only when a configuration exists, so no session event reaches an
     * empty map.
     */
    @Activate
    public void activate() throws Exception {
       
        LOGGER.info("[QOEALARM] LYNC QOE alarm SERVICE STARTED");
        // Lets even the four core threads exit after 100 ms idle.
        executor.allowCoreThreadTimeOut(true);
        qoeAlarmConfig = getConfig();
        if (qoeAlarmConfig == null) {
            // The map is still empty here, so this call only makes sure the listeners are
            // unregistered.
            shutDown(true);
            return;
        }
        // As in refresh, listeners are added only after the map is filled.
        updateLocations();
        locationBWQosService.registerForSubnetListBWTemplateChangeListener(this);
        sessionService.addListener(this);
    }
    
    @Deactivate
    public void deactivate() {
    	// Passing false stops each location without clearing its tables, unlike refresh and
    	// subnet-list deletion.
    	shutDown(false);
        scheduledExecutorService.shutdown();
        executor.shutdown();
    }

    /**
     * Listeners are removed before the locations stop, so no new call or subnet event reaches a
     * location being shut down; the map is then emptied for a rebuild.
     */
    private void shutDown(boolean clearTables) {
        LOGGER.info("[QOEALARM] .shutdown({})", clearTables);
        locationBWQosService.unRegisterForSubnetListBWTemplateChangeListener(this);
        sessionService.removeListener(this);
        for(Map.Entry<String, LocationQoeAlarm> entry : locationQoeMap.entrySet()) {
        	entry.getValue().shutDown(clearTables);
        }
        locationQoeMap.clear();
    }
    
    /**
     * The argument is modified (its id is set) and saved. After that, refresh reloads the
     * configuration from the database instead of using the argument directly. Failures surface as
     * exceptions; otherwise the result is always true.
     */
    public boolean updateQoeAlarmConfig(LyncQoeAlarmConfigDTO qoeAlarmConfig) throws Exception {
        qoeAlarmConfig.setId(ID);

        lyncQoeAlarmDatabaseService.updateQoeAlarmConfig(qoeAlarmConfig);
        
        // this.qoeAlarmConfig is the old setting and the parameter is the new one; values of zero
        // or less print as a blank, e.g. old MinMOS 3.5 cleared to 0 logs '3.5' to ' '.
        final String eventlogMsg = "QoE alarm Configuration changed : { " + "Min MOS Score : '"
                + (this.qoeAlarmConfig != null && this.qoeAlarmConfig.getMinMOS() > 0 ? String.valueOf(this.qoeAlarmConfig.getMinMOS()) : " ")
                + "' to '" + (qoeAlarmConfig.getMinMOS() > 0 ? String.valueOf(qoeAlarmConfig.getMinMOS()) : " ") + "' , Min Calls for Warning : '"
                + (this.qoeAlarmConfig != null && this.qoeAlarmConfig.getMinCallsForWarning() > 0 ? String
                        .valueOf(this.qoeAlarmConfig.getMinCallsForWarning()) : " ")
                + "' to '"
                + (qoeAlarmConfig.getMinCallsForWarning() > 0 ? String.valueOf(qoeAlarmConfig.getMinCallsForWarning()) : " ") + "' , Min Calls for Critical : '"
                + (this.qoeAlarmConfig != null && this.qoeAlarmConfig.getMinCallsForCritical() > 0 ? String.valueOf(this.qoeAlarmConfig
                        .getMinCallsForCritical()) : " ")
                + "' to '"
                + (qoeAlarmConfig.getMinCallsForCritical() > 0 ? String.valueOf(qoeAlarmConfig.getMinCallsForCritical()) : " ") + "' }";
        
        EventLogUtils.logInfoEvent(eventlogMsg, EventLogArea.CONFIGURATION);

        // Peers get a refresh event only in a teamed setup, so they reload the same stored
        // configuration.
        if(haSvc.isTeamed()) {
            haSvc.publish(new ConfigChangeEventInfo(ConfigChangeEvents.EventType.LYNC_QOS_QOEALARM_REFRESH));
        }
        
        refresh();
        
        return true;
    }
    
    /**
     * Returns an empty DTO rather than null when nothing is stored; read errors are logged and
     * written to the event log, then rethrown to the caller.
     */
    public LyncQoeAlarmConfigDTO getQoeAlarmConfig() throws Exception{
        try {
            LyncQoeAlarmConfigDTO qoeAlarmConfigDTO = getConfig();
            if (qoeAlarmConfigDTO != null) {
                return qoeAlarmConfigDTO;
            } else {
                return new LyncQoeAlarmConfigDTO();
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to fetch Qoe alarm Configuration", e);
            EventLogUtils.logErrorEvent("Unable to fetch Qoe alarm Configuration" + e, EventLogArea.OTHERS);
            throw e;
        }
    }
    
    private LyncQoeAlarmConfigDTO getConfig() throws Exception {
         return lyncQoeAlarmDatabaseService.getQoeAlarmConfig();
    }
    
    /**
     * Only calls strictly below the threshold count: with MinMOS 3.0, a call at 2.9 is counted and
     * one at 3.0 is not.
     */
    private void addCall(String sessionId , double mos , IpAddress fromIp , IpAddress toIp) {
       
        if(mos < qoeAlarmConfig.getMinMOS()) {
        	String fromLocationName = locationBWQosService.getSubnetListNameByIP(fromIp);
        	String toLocationName = locationBWQosService.getSubnetListNameByIP(toIp);
        	if(fromLocationName == null) {
        	    fromLocationName = GLOBAL;
        	}
        	if(toLocationName == null) {
        	    toLocationName = GLOBAL;
        	}
        	// Counting once here keeps a call inside a single location from being added twice to
        	// the same alarm.
        	if(fromLocationName.equals(toLocationName)) {
        		locationQoeMap.get(fromLocationName).handleCall(sessionId);
        	} else {
        		locationQoeMap.get(fromLocationName).handleCall(sessionId);
        		locationQoeMap.get(toLocationName).handleCall(sessionId);
        	}
        }
    }

	@Override
	public void refresh() {
		try {
		    // The configuration is read before anything is torn down, so a read failure leaves the
		    // running locations untouched.
		    qoeAlarmConfig = getConfig();
	        // Every refresh clears the location tables, even when the configuration is unchanged.
	        shutDown(true);
	        if (qoeAlarmConfig != null) {
	        	LOGGER.debug("[QOEALARM] QOE alarm CONFIG : " + qoeAlarmConfig.getMinCallsForCritical() + " " + qoeAlarmConfig.getMinCallsForWarning() + " " + qoeAlarmConfig.getMinMOS());
	        	updateLocations();
	        	locationBWQosService.registerForSubnetListBWTemplateChangeListener(this);
	        	sessionService.addListener(this);
	        } else {
	        	LOGGER.debug("[QOEALARM] NULL CONFIG");
	        }
		}catch(Exception e) {
			// A failure after the shutdown leaves alarming stopped, so it is passed on to the caller.
			LOGGER.error("Error Refreshing Qoe alarm : {}", e.getMessage());
			throw new IllegalStateException("Error Refreshing Qoe alarm", e);
		}
	}
	
	/**
	 * Global is added first, then one entry per subnet list; a list with the same name replaces an
	 * earlier entry. Each entry gets the current configuration, the shared pools and the current
	 * window and cool-down times.
	 */
	private void updateLocations() throws Exception {
		LOGGER.info("[QOEALARM] GETTING ALL SUBNET LISTS");
		locationQoeMap.put(GLOBAL, new LocationQoeAlarm(GLOBAL, qoeAlarmConfig,executor,scheduledExecutorService,lyncQoeAlarmDatabaseService,WINDOW_SIZE,COOL_DOWN_TIME));
		for(SubnetListDTO subnetList : locationBWQosService.getAllSubnetList()) {
			locationQoeMap.put(subnetList.getName(), new LocationQoeAlarm(subnetList.getName(), qoeAlarmConfig,executor,scheduledExecutorService,lyncQoeAlarmDatabaseService,WINDOW_SIZE,COOL_DOWN_TIME));
		}
	} 
	
	/**
	 * Once the stored configuration is removed, refresh reads null and leaves alarming stopped.
	 * Any exception, including a failed refresh, is logged and returns false instead of
	 * propagating.
	 */
	public boolean clearQoeAlarmConfig() {
		try {
		    lyncQoeAlarmDatabaseService.clearQoeAlarmConfig();
	        
	        EventLogUtils.logInfoEvent("QoE alarm Disabled.", EventLogArea.CONFIGURATION);

                if (haSvc.isTeamed()) {
                    haSvc.publish(new ConfigChangeEventInfo(ConfigChangeEvents.EventType.LYNC_QOS_QOEALARM_REFRESH));
                }
		        
		    refresh();
		    return true;
		} catch(ConnectionException e) {
			LOGGER.error("Unable to clear Qoe alarm Configuration:ConnectionException [{}]", e.getMessage());
			return false;
		} catch (Exception e) {
			LOGGER.error("Unable to clear Qoe alarm Configuration [{}]", e.getMessage());
			return false;
		}
	}
	
	/**
	 * A new subnet list gets a fresh alarm built with the current settings, a changed list has its
	 * state reset, and a deleted list is stopped with its tables cleared before removal. Other
	 * event types are ignored.
	 */
	@Override
	public void onLocationBWTemplatesChange(LocationBWTemplatesChangeEvent event) {
		SubnetListDTO subnet = event.getAssociatedSubnetList();
		switch(event.getEvent()) {
			case SUBNETLIST_ADD_EVT :
				locationQoeMap.put(subnet.getName(), new LocationQoeAlarm(subnet.getName(),qoeAlarmConfig,executor,scheduledExecutorService,lyncQoeAlarmDatabaseService,WINDOW_SIZE,COOL_DOWN_TIME));
				break;
			case SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED : 
				locationQoeMap.get(subnet.getName()).reset();
				break;
			case SUBNETLIST_DELETED_EVT :
				locationQoeMap.get(subnet.getName()).shutDown(true);
				locationQoeMap.remove(subnet.getName());
				break;
			default:
				break;
		}
	}

    /**
     * Only the window size reaches the database, converted from milliseconds to seconds, e.g.
     * 600000 becomes 600. The refresh then rebuilds every location with both new values.
     */
    public boolean updateWindowSizeAndCoolDownTime(QoeAlarmWindowDTO qoeAlarmWindowDTO) throws Exception {
        WINDOW_SIZE = qoeAlarmWindowDTO.getWindowSize();
        COOL_DOWN_TIME = qoeAlarmWindowDTO.getCoolDownTime();
        lyncQoeAlarmDatabaseService.changeWindowSize((int) (WINDOW_SIZE/1000));
        EventLogUtils.logInfoEvent("QoE alarm Internal Configuration Changed - Restarting", EventLogArea.CONFIGURATION);
        refresh();
        return true;
    }
    
    /**
     * Reports the in-memory values, which start at 300000 and 450000 on each new component
     * instance until updated.
     */
    public QoeAlarmWindowDTO getWindowSizeAndCoolDownTime() throws Exception {
        QoeAlarmWindowDTO qoeAlarmWindowDTO = new QoeAlarmWindowDTO();
        qoeAlarmWindowDTO.setWindowSize(WINDOW_SIZE);
        qoeAlarmWindowDTO.setCoolDownTime(COOL_DOWN_TIME);
        return qoeAlarmWindowDTO;
    }
    
    /**
     * Returns null for a name with no entry, such as a deleted list or any name while no
     * configuration is stored.
     */
    public QoeAlarmFlag getQoeStatus(String locationName) {
        LocationQoeAlarm location = locationQoeMap.get(locationName);
        return  location != null ? location.getQoeFlag() : null;
    }
 

    /**
     * The session's from and to addresses are parsed into IpAddress values so they can be matched
     * to subnet lists.
     */
    @Override
    public void onSessionEvent(LyncSessionEvent event) {
        /** to ensure we only treat qualityupdate and ignore other session SessionEventTypes*/
        if (event.getType() == LyncSessionEvent.SessionEventType.SESSION_QUALITY_UPDATE) {
            final Session session = event.getSession();
            addCall(session.getSessionId() , session.getOverallAvgMOS() , IpAddress.valueOf(session.getFromIP()) , IpAddress.valueOf(session.getToIP()));
        }
    }
    /**
     * Plain setters that assign the same fields as the bind methods below.
     */
    protected void setLyncQoeAlarmDatabaseService(LyncQoeAlarmDatabaseService lyncQoeAlarmDatabaseService) {
        this.lyncQoeAlarmDatabaseService = lyncQoeAlarmDatabaseService;
    }
    protected void setLocationBWQosService(LocationBWQosService locationBWQosService) {
        this.locationBWQosService = locationBWQosService;
    }
    protected void setSessionService(LyncSessionService sessionService) {
        this.sessionService = sessionService;
    }
    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }
    /**
     * Called by the component runtime when a matching service becomes available.
     */
    protected void bindLyncQoeAlarmDatabaseService(LyncQoeAlarmDatabaseService lyncQoeAlarmDatabaseService) {
        // Set a reference
        this.lyncQoeAlarmDatabaseService = lyncQoeAlarmDatabaseService;
    }
    
    /**
     * The identity check means a late unbind of an old instance, arriving after its replacement
     * was bound, does not erase the new reference.
     */
    protected void unbindLyncQoeAlarmDatabaseService(LyncQoeAlarmDatabaseService service) {
        // Only clear if the instance is the same
        if (this.lyncQoeAlarmDatabaseService == service)
            this.lyncQoeAlarmDatabaseService = null;
    }
    
    protected void bindLocationBWQosService(LocationBWQosService locationBWQosService) {
        // Set a reference
        this.locationBWQosService = locationBWQosService;
    }
    
    protected void unbindLocationBWQosService(LocationBWQosService service) {
        // Only clear if the instance is the same
        if (this.locationBWQosService == service)
            this.locationBWQosService = null;
    }
    
    protected void bindSessionService(LyncSessionService sessionService) {
        // Set a reference
        this.sessionService = sessionService;
    }
    
    protected void unbindSessionService(LyncSessionService service) {
        // Only clear if the instance is the same
        if (this.sessionService == service)
            this.sessionService = null;
    }
    
    protected void bindHaSvc(LyncHAService haSvc) {
        // Set a reference
        this.haSvc = haSvc;
    }
    
    protected void unbindHaSvc(LyncHAService service) {
        // Only clear if the instance is the same
        if (this.haSvc == service)
            this.haSvc = null;
    }
}
