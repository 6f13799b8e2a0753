/*
 * Tracks call sessions from start to end: it persists start, port-update, quality and end messages
 * through the session DAO, asks the CAC service for bandwidth on each side, and builds QoS
 * policies that the QoS service turns into flows. Three in-memory maps (user to session ids,
 * client IP to session ids, session id to message status) are written locally and mirrored into
 * distributed maps, whose entry listeners copy changes made on other team members back into the
 * local maps. OpenFlow flow-removed messages caused by idle timeout are handed to a worker pool,
 * which ends the matching session abnormally. activate wires the distributed maps and must run
 * before any map method is used, since deactivate nulls every map. Several steps run only on the
 * team leader, and a role-change listener rebuilds state when this node becomes leader.
 */
package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.api.SessionListener;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.LyncSessionEvent;
import com.hp.lyncqos.model.QoSPolicy;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionFilterFactory;
import com.hp.lyncqos.model.SessionMessageStatus;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.TeamSessionEvent;
import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.EndSessionMessageDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.QoSAlgorithm;
import com.hp.lyncqos.model.dto.QualityUpdateMessageDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.lyncqos.model.dto.VPNType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.QueueEvent;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.FlowRemovedReason;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowRemoved;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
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
import com.hp.util.ip.Subnet;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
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
 * Aruba Optimizer session manager to track sessions
 */

