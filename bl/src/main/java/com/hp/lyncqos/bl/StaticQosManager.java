/*
 * Keeps static QoS policies, keyed by application name, in three places: the database service as
 * the durable store, a local synchronized map that serves reads, and a cluster-wide distributed
 * map. Add, update and delete write to the database first and then to the distributed map. After
 * startup, the local map and the single settings listener change only through the distributed-map
 * entry listener, and only while the lyncqos application is ACTIVE. Activation registers a policy
 * serializer, obtains the distributed map, attaches the entry listener and loads every policy from
 * the database. On the leader node, activation also rewrites the distributed map. A health monitor
 * reports critical when a required service reference is missing.
 */
package com.hp.lyncqos.bl;

import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.api.StaticQosSettingsEventListener;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.StaticQosDatabaseService;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;
import com.hp.lyncqos.model.dto.StaticQosSettingsEvent;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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

/**
 * Published as the StaticQosService component; the bind and unbind methods below carry the field
 * names of the dynamic references.
 */
@Component(enabled = true)
@Service
public class StaticQosManager implements StaticQosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosManager.class);
    /**
     * Dynamic references can be rebound while the component runs, so the fields are volatile and
     * threads see the latest binding.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile StaticQosDatabaseService staticQosPolicyDatabaseService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService lyncHAService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AppService appService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile CoordinationService coordinationService = null;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;
    /**
     * Iteration order is insertion order; iterating the synchronized wrapper requires holding its
     * own lock, as getAllStaticQosPolicy does.
     */
    private Map<String, StaticQosPolicy> staticQosPolicyCache =
            Collections.synchronizedMap(new LinkedHashMap<String, StaticQosPolicy>());
    /**
     * Set in activate from the coordination service; every node that asks for the same namespace
     * sees the same entries, and changes to them reach cacheListener.
     */
    DistributedMap<String, StaticQosPolicy> staticQosPolicyDistCache;
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";
    private static final String STATIC_QOS_POLICY_ADD_OPERATION_FAILED = "Failed to add static QOS policy";
    private static final String STATIC_QOS_POLICY_UPDATE_OPERATION_FAILED = "Failed to update static QOS policy";
    private static final String STATIC_QOS_POLICY_DELETE_OPERATION_FAILED = "Failed to delete static QOS policy";
    private static final String STATIC_QOS_POLICY_TO_UPDATE_NOT_FOUND_IN_DB =
            "Static QOS policy to update not found in the database";
    private static final String STATIC_QOS_POLICY_TO_DELETE_NOT_FOUND_IN_DB =
            "Static QOS policy to delete not found in the database";
    private static final String STATIC_QOS_POLICY_SUBNETLIST_ADD =
            "Static QOS policy to add already present in the database";
    private static final String NOT_ABLE_TO_LOAD_STATIC_QOS_POLICIES =
            "Unable to load static QOS policies from database";
    private static final String GETTING_DISTRIBUTED_MAPS = "Static QoS - Initializing distributed maps failed.";
    private static final String DEPENDENCY_MISSING_HEALTH_MSG =
            "Aruba Optimizer App Granular QoS component dependent service not available";
    private static final String COMP_DEACTIVATED_HEALTH_MSG = "Aruba Optimizer App Granular QoS component deactivated";
    private static final String STATIC_QOS_MAP = "STATIC_QOS_MAP";
    private static final Namespace NAMESPACE_STATIC_QOS_MAP = Namespace.valueOf(STATIC_QOS_MAP);
    private StaticQosSettingsEventListener listener = null;
    /**
     * A single instance is kept so that the exact object registered in activate can be
     * unregistered in deactivate or on a failed activation.
     */
    final EntryListener<String, StaticQosPolicy> cacheListener = new StaticQosCacheListener();
    private static final String APP_COMPONENT_ID = StaticQosManager.class.getCanonicalName();
    private final HealthMonitor healthMonitor = new HealthMonitor();
    /**
     * Deserializes a policy by casting the read object back to StaticQosPolicy; wrapped by
     * staticqosSerializer so policy values can be encoded for the distributed map.
     */
    private final static StandardSerializer.ReadStrategy<StaticQosPolicy> staticqosSerializingStratergy =
            new StandardSerializer.ReadStrategy<StaticQosPolicy>() {
                @Override
                public StaticQosPolicy read(ObjectInputStream staticQosPolicyStream)
                        throws ClassNotFoundException, IOException {
                    return (StaticQosPolicy) staticQosPolicyStream.readObject();
                }
            };
    final Serializer<StaticQosPolicy> staticqosSerializer =
            StandardSerializer.getInstance(staticqosSerializingStratergy);

    @Activate
    public void activate() {
        LOGGER.info("Activating Static QOS Manager");
        // Registered before the map is obtained and filled, so policy values put into it can be
        // encoded.
        coordinationService.registerSerializer(staticqosSerializer, StaticQosPolicy.class);
        staticQosPolicyDistCache = coordinationService.<String, StaticQosPolicy> getMap(NAMESPACE_STATIC_QOS_MAP);
        // A null map is only logged to the event log; activation goes on without attaching the
        // entry listener.
        if (staticQosPolicyDistCache == null) {
            EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.GRANULAR_QOS);
        } else {
            staticQosPolicyDistCache.register(cacheListener);
        }
        // Database load failures arrive as RuntimeException; the listener and serializer
        // registrations are undone before rethrowing, so the failed activation leaves nothing
        // registered.
        try {
            loadStaticQosPolicies();
        } catch (RuntimeException e) {
            if (staticQosPolicyDistCache != null) {
                staticQosPolicyDistCache.unregister(cacheListener);
            }
            coordinationService.unregisterSerializer(StaticQosPolicy.class);
            throw e;
        }
        // The health monitor is added only after the load succeeded.
        if (healthService != null) {
            healthService.addHealthMonitor(healthMonitor);
        }

    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivating Static QOS Manager");
        if (staticQosPolicyDistCache != null) {
            staticQosPolicyDistCache.unregister(cacheListener);
        }
        listener = null;
        coordinationService.unregisterSerializer(StaticQosPolicy.class);
        // A deactivation while the application is still ACTIVE means this component went away
        // under a running application, so health is marked critical before the monitor is removed.
        Application.State state = appService.state(APP_LYNCQOS_ID);
        if (state == Application.State.ACTIVE) {
            LOGGER.error(COMP_DEACTIVATED_HEALTH_MSG);
            if (healthService != null) {
                healthService.updateHealth(APP_COMPONENT_ID, Health.critical(COMP_DEACTIVATED_HEALTH_MSG));
            }
        }
        if (healthService != null) {
            healthService.removeHealthMonitor(APP_COMPONENT_ID);
        }
    }

    /**
     * Copies the values while holding the map's lock, giving the caller a snapshot in insertion
     * order; the list is empty when no policy is cached.
     */
    @Override
    public List<StaticQosPolicy> getAllStaticQosPolicy() throws Exception {
        List<StaticQosPolicy> staticQosPolicyList = new ArrayList<StaticQosPolicy>();
        synchronized (staticQosPolicyCache) {
            for (StaticQosPolicy policy : staticQosPolicyCache.values()) {
                staticQosPolicyList.add(policy);
            }
        }
        return staticQosPolicyList;
    }

    /**
     * Database errors become RuntimeException so that activate can roll back. A null list returns
     * early and leaves both caches untouched. The local map is cleared and refilled, and for two
     * policies with the same name the later one wins. Only the leader clears and refills the
     * distributed map. If clearing throws ServiceNotAvailableException, the method returns without
     * filling the map. Other exceptions from clear are ignored and filling continues. Any
     * exception during the puts stops the remaining puts, and only ServiceNotAvailableException is
     * logged.
     */
    private void loadStaticQosPolicies() {
        List<StaticQosPolicy> policyList = null;
        try {
            policyList = staticQosPolicyDatabaseService.getAllStaticQosPolicy();
        } catch (Exception e) {
            LOGGER.error(NOT_ABLE_TO_LOAD_STATIC_QOS_POLICIES, e);
            throw new RuntimeException(NOT_ABLE_TO_LOAD_STATIC_QOS_POLICIES, e);
        }
        if (policyList == null) {
            return;
        }
        staticQosPolicyCache.clear();
        for (StaticQosPolicy policy : policyList) {
            staticQosPolicyCache.put(policy.getAppName(), policy);
        }
        if (lyncHAService.getRole() == SystemRole.LEADER) {
            try {
                staticQosPolicyDistCache.clear();
            } catch (Exception ex) {
                if (ex instanceof ServiceNotAvailableException) {
                    LOGGER.warn("loadStaticQosPolicies() ServiceNotAvailableException[{}]", ex.getMessage());
                    return;
                }
            }
            try {
                for (StaticQosPolicy policy : policyList) {
                    staticQosPolicyDistCache.put(policy.getAppName(), policy);
                }
            } catch (Exception ex) {
                if (ex instanceof ServiceNotAvailableException) {
                    LOGGER.warn("loadStaticQosPolicies() ServiceNotAvailableException[{}]", ex.getMessage());
                }
            }
        }
    }

    /**
     * The duplicate check runs against the local map, not the database. The database write comes
     * first, so a database failure leaves the distributed map unchanged. The distributed put then
     * reaches cacheListener.added, which fills the local map and notifies the settings listener.
     * Returns the same object it was given.
     */
    public StaticQosPolicy addStaticQosPolicy(StaticQosPolicy policy) throws Exception {
        {
            StaticQosPolicy existingPolicy = this.getStaticQosPolicyByName(policy.getAppName());
            if (existingPolicy != null) {
                LOGGER.error("Static QOS policy '{}' to add already present in the database",
                        existingPolicy.getAppName());
                throw new RuntimeException(STATIC_QOS_POLICY_SUBNETLIST_ADD);
            }
        }
        try {
            staticQosPolicyDatabaseService.addStaticQosPolicy(policy);
        } catch (Exception e) {
            LOGGER.error(STATIC_QOS_POLICY_ADD_OPERATION_FAILED, e);
            throw new RuntimeException(STATIC_QOS_POLICY_ADD_OPERATION_FAILED, e);
        }
        // ServiceNotAvailableException here is only logged: the database already holds the policy,
        // but the local map gets it only when an add event arrives.
        try {
            staticQosPolicyDistCache.put(policy.getAppName(), policy);
        } catch (Exception ex) {
            if (ex instanceof ServiceNotAvailableException) {
                LOGGER.warn("addStaticQosPolicy() ServiceNotAvailableException[{}]", ex.getMessage());
            } else {
                throw ex;
            }
        }
        return policy;
    }

    /**
     * The lookup is by the new policy's name, so the existing and new policies share that name. In
     * the database, the policy is replaced by a delete followed by an add.
     */
    public StaticQosPolicy updateStaticQosPolicy(StaticQosPolicy policy) throws Exception {
        StaticQosPolicy existingPolicy = this.getStaticQosPolicyByName(policy.getAppName());
        if (existingPolicy == null) {
            LOGGER.error("Static QOS policy '{}' to update not found in the database", policy.getAppName());
            throw new RuntimeException(STATIC_QOS_POLICY_TO_UPDATE_NOT_FOUND_IN_DB);
        }
        try {
            staticQosPolicyDatabaseService.deleteStaticQosPolicy(existingPolicy.getAppName());
            staticQosPolicyDatabaseService.addStaticQosPolicy(policy);
        } catch (Exception e) {
            LOGGER.error(STATIC_QOS_POLICY_UPDATE_OPERATION_FAILED, e);
            throw new RuntimeException(STATIC_QOS_POLICY_UPDATE_OPERATION_FAILED, e);
        }
        // The entry listener ignores update events, so the entry is removed and put again. The
        // settings listener therefore sees a DELETE followed by an ADD, for example a policy named
        // "voice" arrives as DELETE voice, then ADD voice.
        try {
            staticQosPolicyDistCache.remove(existingPolicy.getAppName());
            staticQosPolicyDistCache.put(policy.getAppName(), policy);
        } catch (Exception ex) {
            if (ex instanceof ServiceNotAvailableException) {
                LOGGER.warn("updateStaticQosPolicy() ServiceNotAvailableException[{}]", ex.getMessage());
            } else {
                throw ex;
            }
        }
        return policy;
    }

    /**
     * A missing name is logged only at debug level but still throws. After the database delete,
     * the distributed remove reaches cacheListener.removed, which drops the local entry.
     */
    public void deleteStaticQosPolicy(String appName) throws Exception {
        StaticQosPolicy policy = this.getStaticQosPolicyByName(appName);
        if (policy == null) {
            LOGGER.debug("Static QOS policy '{}' to delete not found in the database", appName);
            throw new RuntimeException(STATIC_QOS_POLICY_TO_DELETE_NOT_FOUND_IN_DB);
        }
        try {
            staticQosPolicyDatabaseService.deleteStaticQosPolicy(appName);
        } catch (Exception e) {
            LOGGER.error(STATIC_QOS_POLICY_DELETE_OPERATION_FAILED, e);
            throw new RuntimeException(STATIC_QOS_POLICY_DELETE_OPERATION_FAILED, e);
        }
        try {
            staticQosPolicyDistCache.remove(appName);
        } catch (Exception ex) {
            if (ex instanceof ServiceNotAvailableException) {
                LOGGER.warn("deleteStaticQosPolicy() ServiceNotAvailableException[{}]", ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns null when absent; the result reflects the events the entry listener has applied, not
     * a direct database read.
     */
    public StaticQosPolicy getStaticQosPolicyByName(String appName) {
        return staticQosPolicyCache.get(appName);
    }

    /**
     * Only one settings listener is held, so each call replaces the previous one.
     */
    @Override
    public void addListener(StaticQosSettingsEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeListener(StaticQosSettingsEventListener listener) {
        this.listener = null;
    }

    /**
     * Status queries pass straight to the database service and are not cached here.
     */
    public List<StaticQosPolicyStatusDTO> getAllStaticQosPolicyStatus() throws Exception {
        return staticQosPolicyDatabaseService.getAllStaticQosPolicyStatus();
    }

    public List<StaticQosPolicyPerDpidDTO> getStaticQosPolicyStatusPerDpid(String appName) throws Exception {
        return staticQosPolicyDatabaseService.getStaticQosPolicyStatusPerDpid(appName);
    }

    /**
     * Returns null when all four required references are bound, otherwise the missing-dependency
     * message; the health service itself is not checked.
     */
    private String areServicesHealthy() {
        String healthy = null;
        if (staticQosPolicyDatabaseService == null || appService == null
                || lyncHAService == null || coordinationService == null) {
            healthy = DEPENDENCY_MISSING_HEALTH_MSG;
        }
        return healthy;
    }

    // method to help unit test simulate failure conditions of required services
    void setDbQosSvcToNull() {
        staticQosPolicyDatabaseService = null;
    }

    // method to help unit test simulate the initial condition of required services
    protected void setStaticQosPolicyDatabaseService(StaticQosDatabaseService staticQosPolicyDatabaseService) {
        this.staticQosPolicyDatabaseService = staticQosPolicyDatabaseService;
    }

    protected void setLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }

    protected void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    /**
     * Each unbind clears the field only when the departing service is the one currently held, so
     * an unbind that arrives after a replacement bind leaves the new service in place.
     */
    protected void bindStaticQosPolicyDatabaseService(StaticQosDatabaseService staticQosPolicyDatabaseService) {
        this.staticQosPolicyDatabaseService = staticQosPolicyDatabaseService;
    }

    protected void unbindStaticQosPolicyDatabaseService(StaticQosDatabaseService service) {
        if (this.staticQosPolicyDatabaseService == service) {
            this.staticQosPolicyDatabaseService = null;
        }
    }

    protected void bindLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void unbindLyncHAService(LyncHAService service) {
        if (this.lyncHAService == service) {
            this.lyncHAService = null;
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

    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (this.coordinationService == service) {
            this.coordinationService = null;
        }
    }

    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if (this.healthService == service) {
            this.healthService = null;
        }
    }

    /**
     * Its id matches the component id that deactivate passes to removeHealthMonitor. A null or
     * empty message from areServicesHealthy maps to healthy, and anything else to critical with
     * that text.
     */
    class HealthMonitor implements HealthMonitorable {
        @Override
        public String id() {
            return APP_COMPONENT_ID;
        }

        @Override
        public Health health() {
            String healthMsg = areServicesHealthy();
            if (healthMsg == null || healthMsg.length() == 0) {
                return Health.healthy();
            } else {
                return Health.critical(healthMsg);
            }
        }
    }

    /**
     * Applies distributed-map changes to the local map and forwards them as settings events.
     * Events that arrive while the lyncqos application is not ACTIVE are dropped and are not
     * replayed later.
     */
    class StaticQosCacheListener implements EntryListener<String, StaticQosPolicy> {
        @Override
        public void added(EntryEvent<String, StaticQosPolicy> entry) {
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                return;
            }

            // The key is taken from the policy's own name rather than the entry key; the writers
            // in this class put each policy under that same name.
            staticQosPolicyCache.put(entry.getValue().getAppName(), entry.getValue());
            if (listener != null) {
                LOGGER.info("Static Qos Policy being added : {}", entry.getValue());
                listener.handleStaticQosEvent(StaticQosSettingsEvent.ADD, entry.getValue());
            } else {
                LOGGER.error("Static QoS Setting change Listener is not present");
            }
        }

        /**
         * Update events are ignored on purpose; updateStaticQosPolicy relies on remove followed by
         * put, which arrive as removed and added events.
         */
        @Override
        public void updated(EntryEvent<String, StaticQosPolicy> entry) {
            // updates are not handled
            return;
        }

        @Override
        public void removed(EntryEvent<String, StaticQosPolicy> entry) {
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                return;
            }

            // A removed entry has no current value, so the old value provides the name and the
            // policy to report.
            staticQosPolicyCache.remove(entry.getOldValue().getAppName());
            if (listener != null) {
                LOGGER.info("Static Qos Policy being deleted : {}", entry.getOldValue());
                listener.handleStaticQosEvent(StaticQosSettingsEvent.DELETE, entry.getOldValue());
            } else {
                LOGGER.error("Static QoS Setting change Listener is not present");
            }
        }
    }
}