@Component(enabled = true)
@Service
public class LyncSessionManager implements LyncSessionService, MessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LyncSessionManager.class);
    /**
     * Only read and replaced through getFilterFactory and setFilterFactory; no session path in
     * this class consults it.
     */
    private SessionFilterFactory filterFactory = new SessionFilterFactory();
    
    public static final Long JITTER_GOOD = 20l;
    public static final Long JITTER_BAD = 45l;
    public static final int MAX_SESSION = 1000;
    /**
     * Group name and priority recorded for a caller when the user group service finds no group for
     * the user part of the URI.
     */
    private static final String DEFAULT_NAME = "def-grp-name";
    private static final String DEFAULT = "default";
    /**
     * Compared case-insensitively against flow dpids so that switches the flow lookup could not
     * resolve are not written to the priority media map.
     */
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Call-status codes written on persisted sessions; every end and update path first checks a
     * stored row against the ACTIVE code and skips rows that are not active.
     */
    private static final String ACTIVE = SessionStatus.ACTIVE.getCode();
    private static final String INACTIVE = SessionStatus.IN_ACTIVE.getCode();
    /**
     * Used both as the health monitor id, so deactivate can remove the monitor by id, and as the
     * HA listener name.
     */
    private static final String APP_ID = LyncSessionManager.class.getCanonicalName();
    private static final String LYNC_SESSION_MGR_SERVICE_ERROR = "Lync session manager service is in unhealthy state.";
    private static final String GETTING_DISTRIBUTED_MAPS = "Lync Session Manager - Initializing distributed maps failed.";
    /**
     * Format strings for warn events in the event log; the single %s always receives the session
     * id of the message that failed to persist.
     */
    private static final String CREATE_SESSION_FAILED = "Failed to create session [%s] in database.";
    private static final String END_SESSION_FAILED = "Failed to update end session [%s] in database.";
    private static final String QUALITY_SESSION_FAILED = "Failed to update quality session [%s] in database";
    private static final String UPDATE_SESSION_FAILED = "Failed to update session [%s] in database.";
    

    /**
     * Registered with the health service in activate and removed by APP_ID in deactivate; its
     * health() result depends on which service references are currently bound.
     */
    private final HealthMonitor healthMonitor = new HealthMonitor();

    //distributed map & corresponding namespaces 
    private static final String SESSIONS_MAP = "SESSIONS_MAP_LYNCSESSION_MANAGER";
    /**
     * The user map namespace is tied to this class as a replicated process, while the sessions and
     * clients maps use fixed namespace names, so every team member resolves the same three shared
     * maps.
     */
    private static final Namespace USERMAP      = Namespace.forReplicatedProcess(LyncSessionManager.class);
    private static final Namespace NAMESPACE_SESSIONS_MAP = Namespace.valueOf(SESSIONS_MAP);
    private static final String CLIENT_MAP = "CLIENTS_MAP_LYNCSESSION_MANAGER";
    private static final Namespace CLIENTMAP = Namespace.valueOf(CLIENT_MAP);

    /**
     * Dynamic references can be rebound by the component runtime on another thread, so they are
     * volatile; each has a bind/unbind pair further down.
     */
    @Reference(name = "HealthService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile SessionQueryService sessionQueryService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile SessionBandwidthService sessionBandwidthService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile QosService qosService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LocationBWQosService locQosService;

    @Reference(name = "CACService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile CACService cacService;

    /**
     * Optional reference, so it may be absent; areServicesHealthy still reports the component as
     * critical when it is not bound.
     */
    @Reference(name="VegaNetworkService", cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile VegaNetworkService networkService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile VegaLicensingService licensingService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile UserGroupService userGroupService;
    
    /**
     * Optional reference: only when it is bound at activation does the manager register for
     * flow-removed messages and start the coercer.
     */
    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService controllerService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile CoordinationService coordinationService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService haSvc;

    @Reference(name="AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile AppService appService;

    /**
     * Created on demand by startCoercer and discarded by stopCoercer; a non-null value means a
     * periodic coerce schedule is running.
     */
    protected SessionCoercer coercer = null;

    //listeners to register and notify
    protected List<SessionListener> listeners = new ArrayList<>();

    //list of users from active sessions
    Map<String, Set<String>> activeUserMap = new ConcurrentHashMap<>();
    /**
     * Shared copy of activeUserMap; each local change writes the whole updated set here, and
     * ActiveSessionUserListener applies changes from other nodes to the local map.
     */
    DistributedMap<String, Set<String>> activeUserDistMap = null;

    // map of IP address of client and session IDs for that client
    Map<String, Set<String>> clientSessionMap = new ConcurrentHashMap<>();
    DistributedMap<String, Set<String>> clientSessionDistMap = null;

    //map of sessions for which both start and end are not received.
    private Map<String, SessionMessageStatus> sessionsMap = new ConcurrentHashMap<>();
    DistributedMap<String, SessionMessageStatus> sessionsDMMap = null;
    /**
     * Listeners copy entries written by other nodes into the local maps; events that originate on
     * this node are skipped because the local map was already updated first.
     */
    private EntryListener<String, SessionMessageStatus> sessionsListener = new SessionsListener();
    
    private EntryListener<String, Set<String>> activeSessionUserListener = new ActiveSessionUserListener();
    private EntryListener<String, Set<String>> clientSessionListener = new ClientSessionListener();

    /**
     * Created in activate and handed to the HA service; deactivate removes it and nulls the field.
     */
    HAEventListener roleChangeListener = null;
    
    
    //Flow entry removal handler
    private static final String THREAD_POOL_FACTORY_NAME = "FlowRemEventHandler";
    /**
     * With the unbounded LinkedBlockingQueue used in initExecutorServices, ThreadPoolExecutor
     * queues extra flow-removed tasks once the four core threads are busy instead of adding
     * threads up to the maximum; idle threads above core time out after KEEP_ALIVE_TIME seconds.
     */
    private static final int CORE_THREAD_POOL_SIZE = 4;
    private static final int MAX_THREAD_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 60;
    private ExecutorService flowRemEventWorkerPool = null;

    /**
     * Deserializes a SessionMessageStatus by reading one object from the stream and casting it; a
     * class mismatch surfaces as ClassCastException.
     */
    private static final StandardSerializer.ReadStrategy<SessionMessageStatus> sessionMessageStatusSerializingStratergy = new StandardSerializer.ReadStrategy<SessionMessageStatus>(){
        @Override
        public SessionMessageStatus read(ObjectInputStream sessionMessageStatusStream) 
                throws ClassNotFoundException, IOException{
            return (SessionMessageStatus)sessionMessageStatusStream.readObject();
            }
        };

    /**
     * Registered with the coordination service in activate so SessionMessageStatus values stored
     * in the shared sessions map can be serialized; deactivate unregisters it by class.
     */
    final Serializer<SessionMessageStatus> sessionMessageStatusSerializer = StandardSerializer.getInstance(sessionMessageStatusSerializingStratergy);

    /**
     * Startup order: health monitor, HA listener, the three distributed maps with their listeners,
     * a leader-only wipe of the shared maps, a rebuild from the database, then flow-removed
     * listening with the coercer, and finally the worker pool.
     */
    @Activate
    public void activate() {
        LOGGER.info("Activate Skype for Business SessionManager");

        if (healthService != null) {
            healthService.addHealthMonitor(healthMonitor);
        }
        roleChangeListener = new RoleChangeListener();

        if(haSvc != null) {
            haSvc.addHAEventListener(roleChangeListener);
        }

        if (coordinationService != null) {
        	activeUserDistMap = coordinationService.getMap(USERMAP);
        	// Registered right after the first map lookup and before the sessions map is obtained,
        	// so SessionMessageStatus values can be serialized once sessionsDMMap is in use.
        	coordinationService.registerSerializer(sessionMessageStatusSerializer, SessionMessageStatus.class);
        	if (activeUserDistMap == null) {
        		// A failed lookup only logs an error event; the field stays null and later writes
        		// to that map throw, which the callers' catch blocks absorb.
        		EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
        	}
        	else {
        		activeUserDistMap.register(activeSessionUserListener);
        	}
        	
        	clientSessionDistMap = coordinationService.getMap(CLIENTMAP);
        	if (clientSessionDistMap == null) {
        		EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
        	}
        	else {
        		clientSessionDistMap.register(clientSessionListener);
        	}
        	
        	sessionsDMMap = coordinationService.getMap(NAMESPACE_SESSIONS_MAP);
        	if (sessionsDMMap == null) {
        		EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
        	}
        	else {
        		sessionsDMMap.register(sessionsListener);
        	}
        	// Runs after all three maps are wired, so a leader starts from empty shared maps
        	// before populateActiveUsersMap refills them from the database.
        	clearDistributedCache();
        }
        
        // Runs even without a coordination service; the rebuild reads ACTIVE sessions from the
        // database and, on the leader, writes them into the shared maps.
        populateActiveUsersMap();

        if(controllerService != null) {
            // Subscribes only to FLOW_REMOVED messages; event() filters these further before any
            // work is queued.
            controllerService.addMessageListener(this, new HashSet<>(Arrays.asList(MessageType.FLOW_REMOVED)));
            startCoercer();
        }
        initExecutorServices();
        LOGGER.info("Skype for Business SessionManager activated");

    }

    /**
     * Guarded by the null check, so repeated calls keep a single coercer and a single periodic
     * schedule.
     */
    private void startCoercer() {
        if(coercer == null) {
            coercer = new SessionCoercer(controllerService, networkService, this, haSvc);
            coercer.startCoercePeriodically();
        }
    }

    /**
     * Creates the pool once; a second call while the pool exists is a no-op.
     */
    private void initExecutorServices() {
        if (flowRemEventWorkerPool == null) {
            flowRemEventWorkerPool = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.namedThreads(THREAD_POOL_FACTORY_NAME));
        }
    }

    /**
     * shutdownNow interrupts running tasks and discards queued flow-removed tasks, so sessions
     * awaiting abnormal end in the queue are not processed.
     */
    private void shutdownExecutorServices() {
        if (flowRemEventWorkerPool != null) {
            flowRemEventWorkerPool.shutdownNow();
        }
        flowRemEventWorkerPool = null;
    }

    /**
     * Only the leader clears, so followers never wipe state the leader owns; the clears share one
     * try, so if the first throws the remaining maps are left as they are, and only
     * ServiceNotAvailableException is logged.
     */
    private void clearDistributedCache() {
    	// clear this cache only if it is leader
    	if (haSvc.getRole() == SystemRole.LEADER) {
    		try {
		    	activeUserDistMap.clear();
		    	sessionsDMMap.clear();
		    	clientSessionDistMap.clear();
    		}
    		catch (Exception ex) {
    			if (ex instanceof ServiceNotAvailableException) {
    				LOGGER.warn("clearDistributedCache::ServiceNotAvailableException[{}]", ex.getMessage());
    			}
    			
    		}
    	}
    }
    
    /**
     * The worker pool is stopped first, before the maps are set to null at the end; if the
     * application is still ACTIVE while this component goes away, health is reported critical
     * before the monitor is removed.
     */
    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivate Skype for Business SessionManager");

        shutdownExecutorServices();

        if (appService != null) {
            Application.State state = appService.state("com.hp.lyncqos");
            LOGGER.info("APP status: {}", state);
            if (state == Application.State.ACTIVE) {
                healthService.updateHealth(APP_ID, Health.critical(LYNC_SESSION_MGR_SERVICE_ERROR));
            }
        }
        if (healthService != null) {
            healthService.removeHealthMonitor(APP_ID);
        }
        if(haSvc != null) {
            haSvc.removeHAEventListener(roleChangeListener);
            roleChangeListener = null;
        }
        if (controllerService != null)
        	controllerService.removeMessageListener(this);
        stopCoercer();

        if (coordinationService != null) {
        	// Undoes the registration made in activate so the serializer does not outlive this
        	// component.
        	coordinationService.unregisterSerializer(SessionMessageStatus.class);
        }
        if (activeUserDistMap != null) {
    		activeUserDistMap.unregister(activeSessionUserListener);
    		activeUserDistMap = null;
    	}
    	if (sessionsDMMap != null) {
    		sessionsDMMap.unregister(sessionsListener);
    		sessionsDMMap = null;
    	}

    	if (clientSessionDistMap != null) {
    		clientSessionDistMap.unregister(clientSessionListener);
    		clientSessionDistMap = null;
    	}
    	// Local maps are nulled last; addConcurrentUser and deleteConcurrentUser check
    	// activeUserMap for null and return early after this point.
    	activeUserMap = null;
    	sessionsMap = null;
    	clientSessionMap = null;
    }

    private void stopCoercer() {
        if(coercer != null) {
            coercer.stopCoercePeriodically();
            coercer = null;
        }
    }

    /**
     * Initialize sessionQueryService service aka Dao
     * @param service
     */
    protected void bindSessionQueryService(SessionQueryService service) {
        sessionQueryService = service;
    }

    /**
     * Clears the field only when the departing service is the bound one, so a replacement bound
     * before the old one is unbound is not lost; every unbind method below follows this rule.
     */
    protected void unbindSessionQueryService(SessionQueryService service) {
        if (sessionQueryService == service)
            sessionQueryService = null;
    }

    /**
     * Initialize sessionBandwidthService service aka DAO
     * @param service
     */
    protected void bindSessionBandwidthService(SessionBandwidthService service) {
        sessionBandwidthService = service;
    }

    protected void unbindSessionBandwidthService(SessionBandwidthService service) {
        if (sessionBandwidthService == service)
            sessionBandwidthService = null;
    }
    /**
     * Initialize UserGroup service
     * @param service
     */
    protected void bindUserGroupService(UserGroupService service) {
        userGroupService = service;
    }

    protected void unbindUserGroupService(UserGroupService service) {
        if (userGroupService == service)
            userGroupService = null;
    }

	/**
	 * When the criteria carry no limit, the caller's criteria object is modified to use a limit of
	 * 10000 before the DAO range query runs.
	 */
	public List<Session> getSessions(SessionCriteriaDTO criteria) throws Exception {
	    List<Session> query = null;
	
	    if (criteria.getLimit() == null) {
	        criteria.setLimit(Integer.valueOf(10000));
	    }
	
	    query = this.sessionQueryService.getSessionsInRangeWithCriteria(criteria);
	
	    return query;
	}

	@Override
	public Session getSessionById(String sessionId) throws Exception {
		return this.sessionQueryService.getSessionsbById(sessionId);
	}

	@Override
	public List<Session> getSessionsByCallStatus(String callStatus) throws Exception {
		return this.sessionQueryService.getSessionsByCallStatus(callStatus);
	}
	
	/**
	 * Any failure in the query or the conversion is logged and turned into an empty list, so
	 * callers cannot tell an error from having no sessions.
	 */
	@Override
    public List<SessionTableDTO> getSessionTable(SessionCriteriaDTO criteria) {
        try {
        	List<Session> sessions = getSessions(criteria);
            List<SessionTableDTO> dtos = new ArrayList<>();
            for (Session session : sessions) 	{
                dtos.add(session.toSessionTableDTO());
            }
            return dtos;
        } catch (Exception e) {
            LOGGER.error("Error getting all sessions", e);
            return new ArrayList<>();
        }
    }

	
   /**
    * SUCCESS and HARDPHONE_VLAN both count as a working DSCP setup; every other remarking result
    * maps to FAILED.
    */
   protected SessionDSCPStatus parseDSCPReason(DscpRemarkingResult result) {
        if(result.equals(DscpRemarkingResult.SUCCESS) || result.equals(DscpRemarkingResult.HARDPHONE_VLAN)) {
            return SessionDSCPStatus.OK;
        }

        return SessionDSCPStatus.FAILED;
    }

    /**
     * Chooses a DSCP entry per side in three steps: a location entry whose subnet contains that
     * side's IP, then the global entry for the session's media type, then the global best-effort
     * entry; if all three return null the builder falls back to DefaultDSCP and DefaultVlanPcp
     * best effort. Runtime exceptions propagate; checked exceptions are logged and null is
     * returned.
     */
    @Override
    public List<FlowDTO> applyQos(Session session, double bandwidth, boolean failover) {
        List<FlowDTO> flows = null;
        try {
            // Apply locations DSCP if possible, otherwise apply global DSCP
            DscpDTO dscpFrom = this.locQosService.findDscpFromSubnetList(SessionMediaType.getEnum(session.getType()),
                    IpAddress.valueOf(session.getFromIP()));

            
            DscpDTO dscpTo = this.locQosService.findDscpFromSubnetList(SessionMediaType.getEnum(session.getType()),
                    IpAddress.valueOf(session.getToIP()));

            if (dscpFrom == null) {
                dscpFrom = this.qosService.findDSCPByMediaType(SessionMediaType.getEnum(session.getType()), true);
            }

            if (dscpTo == null) {
                dscpTo = this.qosService.findDSCPByMediaType(SessionMediaType.getEnum(session.getType()), true);
            }

            if (dscpFrom == null) {
                dscpFrom = this.qosService.findDSCPByMediaType(SessionMediaType.BEST_EFFORT, true);
            }
            if (dscpTo == null) {
                dscpTo = this.qosService.findDSCPByMediaType(SessionMediaType.BEST_EFFORT, true);
            }

            String fromURI = session.getFromURI();
            String mediaType = session.getType();

            // The policy carries the CAC outcome set by the callers via isBandwidthAvailable
            // (prioritization flags and granted media type per side), so those must be set on the
            // session before this runs.
            QoSPolicy policy = new QoSPolicy.Builder(session.getSessionId())
                    .sourceIP(session.getFromIP()).destinationIP(session.getToIP())
                    .sourcePort(session.getFromPort()).destinationPort(session.getToPort())
                    .qoSAlgorithm(QoSAlgorithm.VEGA_DSCP).protocol(session.getProtocol())
                    .DSCPTo(dscpTo != null ? dscpTo.getDscpValue() : DefaultDSCP.BEST_EFFORT)
                    .DSCPFrom(dscpFrom != null ? dscpFrom.getDscpValue() : DefaultDSCP.BEST_EFFORT)
                    .vlanPcpTo(dscpTo != null ? dscpTo.getVlanPcp() : DefaultVlanPcp.BEST_EFFORT)
                    .vlanPcpFrom(dscpFrom != null ? dscpFrom.getVlanPcp() : DefaultVlanPcp.BEST_EFFORT)
                    .canPrioratizeForSource(session.isCanPrioratizeSource())
                    .canPrioratizeForDestination(session.isCanPrioratizeDestination())
                    .sourceMediaType(session.getSourceMediaType())
                    .destinationMediaType(session.getDestinationMediaType())
                    .build();

            LOGGER.info("Invoked applyQos qos policy {}", policy.toString());
            // The failover flag is passed through unchanged; applyQoS always passes false and
            // applyQoSLocal passes its caller's value.
            flows = this.qosService.applyQoS(policy, fromURI, mediaType, bandwidth, failover);

        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.error("Error applying QoS: {}", e.getMessage());
            LOGGER.debug("Error stack : ", e);
        }
        return flows;
    }

    /**
     * Rebuilds the same addresses, ports and DSCP values as applyQos so the QoS service can locate
     * the policy, but leaves out the prioritization flags and media types; every exception,
     * runtime included, is logged and swallowed.
     */
    @Override
    public void disableQos(Session session) {
        try {
        	DscpDTO dscpFrom = this.locQosService.findDscpFromSubnetList(SessionMediaType.getEnum(session.getType()),
                    IpAddress.valueOf(session.getFromIP()));

            
            DscpDTO dscpTo = this.locQosService.findDscpFromSubnetList(SessionMediaType.getEnum(session.getType()),
                    IpAddress.valueOf(session.getToIP()));

            if (dscpFrom == null) {
                dscpFrom = this.qosService.findDSCPByMediaType(SessionMediaType.getEnum(session.getType()), true);
            }

            if (dscpTo == null) {
                dscpTo = this.qosService.findDSCPByMediaType(SessionMediaType.getEnum(session.getType()), true);
            }

            if (dscpFrom == null) {
                dscpFrom = this.qosService.findDSCPByMediaType(SessionMediaType.BEST_EFFORT, true);
            }
            if (dscpTo == null) {
                dscpTo = this.qosService.findDSCPByMediaType(SessionMediaType.BEST_EFFORT, true);
            }

            QoSPolicy policy = new QoSPolicy.Builder(session.getSessionId())
                    .sourceIP(session.getFromIP()).destinationIP(session.getToIP())
                    .sourcePort(session.getFromPort()).destinationPort(session.getToPort())
                    .qoSAlgorithm(QoSAlgorithm.VEGA_DSCP).protocol(session.getProtocol())
                    .DSCPTo(dscpTo != null ? dscpTo.getDscpValue() : DefaultDSCP.BEST_EFFORT)
                    .DSCPFrom(dscpFrom != null ? dscpFrom.getDscpValue() : DefaultDSCP.BEST_EFFORT)
                    .vlanPcpTo(dscpTo != null ? dscpTo.getVlanPcp() : DefaultVlanPcp.BEST_EFFORT)
                    .vlanPcpFrom(dscpFrom != null ? dscpFrom.getVlanPcp() : DefaultVlanPcp.BEST_EFFORT)
                    .build();

            this.qosService.disableQoS(policy, SessionMediaType.getEnum(session.getType()));
        } catch (Exception e) {
            LOGGER.error("Error disabling QoS: {}", e.getMessage());
            LOGGER.debug("Error stack : ", e);
        }
    }

    /**
     * Flow: parse the DTO, adjust bandwidth for application sharing, persist a copy with ACTIVE
     * status and PENDING DSCP on both sides, notify listeners, run CAC per direction, apply QoS,
     * update the user and client maps, then record user groups or mark both DSCP statuses FAILED.
     * Runtime exceptions propagate; checked ones after parsing are logged and swallowed.
     */
    @Override
    public void createNewSession(StartSessionMessageDTO dto) throws ParseException {



        Session session = Session.fromStartSessionDTO(dto);
        String srcip = session.getFromIP();
        String dstip = session.getToIP();
        try {
            LOGGER.info("Parsed BW {}", session.getSessionBandwidth());

            double avgBW = session.getSessionBandwidth();
            // Only application-sharing sessions with both IPs present use the bandwidth learned
            // between the two locations instead of the bandwidth in the message; the match ignores
            // case.
            if ((session.getType().equalsIgnoreCase("applicationsharing")) &&
                    (!srcip.isEmpty()) && (!dstip.isEmpty())) {
                IpAddress sip = IpAddress.ip(srcip);
                IpAddress dip = IpAddress.ip(dstip);
                avgBW = this.cacService.getLearnedAppShareBWBetweenLocations(sip, dip);
                // A learned value of zero or below means nothing usable was learned, so this fixed
                // bandwidth is used instead and written back to the session.
                if (avgBW <= 0.0D) {
                    avgBW = 49995000.0D;
                }
                session.setSessionBandwidth(avgBW);
            }

            //the DSCP status of both sides starts as "pending"
            Session newSession = new Session(
            	session.getId(),
                session.getSessionId(),

                session.getType(),

                session.getFromURI(),
                session.getFromIP(),
                session.getFromPort(),
                session.getFromVPN(),
                session.getFromConnection(),

                session.getToURI(),
                session.getToIP(),
                session.getToPort(),
                session.getToVPN(),
                session.getToConnection(),

                session.getProtocol(),

                session.getLowerBandwidth(),
                session.getHigherBandwidth(),

                SessionDSCPStatus.PENDING,
                SessionDSCPStatus.PENDING,
                session.getCallStart(),
                session.getCallEnd(),

                session.getJitter(),
                session.getPacketUtilization(),

                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,

                SessionQoe.GOOD,
                session.getStreamquality(),
                null, null, null, null, null, null, null, null);

            newSession.setCallStatus(ACTIVE);
            try {
                // A failed insert logs a warn event and rethrows; the outer catch then logs and
                // returns, so no CAC, QoS or map updates happen for a session that was not stored.
                this.sessionQueryService.createAddSessionQuery(newSession);

                //fire a session event
                if (null != listeners && (!listeners.isEmpty())) {
                    LyncSessionEvent sessionEvent = new LyncSessionEvent(LyncSessionEvent.SessionEventType.SESSION_START, newSession);
                    for (SessionListener listener : listeners) {
                        try {
                            listener.onSessionEvent(sessionEvent);
                        } catch (Exception e) {
                            LOGGER.error("Failed to notify listeners for onSessionEvent - ", e.getMessage());
                        }
                    }
                }

            } catch (Exception e1) {
                EventLogUtils.logWarnEvent(String.format(CREATE_SESSION_FAILED, session.getSessionId()), EventLogArea.LYNCSERVICE);
                throw e1;
            }
            LOGGER.info("SESSIONEVENT : START : {}", newSession.getSessionId());
            IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
            IpAddress dstIp = IpAddress.valueOf(session.getToIP());
            SessionMediaType type = SessionMediaType.getEnum(session.getType());
            double bandwidth = session.getSessionBandwidth();

            // CAC is asked once per direction and each answer is independent: if the source
            // location has room and the destination does not, only the source gets a
            // prioritization flag and media type, and an exceed event is logged for the
            // destination.
            Pair<Boolean, SessionMediaType> canPrioratizeSource = isBandwidthAvailable(session, srcIp, dstIp, type, bandwidth);
            if (canPrioratizeSource.getFirst()) {
                LOGGER.info("Skype for Business Session Manager: Source IP [{}] CAC [{}] Type [{}]",
                        new Object[]{srcIp.toShortString(), canPrioratizeSource.getFirst(), canPrioratizeSource.getSecond()});

                session.setCanPrioratizeSource(true);
                session.setSourceMediaType(canPrioratizeSource.getSecond());
            } else {
                cacService.eventLogOnExceed(srcIp, type, bandwidth);
            }

            Pair<Boolean, SessionMediaType> canPrioratizeDestination = isBandwidthAvailable(session, dstIp, srcIp, type, bandwidth);
            if (canPrioratizeDestination.getFirst()) {
                LOGGER.info("Skype for Business Session Manager: Destination IP [{}] CAC [{}] Type [{}]",
                        new Object[]{dstIp.toShortString(), canPrioratizeDestination.getFirst(), canPrioratizeDestination.getSecond()});

                session.setCanPrioratizeDestination(true);
                session.setDestinationMediaType(canPrioratizeDestination.getSecond());
            } else {
                cacService.eventLogOnExceed(dstIp, type, bandwidth);
            }

            // Flags and bandwidth are set on the parsed session, not on the persisted copy,
            // because the parsed session is what applyQoS turns into the policy.
            session.setAvgBW(avgBW);
            List<FlowDTO> flows = applyQoS(session);

            // The user and client maps are updated whether or not flows were produced, so a
            // session whose QoS failed still counts toward concurrent users.
            updateConcurrentUser(session, LyncSessionService.LicenseChangeEvent.ADD);
            populateClientSessionMap(session);

            // if flows was suceessfully inserted, then write user group contributing to the situation into DB
            if (flows != null && !(flows.isEmpty())) {
                createAndAddSessionUserGroup(session, flows);
            } else {
                session.setCalleeDscpStatus(SessionDSCPStatus.FAILED);
                this.sessionQueryService.updateSessionCalleeDSCPStatus(
                        session.getSessionId(), session.getCallStart(), SessionDSCPStatus.FAILED, session.getCalleeDpid(), session.getCalleeSwitchIp());

                session.setCallerDscpStatus(SessionDSCPStatus.FAILED);
                this.sessionQueryService.updateSessionCallerDSCPStatus(session.getSessionId(),
                        session.getCallStart(), SessionDSCPStatus.FAILED, session.getCallerDpid(), session.getCallerSwitchIp());

            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.error("Error processing new session [{}]: {}", session.getSessionId(), e.getMessage());
        }
    }

    /**
     * Synchronizes on the CAC service instance so concurrent start, update and local-apply paths
     * in this class check and reserve bandwidth one at a time; the pair holds whether
     * prioritization is granted and the media type to use for that side.
     */
    Pair<Boolean, SessionMediaType> isBandwidthAvailable(Session session,
                                                         IpAddress srcIp,
                                                         IpAddress dstIp,
                                                         SessionMediaType type,
                                                         double bandwidth) {
        synchronized (cacService) {
            return cacService.isBandwidthAvailable(srcIp, dstIp, type, bandwidth, session.getSessionId());
        }
    }

    /**
     * Looks up the highest-priority group for the user part of each URI (text before the first @),
     * substituting DEFAULT_NAME and DEFAULT when none is found, then records the group against
     * switches of the outgoing flow.
     */
    private void createAndAddSessionUserGroup(Session session, List<FlowDTO> flows) {
        String callerGrpName = null;
        String calleeGrpName = null;
        String callerGrpPri = null;
        String calleeGrpPri = null;

        String[] fromUser = session.getFromURI().split("@");
        UserGroupDTO callerGrp = userGroupService.getUserGroupWithHighestPriority(fromUser[0]);

        String[] toUser = session.getToURI().split("@");
        UserGroupDTO calleeGrp = userGroupService.getUserGroupWithHighestPriority(toUser[0]);
        
        if (callerGrp != null) {
        	callerGrpName = callerGrp.getName();
        	callerGrpPri = callerGrp.getPriority();
        }
        else {
        	callerGrpName = DEFAULT_NAME;
        	callerGrpPri = DEFAULT;
        }
        
        if (calleeGrp != null) {
        	calleeGrpName = calleeGrp.getName();
        	calleeGrpPri = calleeGrp.getPriority();
        }
        else {
        	calleeGrpName = DEFAULT_NAME;
        	calleeGrpPri = DEFAULT;
        }

        FlowDTO outgoingFlow = null;

        // The outgoing flow is the last flow in the list whose isReverse is false; earlier
        // non-reverse flows are overwritten.
        for (FlowDTO flow : flows) {
            if (!(flow.isReverse()))
                outgoingFlow = flow;
        }
        try {

            // Each dpid is written only when present and not UNKNOWN; runtime exceptions
            // propagate, other exceptions are logged with the computed group values at debug
            // level.
            if ((outgoingFlow.getSourceDpid() != null) && (!(outgoingFlow.getSourceDpid().equalsIgnoreCase(UNKNOWN)))) {

                userGroupService.addToSessionsPriorityMediaMap(session.getSessionId(), outgoingFlow.getSourceDpid(), session.getType(), callerGrpName, callerGrpPri);


            }

            if ((outgoingFlow.getDestinationDpid() != null) && (!(outgoingFlow.getDestinationDpid().equalsIgnoreCase(UNKNOWN)))) {

                userGroupService.addToSessionsPriorityMediaMap(session.getSessionId(), outgoingFlow.getDestinationDpid(), session.getType(), callerGrpName, callerGrpPri);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.error("Error in writing session user group to DB.");
            LOGGER.debug("Sessions params - sessionID: {}, Caller Grp: {}, Caller Pri: {}, Callee Grp: {}, Callee Pri: {}",
                    session.getSessionId(), callerGrpName, callerGrpPri, calleeGrpName, calleeGrpPri);
        }
    }

    /**
     * Adds the session id under both caller and callee URIs, writes each whole set to the shared
     * map, and sends the distinct user count to licensing. If caller and callee are the same URI,
     * one set holds the id and the count rises by one. Exceptions are logged at debug and
     * swallowed.
     */
    public void addConcurrentUser(Session session) {
        if (activeUserMap == null || session == null) {
            LOGGER.error("session object or active session map is null");
            return;
        }

        String sessionId = session.getSessionId();
        String caller = session.getFromURI();
        String callee = session.getToURI();

        if (sessionId == null || caller == null || callee == null) {
            LOGGER.error("sessionId or  caller or callee session field is null");
            return;
        }
        try {
        	
	        Set<String> callerSessions = activeUserMap.get(caller);
	        if (callerSessions == null) {
	            // Sets are wrapped as synchronized because they are shared with the distributed
	            // map writes and the clean-up pass that iterate or modify them.
	            callerSessions = Collections.synchronizedSet(new HashSet<String>());
	            activeUserMap.put(caller, callerSessions);
	        }
	        callerSessions.add(sessionId);
	        activeUserDistMap.put(caller, callerSessions);
	
	        Set<String> calleeSessions = activeUserMap.get(callee);
	        if (calleeSessions == null) {
	            calleeSessions = Collections.synchronizedSet(new HashSet<String>());
	            activeUserMap.put(callee, calleeSessions);
	        }
	        calleeSessions.add(sessionId);
	        activeUserDistMap.put(callee, calleeSessions);
	
	        licensingService.setConcurrentUsers(activeUserMap.size());

        }
        catch(Exception ex) {
        	LOGGER.debug("Error adding license details for session - {}", sessionId);
        	if (ex instanceof ServiceNotAvailableException) {
        		LOGGER.debug("SNAE [{}]", ex.getLocalizedMessage());
        	}
        }
	}

    /**
     * Reverse of addConcurrentUser: removes the id from each side's set, drops a user whose set
     * becomes empty from both maps, and otherwise republishes the smaller set. Example: with
     * A={s1,s2}, B={s1}, C={s2}, ending s1 leaves A={s2}, C={s2} and a count of 2. A null id or
     * URI returns without logging.
     */
    public void deleteConcurrentUser(Session session) {
        if (activeUserMap == null || session == null) {
            LOGGER.error("session object or active session map is null");
            return;
        }

        String sessionId = session.getSessionId();
        String caller = session.getFromURI();
        String callee = session.getToURI();

        if (sessionId == null || caller == null || callee == null) {
            return;
        }
        try {
	        Set<String> callerSessions = activeUserMap.get(caller);
	        if (callerSessions != null) {
	            callerSessions.remove(sessionId);
	            if (callerSessions.isEmpty()) {
	                activeUserMap.remove(caller);
	                activeUserDistMap.remove(caller);
	            }
	            else {
	            	activeUserDistMap.put(caller, callerSessions);
	            }
	        }
	
	        Set<String> calleeSessions = activeUserMap.get(callee);
	        if (calleeSessions != null) {
	            calleeSessions.remove(sessionId);
	            if (calleeSessions.isEmpty()) {
	                activeUserMap.remove(callee);
	                activeUserDistMap.remove(callee);
	            }
	            else {
	            	activeUserDistMap.put(callee, calleeSessions);
	            }
	        }
	
	        licensingService.setConcurrentUsers(activeUserMap.size());
        } catch (Exception ex) {
			LOGGER.debug("Error deleting license details for session - {}", sessionId);
			if (ex instanceof ServiceNotAvailableException) {
				LOGGER.debug("SNAE [{}]", ex.getLocalizedMessage());
			}
		}
    }

    /**
     * Queries by a one-element id list and returns the first match, or null when the DAO returns
     * null or nothing.
     */
    protected Session findSession(String id) throws Exception {
        List<String> sessionsList = new ArrayList<>();
        sessionsList.add(id);
        List<Session> sessions = this.sessionQueryService.getSessionsIn(sessionsList);
        if (sessions != null && sessions.size() > 0) {
            return sessions.get(0);
        }
        return null;
    }

    public SessionTableDTO findSessionById(String id) throws Exception {
        Session session = findSession(id);
        if (session == null) {
            return null;
        }
        return session.toSessionTableDTO();
    }

    /**
     * Acts only on a stored session whose status is ACTIVE; otherwise returns null and changes
     * nothing. The end time keeps a stored non-zero call end, else uses now, and null URIs become
     * empty strings in the persisted copy. After the write, listeners are notified on the leader
     * only, then the user map, client map and priority media map entries are removed; any failure
     * in that block logs a warn event, rethrows, and skips the remaining steps.
     */
    @Override
    public Session endSession(EndSessionMessageDTO endSession) throws Exception {

        Session session = findSession(endSession.getId());
        Session newSession = null;
        if ((session != null) && (session.getCallStatus().equals(SessionStatus.ACTIVE.getCode()))) {
            // QoS is disabled before the end is persisted; on a teamed leader this also publishes
            // a DISABLE_QOS event to the team.
            disableQoS(session);
            long endTime = 0;
            if (session.getCallEnd() != 0) {
                endTime = session.getCallEnd();
            } else {
                endTime = new Date().getTime();
            }
            String fromUri = null == session.getFromURI() ? "" : session.getFromURI();
            String toUri = null == session.getToURI() ? "" : session.getToURI();

            newSession = new Session(session.getId(),
            		session.getSessionId(),
            		session.getType(),
                    fromUri,
                    session.getFromIP(),
                    session.getFromPort(),
                    session.getFromVPN(),
                    session.getFromConnection(),
                    toUri,
                    session.getToIP(),
                    session.getToPort(),
                    session.getToVPN(),
                    session.getToConnection(),
                    session.getProtocol(),
                    session.getLowerBandwidth(),
                    session.getHigherBandwidth(),
                    session.getCallerDscpStatus(),
                    session.getCalleeDscpStatus(),
                    session.getCallStart(),
                    endTime,
                    session.getJitter(),
                    session.getPacketUtilization(),
                    session.getConversationalMOS(),
                    session.getRecvListenMOS(),
                    session.getSendListenMOS(),
                    session.getRecvListenMOSMin(),
                    session.getSendListenMOSMin(),
                    session.getOverallMinMOS(),
                    session.getOverallAvgMOS(),
                    session.getQoe(),
                    session.getStreamquality(),
                    session.getCallerDevice(),
                    session.getCallerDriver(),
                    session.getCalleeDevice(),
                    session.getCalleeDriver(),
                    session.getCallerDpid(),
                    session.getCalleeDpid(),
                    session.getCallerSwitchIp(),
                    session.getCalleeSwitchIp());

            newSession.setCallStatus(INACTIVE);

            try {
                this.sessionQueryService.createpUdateSessionQuery(newSession);

                //fire a session event
            	if (haSvc.getRole() == SystemRole.LEADER && null != listeners && (!listeners.isEmpty())) {

                    LyncSessionEvent sessionEvent = new LyncSessionEvent(LyncSessionEvent.SessionEventType.SESSION_END, newSession);
                    for (SessionListener listener : listeners) {
                        try {
                            listener.onSessionEvent(sessionEvent);
                        } catch (Exception e) {
                            LOGGER.error("exception while invoking session event listeners: {}",e.getMessage());
                        }
                    }
                }

            	// Uses the stored session, whose URIs may be null, so a session without both URIs
            	// leaves the user map untouched.
            	updateConcurrentUser(session, LyncSessionService.LicenseChangeEvent.DELETE);
            	clearClientSessionMap(newSession);
            	userGroupService.deleteFromSessionsPriMediaMap(newSession.getSessionId());

            } catch (Exception e1) {
                EventLogUtils.logWarnEvent(String.format(END_SESSION_FAILED, session.getSessionId()), EventLogArea.LYNCSERVICE);
                throw e1;
            }
            LOGGER.info("SESSIONEVENT : END : {}", newSession.getSessionId());
        }
        return newSession;
    }

    /**
     * Re-prioritizes an ACTIVE session when its ports change: disables QoS, persists the new ports
     * with both DSCP statuses reset to PENDING, reruns CAC for each direction and reapplies QoS.
     * Unlike session start, a denied CAC check here logs no exceed event.
     */
    @Override
    public void updateSessionPorts(StartSessionMessageDTO dto) throws Exception {

        Session session = findSession(dto.getId());

        if ((session != null) && (session.getCallStatus().equals(SessionStatus.ACTIVE.getCode()))) {

	        Integer fromPort = session.getFromIP().equals(dto.getFromIP()) ? dto.getFromPort() : dto.getToPort();
	        Integer toPort = session.getFromIP().equals(dto.getFromIP()) ? dto.getToPort() : dto.getFromPort();
	
	        // if not teamed and no port changes, do nothing, otherwise we need to write the updated session to the database.
	        // if teamed, always write to the database so clients can pick up the ports
	        // that are being used in the call
	        if (!haSvc.isTeamed() && session.getFromPort().equals(fromPort) && session.getToPort().equals(toPort)) {
	            return;
	        } else {

                //reprioritizing and reapplying qos when the call update message is received
                //the call update has caller and callee info, so recalculating
                // prioratization and applying qos to flows
                disableQoS(session);

                double avgBW = session.getSessionBandwidth();

                session.setFromPort(fromPort);
                session.setToPort(toPort);
                Session newSession = new Session(session.getId(), session.getSessionId(), session.getType(), session.getFromURI(),
                        session.getFromIP(), fromPort, session.getFromVPN(), session.getFromConnection(), session.getToURI(),
                        session.getToIP(), toPort, session.getToVPN(), session.getToConnection(), session.getProtocol(),
                        session.getLowerBandwidth(), session.getHigherBandwidth(),
                        SessionDSCPStatus.PENDING, SessionDSCPStatus.PENDING,
                        session.getCallStart(), session.getCallEnd(),
                        session.getJitter(), session.getPacketUtilization(), session.getConversationalMOS(),
                        session.getRecvListenMOS(), session.getSendListenMOS(), session.getRecvListenMOSMin(), session.getSendListenMOSMin(),
                        session.getOverallMinMOS(), session.getOverallAvgMOS(), session.getQoe(), session.getStreamquality(),
                        session.getCallerDevice(),session.getCallerDriver(), session.getCalleeDevice(), session.getCalleeDriver(),
                        session.getCallerDpid(), session.getCalleeDpid(), session.getCallerSwitchIp(), session.getCalleeSwitchIp());

                newSession.setCallStatus(session.getCallStatus());
                try{
                    this.sessionQueryService.createpUdateSessionQuery(newSession);
                } catch (Exception e1){
                    EventLogUtils.logWarnEvent(String.format(UPDATE_SESSION_FAILED, session.getSessionId()), EventLogArea.LYNCSERVICE);
                    throw e1;
                }
                session.setAvgBW(avgBW);
                IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
                IpAddress dstIp = IpAddress.valueOf(session.getToIP());
                SessionMediaType type = SessionMediaType.getEnum(session.getType());
                double bandwidth = session.getSessionBandwidth();

                Pair<Boolean, SessionMediaType> canPrioratizeSource = isBandwidthAvailable(session, srcIp, dstIp, type, bandwidth);
                if (canPrioratizeSource.getFirst()) {
                    LOGGER.info("Skype for Business Session Manager: Source IP [{}] CAC [{}] Type [{}]",
                            new Object[]{srcIp.toShortString(), canPrioratizeSource.getFirst(), canPrioratizeSource.getSecond()});

                    session.setCanPrioratizeSource(true);
                    session.setSourceMediaType(canPrioratizeSource.getSecond());
                }
                Pair<Boolean, SessionMediaType> canPrioratizeDestination = isBandwidthAvailable(session, dstIp, srcIp, type, bandwidth);
                if (canPrioratizeDestination.getFirst()) {
                    LOGGER.info("Skype for Business Session Manager: Destination IP [{}] CAC [{}] Type [{}]",
                            new Object[]{dstIp.toShortString(), canPrioratizeDestination.getFirst(), canPrioratizeDestination.getSecond()});

                    session.setCanPrioratizeDestination(true);
                    session.setDestinationMediaType(canPrioratizeDestination.getSecond());
                }

                applyQoS(session);
            }
        }
    }

    /**
     * An exact "Good" returns null so aggregateQoe keeps the current value; "Bad" and "Poor" in
     * any case map to BAD and ACCEPTABLE; any other text, including "good" in lower case, maps to
     * GOOD.
     */
    protected SessionQoe streamQuality(String streamquality) {
        if (streamquality.equals("Good"))
            return null;
        if (streamquality.equalsIgnoreCase("Bad"))
            return SessionQoe.BAD;
        if (streamquality.equalsIgnoreCase("Poor"))
            return SessionQoe.ACCEPTABLE;
        return SessionQoe.GOOD;
    }

    /**
     * Keeps whichever QoE has the larger getValue, so a report never replaces the current rating
     * with one whose value is lower; ties and a null new value keep the current one.
     */
    protected SessionQoe aggregateQoe(SessionQoe currentQoe, SessionQoe newQoe) {
        if(newQoe == null) {
            return currentQoe;
        }

        return currentQoe.getValue() >= newQoe.getValue() ? currentQoe : newQoe;
    }

    /**
     * Merges a quality report into the stored session without checking its call status: QoE and
     * jitter keep the worse value, VPN and connection fields are oriented to the stored caller,
     * missing metrics become zero, and device and driver fields come from the report. After
     * persisting, listeners are notified on the leader only, then CAC receives the reported
     * bandwidth.
     */
    @Override
    public void updateQuality(QualityUpdateMessageDTO qualityUpdate) throws Exception {
        Session session = findSession(qualityUpdate.getId());

        if (session != null) {
            // only worry about "bad" to "worse"
            SessionQoe newQoe = aggregateQoe(session.getQoe(), streamQuality(qualityUpdate.getStreamquality()));

            // Takes the larger jitter. Example: stored 30 and reported 50 gives 50; equal values
            // take the reported one.
            Long worseJitter = session.getJitter().longValue() > qualityUpdate.getJitter().longValue() ? session.getJitter() : qualityUpdate.getJitter();
            Long endTime;
            if (session.getCallEnd() != 0) {
                endTime = session.getCallEnd();
            } else {
                endTime = new Date().getTime();
            }

            VPNType vpnUnknown = VPNType.UNKNOWN;
            ConnectionType unKnownCon = ConnectionType.UNKNOWN;
            VPNType vpnType = VPNType.UNKNOWN;
            VPNType dstVPN  =  VPNType.UNKNOWN;
            ConnectionType conType = ConnectionType.UNKNOWN;
            ConnectionType dstConType = ConnectionType.UNKNOWN;

            // If neither report IP matches the stored caller IP, all four VPN and connection
            // fields stay UNKNOWN.
            if ( session.getFromIP().equals(qualityUpdate.getFromIp())) {
                vpnType = null == qualityUpdate.getSourceVPN() ? vpnUnknown : qualityUpdate.getSourceVPN();
                dstVPN = null == qualityUpdate.getDestinationVPN() ? vpnUnknown: qualityUpdate.getDestinationVPN();
                conType = null == qualityUpdate.getSourceConnection() ? unKnownCon : qualityUpdate.getSourceConnection();
                dstConType = null == qualityUpdate.getDestinationConnection() ? unKnownCon : qualityUpdate.getDestinationConnection();
            } else if ( session.getFromIP().equals(qualityUpdate.getToIp())) {
                vpnType = null == qualityUpdate.getDestinationVPN() ? vpnUnknown : qualityUpdate.getDestinationVPN();
                dstVPN = null == qualityUpdate.getSourceVPN() ? vpnUnknown : qualityUpdate.getSourceVPN() ;
                conType = null == qualityUpdate.getDestinationConnection() ? unKnownCon : qualityUpdate.getDestinationConnection();
                dstConType = null  ==qualityUpdate.getSourceConnection() ? unKnownCon : qualityUpdate.getSourceConnection();
            }

            long pktUtil = null == qualityUpdate.getPacketUtilization() ? 0L : qualityUpdate.getPacketUtilization().longValue();
            double convMos = null == qualityUpdate.getConversationalMOS() ? 0d : qualityUpdate.getConversationalMOS().doubleValue(); //double
            double recListenMos = null == qualityUpdate.getRecvListenMOS() ? 0d : qualityUpdate.getRecvListenMOS().doubleValue(); //double
            double sendListenMos = null == qualityUpdate.getSendListenMOS() ? 0d : qualityUpdate.getSendListenMOS().doubleValue(); //double
            double recListenMosMin = null == qualityUpdate.getRecvListenMOSMin() ? 0d : qualityUpdate.getRecvListenMOSMin().doubleValue(); //double
            double sendListenMosMin = null == qualityUpdate.getSendListenMOSMin() ? 0d : qualityUpdate.getSendListenMOSMin().doubleValue(); //double
            double overAllMinMos = null == qualityUpdate.getOverallMinMOS() ? 0d : qualityUpdate.getOverallMinMOS().doubleValue(); //double
            double overAllAvgMos = null == qualityUpdate.getOverallAvgMOS() ? 0d : qualityUpdate.getOverallAvgMOS().doubleValue(); //double
            String fromUri =  null == session.getFromURI() ? "" : session.getFromURI();
            String toUri =  null == session.getToURI() ? "" : session.getToURI();
            
 
               Session newSession = new Session(session.getId(),
                                                session.getSessionId(), 
                                                session.getType(),
                                                fromUri,
                                                session.getFromIP(),
                                                session.getFromPort(), 
                                                vpnType,
                                                conType,
                                                toUri, 
                                                session.getToIP(),
                                                session.getToPort(), 
                                                dstVPN,
                                                dstConType,
                                                session.getProtocol(),
                                                session.getLowerBandwidth(), 
                                                session.getHigherBandwidth(), 
                                                session.getCallerDscpStatus(),
                                                session.getCalleeDscpStatus(), 
                                                session.getCallStart(), 
                                                endTime,
                                                worseJitter, 
                                                Long.valueOf(pktUtil),
                                                Double.valueOf(convMos),
                                                Double.valueOf(recListenMos),
                                                Double.valueOf(sendListenMos),                 
                                                Double.valueOf(recListenMosMin),
                                                Double.valueOf(sendListenMosMin),
                                                Double.valueOf(overAllMinMos),
                                                Double.valueOf(overAllAvgMos),
                                                newQoe,
                                                qualityUpdate.getStreamquality(),
                                                qualityUpdate.getCallerDevice(), 
                                                qualityUpdate.getCallerDriver(),
                                                qualityUpdate.getCalleeDevice(),
                                                qualityUpdate.getCalleeDriver(),
                                                session.getCallerDpid(),
                                                session.getCalleeDpid(), 
                                                session.getCallerSwitchIp(),
                                                session.getCalleeSwitchIp());

            newSession.setCallStatus(INACTIVE);

            try {
                this.sessionQueryService.createpUdateSessionQuery(newSession);
            } catch (Exception e1) {
                EventLogUtils.logWarnEvent(String.format(QUALITY_SESSION_FAILED, session.getSessionId()), EventLogArea.LYNCSERVICE);
                throw e1;
            }
            LOGGER.info("SESSIONEVENT : QU : {}", newSession.getSessionId());
            //fire a session event
            
            if (haSvc.getRole() == SystemRole.LEADER && null != listeners && (!listeners.isEmpty())) {
                LyncSessionEvent sessionEvent = new LyncSessionEvent(LyncSessionEvent.SessionEventType.SESSION_QUALITY_UPDATE, newSession);
                for (SessionListener listener : listeners) {
                    try {
                        listener.onSessionEvent(sessionEvent);
                    } catch (Exception e) {
                        // it just means that one of the listeners failed to do what they supposed to do
                        LOGGER.error("Quality update exception from session manager",e);
                    }
                }
            }
            // update the cac bandwidth if there any change
            LOGGER.info("Updating with new bandwidth value {}", qualityUpdate.getSessionBandwidth());
            double accBW = qualityUpdate.getSessionBandwidth();
            cacService.updateSessionBandwidth(session, accBW);
        }
    }

    /**
     * Returns true at the first subnet containing the address; an empty list gives false.
     */
    protected boolean isIpInsubnet(IpAddress ip, List<Subnet> subnetList) {
        for (Subnet s : subnetList) {
            if (s.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts by running the full query, so the result cannot exceed the limit getSessions applies
     * (10000 when the criteria give none).
     */
    protected int getSessionCount(SessionCriteriaDTO criteria) throws Exception {
        return getSessions(criteria).size();
    }

    /**
     * Rebuilds state from ACTIVE sessions in the database. Every node marks each session active in
     * the network service and the local sessions map; only the leader also writes the shared
     * sessions map, resets the licence count to zero and rebuilds the user maps from scratch.
     * Followers return early and get user entries through ActiveSessionUserListener. Exceptions
     * are logged at debug, so a failure mid-loop leaves a partial rebuild.
     */
    void populateActiveUsersMap() {
        LOGGER.info("Populating active user map information");
        try {
            List<Session> list = sessionQueryService.getSessionsByCallStatus(ACTIVE);
            SystemRole role = haSvc.getRole();
            for (Session s : list) {
            	// if another leader was elected, update the networkService set of active sessions as well.
            	// rescan the database for call status = active sessions and then populate this as well.
            	networkService.addToActiveSessions(s.getSessionId());
                sessionsMap.put(s.getSessionId(), new SessionMessageStatus());
                if (role == SystemRole.LEADER) {
                	sessionsDMMap.put(s.getSessionId(), new SessionMessageStatus());
                }
            }
            if (role != SystemRole.LEADER) {
            	return;
            }
            
            //leader only
            activeUserDistMap.clear();
            activeUserMap.clear();
            licensingService.setConcurrentUsers(0);
            for (Session s : list) {
                String sessionId = s.getSessionId();
                String caller = s.getFromURI();
                String callee = s.getToURI();
                if (sessionId != null && caller != null && callee != null) {
	                Set<String> callerSessions = activeUserMap.get(caller);
	                if (callerSessions == null) {
	                    callerSessions = Collections.synchronizedSet(new HashSet<String>());
	                    activeUserMap.put(caller, callerSessions);
	                }
	                callerSessions.add(sessionId);
	                activeUserDistMap.put(caller, callerSessions);
	
	                Set<String> calleeSessions = activeUserMap.get(callee);
	                if (calleeSessions == null) {
	                    calleeSessions = Collections.synchronizedSet(new HashSet<String>());
	                    activeUserMap.put(callee, calleeSessions);
	                }
	                calleeSessions.add(sessionId);
	                activeUserDistMap.put(callee, calleeSessions);
                }
            }
            licensingService.setConcurrentUsers(activeUserMap.size());
        } catch (ConnectionException ex){
            LOGGER.debug("Error initializing ActiveUsrsMap: Connection Exception [{}]", ex.getMessage());
        }
        catch(Exception ex) {
        	LOGGER.debug("Error initializing ActiveUsrsMap");
        	if (ex instanceof ServiceNotAvailableException) {
        		LOGGER.debug("SNAE [{}]", ex.getLocalizedMessage());
        	}
        }
    }

    /**
     * Get a set of sessions IDs for the given client IP
     *
     * @param ip IP address of the client
     * @return a set of session IDs for the given ip
     */
    @Override
    public Set<String> getSessionsForIP(String ip) {
        LOGGER.debug("Size of clientSessionMap: {}", clientSessionMap.size());
        LOGGER.debug("Value for IP {} in the map: {}", ip, clientSessionMap.get(ip));
        return clientSessionMap.get(ip);
    }

    /**
     * Keyed by IP instead of URI, otherwise the same add logic as addConcurrentUser; synchronized
     * on this instance, the same monitor used by clearClientSessionMap and updateConcurrentUser.
     */
    private synchronized void populateClientSessionMap(Session session) {
        String sessionId = session.getSessionId();
        LOGGER.debug("Adding session {} in client session map", sessionId);

        String callerIp = session.getFromIP();
        String calleeIp = session.getToIP();
        LOGGER.debug("Caller IP: {}, Callee IP: {}, Session ID: {}", callerIp, calleeIp, sessionId);

        Set<String> callerSessions = clientSessionMap.get(callerIp);
        if (callerSessions == null) {
            callerSessions = Collections.synchronizedSet(new HashSet<String>());
            clientSessionMap.put(callerIp, callerSessions);
        }
        callerSessions.add(sessionId);
        clientSessionDistMap.put(callerIp, callerSessions);

        Set<String> calleeSessions = clientSessionMap.get(calleeIp);
        if (calleeSessions == null) {
            calleeSessions = Collections.synchronizedSet(new HashSet<String>());
            clientSessionMap.put(calleeIp, calleeSessions);
        }
        calleeSessions.add(sessionId);
        clientSessionDistMap.put(calleeIp, calleeSessions);

        LOGGER.debug("Client session map after addition");
        for (String key : clientSessionMap.keySet()) {
            LOGGER.debug("key: {}, value: {}", key, clientSessionMap.get(key));
        }
    }

    /**
     * Removes the session id from both IPs' sets, dropping an IP from both maps once its set is
     * empty and otherwise republishing the remaining set.
     */
    private synchronized void clearClientSessionMap(Session session) {
        String sessionId = session.getSessionId();
        LOGGER.debug("Removing session {} from client session map", sessionId);

        String callerIp = session.getFromIP();
        String calleeIp = session.getToIP();
        LOGGER.debug("Caller IP: {}, Callee IP: {}, Session ID: {}", callerIp, calleeIp, sessionId);

        Set<String> callerSessions = clientSessionMap.get(callerIp);
        if (callerSessions != null) {
            callerSessions.remove(sessionId);
            if (callerSessions.isEmpty()) {
                clientSessionMap.remove(callerIp);
                clientSessionDistMap.remove(callerIp);
            }
            else {
            	clientSessionDistMap.put(callerIp, callerSessions);
            }
        }

        Set<String> calleeSessions = clientSessionMap.get(calleeIp);
        if (calleeSessions != null) {
            calleeSessions.remove(sessionId);
            if (calleeSessions.isEmpty()) {
                clientSessionMap.remove(calleeIp);
                clientSessionDistMap.remove(calleeIp);
            }
            else {
            	clientSessionDistMap.put(calleeIp, calleeSessions);
            }
        }

        LOGGER.debug("Client session map after deletion");
        for (String key : clientSessionMap.keySet()) {
            LOGGER.debug("key: {}, value: {}", key, clientSessionMap.get(key));
        }
    }

    /**
     * Runs on the controller's notification thread, so it only filters and hands off: the app must
     * be ACTIVE, and the message must be a FLOW_REMOVED with the expected cookie and an
     * idle-timeout reason; dpid and match are captured for the worker task.
     */
    @Override
    public void event(MessageEvent event) {
        if (appService.state("com.hp.lyncqos") != Application.State.ACTIVE) {
            LOGGER.debug("Aruba Optimizer App is not active.");
            return;
        }
        
        try {
            if (null == event) {
                return;
            }
            OpenflowMessage openflowMsg = event.msg();
            if (openflowMsg == null || openflowMsg.getType() != MessageType.FLOW_REMOVED) {
                return;
            }

            OfmFlowRemoved flowRemMsg = (OfmFlowRemoved) openflowMsg;
            // Flows whose cookie differs from this fixed value are ignored.
            if (flowRemMsg.getCookie() != 39321) {
                return;
            }

            // Only idle-timeout removals end a session; hard timeouts and explicit deletes are
            // ignored.
            if (flowRemMsg.getReason() != FlowRemovedReason.IDLE_TIMEOUT) {
                return;
            }

            final DataPathId dpid = event.dpid();
            final Match match = flowRemMsg.getMatch();

            LOGGER.debug("Vega received the FlowRemoved message - {}", flowRemMsg.toDebugString());

            flowRemEventWorkerPool.execute(new Runnable() {
                public void run() {
                    try {
                        processFlowRemEvent(match, dpid);
                    } catch (Exception e) {
                    		LOGGER.error("Exception while processing flow removed event",e);
                    		e.printStackTrace();
                    }
                }
            });
        	}
        	catch(Exception e) {
        		LOGGER.info("Exception while processing flow removed event:",e);
        	}
    }

    /**
     * Maps the removed flow to a session id; no id means the session already ended. Flows for that
     * switch are deleted, and if the start was seen but no end, the session is marked
     * end-received, ended abnormally, and dropped from the map once allSet reports every message
     * seen. On failure the status is written back with its pre-update flags so a later removal can
     * try again.
     */
    private void processFlowRemEvent(Match match, DataPathId dpid) {

        String sessionId = networkService.getSessionIdByMatch(match, dpid);
        if (sessionId == null) {
            LOGGER.info("Ignoring the FlowRemoved message: Session already ended");
            return;
        }
        LOGGER.info("session id: {}", sessionId);
        networkService.deleteSessionFlowsByDpid(sessionId, dpid.toString());
        SessionMessageStatus status = sessionsMapGet(sessionId);
        try {
            if ((status != null) && status.isStartReceived() && !status.isEndReceived()) {

                // Marking end received first also removes the session from the network service's
                // active set, and it keeps a second flow removal for the same session from passing
                // the check above.
                sessionsMapUpdate(sessionId, status.isStartReceived(), true, status.isQuReceived());

                endSessionAbnormal(sessionId);
                SessionMessageStatus sts = sessionsMapGet(sessionId);
                if ((sts != null) && sts.allSet()) {
	                sessionsMapDelete(sessionId);
                }
            }
        }
        catch (ConnectionException e) {
            sessionsMapUpdate(sessionId, status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
            LOGGER.error("Error ending session {}:Connection Exception [{}]", sessionId, e.getMessage());
        }
        catch (Exception e) {
            sessionsMapUpdate(sessionId, status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
            LOGGER.error("Error ending session {}:Exception [{}]", sessionId, e.getMessage());
        }
        LOGGER.info("Session {} is terminated due to flow entry expiration", sessionId);
    }

    /**
     * Required by MessageListener; queue events are ignored.
     */
    public void queueEvent(QueueEvent event) {
    }

    /**
     * Plain ArrayList without synchronization; the same listener can be added twice and is then
     * notified twice.
     */
    @Override
    public void addListener(SessionListener listener) {

        listeners.add(listener);
    }

    @Override
    public void removeListener(SessionListener listener) {

        listeners.remove(listener);
    }

    /**
     * Returns true only when the id was not yet in the local map; only then is it added to the
     * network service's active set and the shared map.
     */
    @Override
    public boolean sessionsMapAdd(String sessionId) {

        boolean toReturn = false;

        if (sessionsMap.put(sessionId, new SessionMessageStatus()) == null) {
        	networkService.addToActiveSessions(sessionId);
        	sessionsDMMap.put(sessionId, new SessionMessageStatus());

            toReturn = true;
        }

        return toReturn;
    }

    @Override
    public SessionMessageStatus sessionsMapGet(String sessionId) {

        return sessionsMap.get(sessionId);
    }

    /**
     * Unknown ids are ignored yet true is still returned; known ids get fresh status objects
     * locally and in the shared map, and an end flag also removes the id from the network
     * service's active set.
     */
    @Override
    public boolean sessionsMapUpdate(String sessionId, boolean startReceived, boolean endReceived, boolean quReceived) {

        if (sessionsMap.get(sessionId) != null) {
            sessionsMap.put(sessionId, new SessionMessageStatus(startReceived, endReceived, quReceived));
            sessionsDMMap.put(sessionId, new SessionMessageStatus(startReceived, endReceived, quReceived));

            if (endReceived){
            	networkService.removeFromActiveSessions(sessionId);
            	LOGGER.info("SESSIONEVENT : SESSSIONMAP ENDRECEIVED : {}", sessionId);
            }
        }
        return true;
    }

    /**
     * Removes the id unconditionally from the network service, the local map and the shared map.
     */
    @Override
    public void sessionsMapDelete(String sessionId) {
        LOGGER.info("SESSIONEVENT : DELETING FROM SESSSIONMAP : {}", sessionId);
        networkService.removeFromActiveSessions(sessionId);
        sessionsMap.remove(sessionId);
        sessionsDMMap.remove(sessionId);
    }

    /**
     * Applies with the session's own bandwidth and failover false; a teamed leader then publishes
     * an APPLY_QOS event carrying the session to the team.
     */
    public List<FlowDTO> applyQoS(Session session) {
        List<FlowDTO> flows = null;
        flows = applyQos(session, session.getSessionBandwidth(), false );
        
        // publish the session apply qos event to team from leader only.
    	if(haSvc.isTeamed() && haSvc.getRole() == SystemRole.LEADER) {
        	LOGGER.info("Publishing apply QoS event to the team from leader");
    		TeamSessionEvent sessionEvent = new TeamSessionEvent(session, TeamSessionEvent.Type.APPLY_QOS);
    		haSvc.publish(sessionEvent);
    	}
        
        return flows;
    }

    /**
     * Applies QoS on this node without publishing. A database error or a missing row still lets it
     * proceed; only a stored row that is not ACTIVE returns null. CAC flags are recomputed before
     * applying with the caller's failover flag.
     */
    @Override
    public List<FlowDTO> applyQoSLocal(Session session, boolean failover) {
        LOGGER.info("Invoked applyQoSLocal");

        Session s = null;
        try{
            s = findSession(session.getSessionId());
        } catch (Exception ex) {
            // ignore any DB exceptions
        }

        if(s != null && (!(s.getCallStatus().equals(SessionStatus.ACTIVE.getCode())))){
            LOGGER.warn("Skype for Business Session is not active in database id {}", session.getSessionId());
            return null;
        }

        IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
        IpAddress dstIp = IpAddress.valueOf(session.getToIP());
        SessionMediaType type = SessionMediaType.getEnum(session.getType());
        double bandwidth = session.getSessionBandwidth();

        Pair<Boolean, SessionMediaType> canPrioratizeSource = isBandwidthAvailable(session, srcIp, dstIp, type, bandwidth);
        if (canPrioratizeSource.getFirst()) {
            LOGGER.info("Skype for Business Session Manager: Source IP [{}] CAC [{}] Type [{}]",
                    new Object[]{srcIp.toShortString(), canPrioratizeSource.getFirst(), canPrioratizeSource.getSecond()});
            
            session.setCanPrioratizeSource(true);
            session.setSourceMediaType(canPrioratizeSource.getSecond());
        }

        Pair<Boolean, SessionMediaType> canPrioratizeDestination = isBandwidthAvailable(session, dstIp, srcIp, type, bandwidth);
        if (canPrioratizeDestination.getFirst()) {
            LOGGER.info("Skype for Business Session Manager: Destination IP [{}] CAC [{}] Type [{}]",
                    new Object[]{dstIp.toShortString(), canPrioratizeDestination.getFirst(), canPrioratizeDestination.getSecond()});

            session.setCanPrioratizeDestination(true);
            session.setDestinationMediaType(canPrioratizeDestination.getSecond());
        }

        LOGGER.info("applyQosLocal session {}", session.toString());
        return applyQos(session, session.getSessionBandwidth(), failover);
    }

    /**
     * A teamed leader publishes DISABLE_QOS to the team before disabling locally.
     */
    public void disableQoS(Session session) {
    	// disable the session qos event to team from leader only.
    	if(haSvc.isTeamed() && haSvc.getRole() == SystemRole.LEADER) {
        	LOGGER.info("Publishing disable QoS event to the team from leader");
    		TeamSessionEvent sessionEvent = new TeamSessionEvent(session, TeamSessionEvent.Type.DISABLE_QOS);
    		haSvc.publish(sessionEvent);
    	}
    	disableQos(session);
    }
    
    /**
     * An event without a source node is treated as remote, so the listeners copy it into the local
     * map.
     */
    boolean isLocal(EntryEvent<?, ?> entry) {
    	Node source = entry.getSource();
    	if (source == null) {
    		return false;
    	}
    	return source.isLocal();
    }
    
    /**
     * Ends a session whose flows idled out. Compared with endSession it does not disable QoS,
     * notifies listeners on every node, updates the user and client maps only on the leader,
     * always clears the priority media map entry, and reclaims CAC bandwidth in both directions. A
     * failed database write propagates to processFlowRemEvent.
     */
    public void endSessionAbnormal(String sessionId) throws Exception {
    	LOGGER.info("Abnormal session {} end revieved", sessionId);
        Session session = findSession(sessionId);
        if((session != null) && (session.getCallStatus().equals(SessionStatus.ACTIVE.getCode()))){
            
            long endTime = 0;
            if (session.getCallEnd() != 0) {
                endTime = session.getCallEnd();
            } else {
                endTime = new Date().getTime();
            }
            String fromUri =  null == session.getFromURI() ? "" : session.getFromURI();
            String toUri =  null == session.getToURI() ? "" : session.getToURI();

            Session newSession = null;
            newSession = new Session(session.getId(),
                    session.getSessionId(),
                    session.getType(),
                    fromUri,
                    session.getFromIP(),
                    session.getFromPort(),
                    session.getFromVPN(),
                    session.getFromConnection(),
                    toUri,
                    session.getToIP(),
                    session.getToPort(),
                    session.getToVPN(),
                    session.getToConnection(),
                    session.getProtocol(),
                    session.getLowerBandwidth(),
                    session.getHigherBandwidth(),
                    session.getCallerDscpStatus(),
                    session.getCalleeDscpStatus(),
                    session.getCallStart(),
                    endTime,
                    session.getJitter(),
                    session.getPacketUtilization(),
                    session.getConversationalMOS(),
                    session.getRecvListenMOS(),
                    session.getSendListenMOS(),
                    session.getRecvListenMOSMin(),
                    session.getSendListenMOSMin(),
                    session.getOverallMinMOS(),
                    session.getOverallAvgMOS(),
                    session.getQoe(),
                    session.getStreamquality(),
                    session.getCallerDevice(),
                    session.getCallerDriver(),
                    session.getCalleeDevice(),
                    session.getCalleeDriver(),
                    session.getCallerDpid(),
                    session.getCalleeDpid(),
                    session.getCallerSwitchIp(),
                    session.getCalleeSwitchIp());
            newSession.setCallStatus(INACTIVE);
            this.sessionQueryService.createpUdateSessionQuery(newSession);

            //fire a session event
            if (null != listeners && (!listeners.isEmpty())) {
                LyncSessionEvent sessionEvent = new LyncSessionEvent(LyncSessionEvent.SessionEventType.SESSION_END, newSession);
                for (SessionListener listener : listeners) {
                    try {
                        listener.onSessionEvent(sessionEvent);
                    } catch (Exception e) {
                        LOGGER.error("exception while invoking session event listeners: {}",e.getMessage());
                    }
                }
            }

            if (haSvc.getRole() == SystemRole.LEADER) {
                updateConcurrentUser(session, LyncSessionService.LicenseChangeEvent.DELETE);
                clearClientSessionMap(newSession);
            }

            userGroupService.deleteFromSessionsPriMediaMap(sessionId);

            IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
            IpAddress toIp = IpAddress.valueOf(session.getToIP());

            cacService.reclaimBandwidth(sessionId, fromIp, toIp);
            cacService.reclaimBandwidth(sessionId, toIp, fromIp);
        } else {
            LOGGER.info("session is either not found in database or is not in active state");
        }
    }

    /**
     * Returns the error message when any listed reference is unbound, including the optional
     * controller and network services, and null when all are bound.
     */
    private String areServicesHealthy() {

        String healthy = null;
        if (controllerService == null ||
                sessionQueryService == null ||
                sessionBandwidthService == null ||
                qosService == null ||
                locQosService == null ||
                cacService == null ||
                networkService == null ||
                licensingService == null ||
                coordinationService == null ||
                userGroupService == null ||
                licensingService == null ||
                haSvc == null) {
            healthy = LYNC_SESSION_MGR_SERVICE_ERROR;
        }
        return healthy;
    }

    /**
     * Removes session ids that are in the user map but not ACTIVE in the database. Example:
     * A={s1,s2}, B={s1} with only s2 active makes s1 stale, leaving A={s2}, removing B, and
     * reporting 1. An empty or null map just reports zero users.
     */
    void cleanStaleLicenseEntries() {

        if (activeUserMap == null || activeUserMap.size() == 0) {
            licensingService.setConcurrentUsers(0);
            return;
        }

        LOGGER.info("Before license clean - activeUserMap.size() - {}", activeUserMap.size());

        Set<String> staleLicenseSessions = new HashSet<>();
        for (String user : activeUserMap.keySet()) {
            staleLicenseSessions.addAll(activeUserMap.get(user));
        }
        LOGGER.debug("LicenseSessions - {}", staleLicenseSessions);

        Set<String> activeSessions = getActiveSessions();
        LOGGER.debug("activeSessions - {}", activeSessions);

        staleLicenseSessions.removeAll(activeSessions);
        LOGGER.debug("staleLicenseSessions - {}", staleLicenseSessions);

        if (staleLicenseSessions.isEmpty()) {
            return;
        }

        // Removing keys while iterating the key set is allowed because ConcurrentHashMap iterators
        // are weakly consistent; a map supplied through setActiveUserMap must allow the same.
        for (String user : activeUserMap.keySet()) {
            Set<String> userSessions = activeUserMap.get(user);
            int noOfUserSessionsE = userSessions.size();
            if(noOfUserSessionsE == 0) {
            	activeUserMap.remove(user);
                activeUserDistMap.remove(user);
            	continue;
            }
            userSessions.removeAll(staleLicenseSessions);
            int noOfUserSessionsL = userSessions.size();
            if (noOfUserSessionsL == 0) {
                activeUserMap.remove(user);
                activeUserDistMap.remove(user);
            	continue;
            }
            // The shared map is rewritten only when the set actually shrank, avoiding writes for
            // users with no stale sessions.
            if(noOfUserSessionsE > noOfUserSessionsL) {
                activeUserMap.put(user, userSessions);
                activeUserDistMap.put(user, userSessions);
            }
        }
        LOGGER.info("After license clean - activeUserMap.size() - {}", activeUserMap.size());
        licensingService.setConcurrentUsers(activeUserMap.size());
    }

    /**
     * Returns an empty set when the query throws.
     */
    private Set<String> getActiveSessions() {
        List<Session> sessionList = null;
        try {
            sessionList = this.sessionQueryService.getSessionsByCallStatus(SessionStatus.ACTIVE.getCode());
        } catch (Exception e) {
            return new HashSet<>();
        }

        Set<String> activeSessions = new HashSet<>();
        for (Session s : sessionList) {
            activeSessions.add(s.getSessionId());
        }

        return activeSessions;
    }

    /**
     * Polled by the health service; reports critical with the missing-service message and logs an
     * error event whenever areServicesHealthy returns a message.
     */
    class HealthMonitor implements HealthMonitorable {

        public String id() {
            return APP_ID;
        }

        public Health health() {
            String healthMsg;
            healthMsg = areServicesHealthy();
            if ((healthMsg != null) && (healthMsg.length() != 0)) {
                EventLogUtils.logErrorEvent(String.format(LYNC_SESSION_MGR_SERVICE_ERROR), EventLogArea.LYNCSERVICE);
                return Health.critical(healthMsg);
            }

            else return Health.healthy();
        }
    }

    /**
     * Ignores role changes unless the node is teamed. When the reported role is LEADER it rebuilds
     * state from the database and restarts the coercer, with stop and start caught separately so a
     * failed stop is logged and a start is still attempted.
     */
    class RoleChangeListener implements HAEventListener {

        @Override
        public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
            LOGGER.info("Received role change event role [{}], isSelf {}", role.name(), isSelf);

            if(!haSvc.isTeamed()) {
                // if this is NOT team mode ignore these messages
                return;
            }

            if(SystemRole.LEADER == role){
                populateActiveUsersMap();
                try {
                    LOGGER.info("Stopping Coercer old scheduler due to role change");
                    stopCoercer();
                } catch(Exception e) {
                    LOGGER.error("Failed to stop Coercer on BECOME_LEADER {}", e.getMessage());
                }
                try {
                    LOGGER.info("Starting Coercer new scheduler due to role change");
                    startCoercer();
                } catch(Exception e) {
                    LOGGER.error("Failed to start Coercer on BECOME_LEADER {}", e.getMessage());
                }
            }
        }

        @Override
        public void statusChange(SystemStatus status, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
            // status changes are not handled
        }

        @Override
        public String getListenerName() {
            return APP_ID;
        }
    }

    /**
     * Leader only, and only for ids in the sessions map; writes the callee's DSCP status, dpid and
     * switch IP keyed by id and call start, logging rather than rethrowing on failure.
     */
    @Override
    public void updateCalleeActiveSession(Session session) {
    	if (haSvc.getRole() != SystemRole.LEADER) {
    		return;
    	}
    	if(session != null){
            String id = session.getSessionId();
            if(isActiveSession(id)){
                try {
                    sessionQueryService.updateActiveSessionCalleeDSCPStatus(
                        id, session.getCallStart(), session.getCalleeDscpStatus(), session.getCalleeDpid(), session.getCalleeSwitchIp());
                    LOGGER.info("Updated callee ActiveSession table for id {}, start time {}, status {}", id, session.getCallStart(), session.getCalleeDscpStatus());
                } catch (Exception e) {
                    LOGGER.error("Failed to update callee ActiveSession table for id {}, start time {}, status {}", id, session.getCallStart(), session.getCalleeDscpStatus());
                }
            }
        }
    }

    /**
     * Tests the in-memory message-status map, not the database call status.
     */
    protected boolean isActiveSession(String id) {
        return sessionsMap.containsKey(id);
    }

    /**
     * Caller-side counterpart of updateCalleeActiveSession with the same leader and active-session
     * checks.
     */
    @Override
    public void updateCallerActiveSession(Session session) {
    	if (haSvc.getRole() != SystemRole.LEADER) {
    		return;
    	}
    	if(session != null){
    		String id = session.getSessionId();
    		if(isActiveSession(id)){
    			try {
    				sessionQueryService.updateActiveSessionCallerDSCPStatus(
    					id, session.getCallStart(), session.getCallerDscpStatus(), session.getCallerDpid(), session.getCallerSwitchIp());
    				LOGGER.info("Updated caller ActiveSession table for id {}, start time {}, status {}", id, session.getCallStart(), session.getCallerDscpStatus());
    			} catch (Exception e) {
                    LOGGER.error("Failed to update caller ActiveSession table for id {}, start time {}, status {}", id, session.getCallStart(), session.getCallerDscpStatus());
                }
    		}
    	}
    }

    /**
     * Synchronized so user-map adds and deletes from session start, session end and abnormal end
     * run one at a time; an event other than ADD or DELETE is only logged.
     */
    @Override
    public synchronized void updateConcurrentUser(Session session, LicenseChangeEvent event) {
        if (event == LicenseChangeEvent.ADD) {
            addConcurrentUser(session);
        } else if (event == LicenseChangeEvent.DELETE) {
            deleteConcurrentUser(session);
        } else LOGGER.warn("Invalid License change event");
    }

    /**
     * The getters and setters below expose dependencies and maps directly; replacing a map swaps
     * the object the entry listeners and all session methods use from then on.
     */
    public List<Session> getAllActiveSessions() throws Exception{
        return this.sessionQueryService.getAllActiveSessions();
    }

    public void deleteActiveSession(Session session) throws Exception {
        this.sessionQueryService.deleteActiveSession(session);
    }

    public SessionFilterFactory getFilterFactory() {
        return filterFactory;
    }

    protected void setFilterFactory(SessionFilterFactory filterFactory) {
        this.filterFactory = filterFactory;
    }

    public SessionQueryService getSessionQueryService() {
        return sessionQueryService;
    }

    public void setSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    public SessionBandwidthService getSessionBandwidthService() {
        return sessionBandwidthService;
    }

    public void setSessionBandwidthService(SessionBandwidthService sessionBandwidthService) {
        this.sessionBandwidthService = sessionBandwidthService;
    }

    public QosService getQosService() {
        return qosService;
    }

    public void setQosService(QosService qosService) {
        this.qosService = qosService;
    }

    public LocationBWQosService getLocQosService() {
        return locQosService;
    }

    public void setLocQosService(LocationBWQosService locQosService) {
        this.locQosService = locQosService;
    }

    public CACService getCacService() {
        return cacService;
    }

    public void setCacService(CACService cacService) {
        this.cacService = cacService;
    }

    public VegaNetworkService getNetworkService() {
        return networkService;
    }

    public void setNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    public VegaLicensingService getLicensingService() {
        return licensingService;
    }

    public void setLicensingService(VegaLicensingService licensingService) {
        this.licensingService = licensingService;
    }

    public UserGroupService getUserGroupService() {
        return userGroupService;
    }

    public void setUserGroupService(UserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    public void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    public CoordinationService getCoordinationService() {
        return coordinationService;
    }

    public void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }
    
    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    /**
     * Replaces the whole listener list; addListener and removeListener then act on the list passed
     * in here.
     */
    public void setListeners(List<SessionListener> listeners) {
        this.listeners = listeners;
    }

    public Map<String, Set<String>> getActiveUserMap() {
        return this.activeUserMap;
    }

    public void setActiveUserMap(Map<String, Set<String>> activeUserMap) {
        this.activeUserMap = activeUserMap;
    }

    protected void setActiveUserDistMap(DistributedMap<String, Set<String>> activeUserDistMap) {
    	this.activeUserDistMap = activeUserDistMap;
    }
    
    public Map<String, Set<String>> getClientSessionMap() {
        return this.clientSessionMap;
    }

    public void setClientSessionMap(Map<String, Set<String>> clientSessionMap) {
        this.clientSessionMap = clientSessionMap;
    }

    protected void setClientSessionDistMap(DistributedMap<String, Set<String>> clientSessionDistMap) {
        this.clientSessionDistMap = clientSessionDistMap;
    }

    public Map<String, SessionMessageStatus> getSessionsMap() {
        return sessionsMap;
    }

    protected void setSessionsDMMap(DistributedMap<String, SessionMessageStatus> sessionsDMMap) {
    	this.sessionsDMMap = sessionsDMMap;
    }
    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if (healthService == service) {
            healthService = null;
        }
    }

    protected void bindQosService(QosService qosService) {
        this.qosService = qosService;
    }

    protected void unbindQosService(QosService service) {
        if (qosService == service) {
            qosService = null;
        }
    }

    protected void bindLocQosService(LocationBWQosService locQosService) {
        this.locQosService = locQosService;
    }

    protected void unbindLocQosService(LocationBWQosService service) {
        if (locQosService == service) {
            locQosService = null;
        }
    }

    protected void bindCACService(CACService cacService) {
        this.cacService = cacService;
    }

    protected void unbindCACService(CACService service) {
        if (cacService == service) {
            cacService = null;
        }
    }

    protected void bindVegaNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    protected void unbindVegaNetworkService(VegaNetworkService service) {
        if (networkService == service) {
            networkService = null;
        }
    }

    protected void bindLicensingService(VegaLicensingService licensingService) {
        this.licensingService = licensingService;
    }

    protected void unbindLicensingService(VegaLicensingService service) {
        if (licensingService == service) {
            licensingService = null;
        }
    }
    protected void bindControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void unbindControllerService(ControllerService service) {
        if (controllerService == service) {
            controllerService = null;
        }
    }



    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (coordinationService == service) {
        	coordinationService = null;
        }
    }

    protected void bindHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void unbindHaSvc(LyncHAService service) {
        if (haSvc == service) {
            haSvc = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (this.appService == service) {
            this.appService = null;
        }
    }
    
    /**
     * Applies other nodes' user-map changes to the local map by storing the received set itself,
     * so after a remote update the local entry is a new set object rather than the previously
     * wrapped one.
     */
    public class ActiveSessionUserListener implements EntryListener<String, Set<String>> {

        public void added(EntryEvent<String, Set<String>> entry) {
        	addOrUpdate(entry);
        }

        public void updated(EntryEvent<String, Set<String>> entry) {
        	addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Set<String>> entry) {
        	if (!isLocal(entry)) {
        		activeUserMap.put(entry.getKey(), entry.getValue());
        	}
        }

        public void removed(EntryEvent<String, Set<String>> entry) {
        	if (!isLocal(entry)) {
        		activeUserMap.remove(entry.getKey());
        	}
        }
    }
    
    /**
     * Same pattern as ActiveSessionUserListener for the client IP map, keeping getSessionsForIP
     * answers current on every node.
     */
    public class ClientSessionListener implements EntryListener<String, Set<String>> {

        public void added(EntryEvent<String, Set<String>> entry) {
        	addOrUpdate(entry);
        }

        public void removed(EntryEvent<String, Set<String>> entry) {
        	if (!isLocal(entry)) {
        		clientSessionMap.remove(entry.getKey());
        	}
        }

        public void updated(EntryEvent<String, Set<String>> entry) {
        	addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Set<String>> entry) {
        	if (!isLocal(entry)) {
        		clientSessionMap.put(entry.getKey(), entry.getValue());
        	}
        }
    }
    
    /**
     * Keeps each node's message-status map, and so isActiveSession and processFlowRemEvent, in
     * step with writes made by other nodes.
     */
    class SessionsListener implements EntryListener<String, SessionMessageStatus> {

        public void added(EntryEvent<String, SessionMessageStatus> entry) {
        	if (!isLocal(entry)) {
        		sessionsMap.put(entry.getKey(), entry.getValue());
        	}
        }

        public void updated(EntryEvent<String, SessionMessageStatus> entry) {
        	if (!isLocal(entry)) {
        		sessionsMap.put(entry.getKey(), entry.getValue());
        	}
        }

        public void removed(EntryEvent<String, SessionMessageStatus> entry) {
        	if (!isLocal(entry)) {
        		sessionsMap.remove(entry.getKey());
        	}
        }
    }
    
}
