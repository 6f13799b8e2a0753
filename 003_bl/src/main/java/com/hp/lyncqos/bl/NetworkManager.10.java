package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.StaticQosNetworkService;
import com.hp.lyncqos.api.UninstallAppService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.Health;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.dao.DataStoreService;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.tuple.Pair;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activated immediately and enabled by default; a configuration record is optional, so the
 * component also starts without one.
 */
@Component(immediate = true, metatype = true, policy = ConfigurationPolicy.OPTIONAL, enabled=true)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {

    /**
     * The canonical class name, used as the health monitor id.
     */
    private static final String APP_ID = NetworkManager.class.getCanonicalName();

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);
    /** OSGi service to Add/Delete/ListServer */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncServerRegistrationService serverRegistrationService;
    /** OSGi service to Uninstall App */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile UninstallAppService uninstallAppService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService haSvc;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile UserGroupService userGrpService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LdapProfileService ldapProfileService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile DeviceOwnerService devOwnerService;

    @Reference(name="HealthService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile DataStoreService dataStoreService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile StaticQosNetworkService staticQosNetworkService;

    /**
     * Holds only session keys. It is final and created up front, so its lock object never changes.
     */
    private final Set<String> activeSessionsID = new HashSet<>();
    /**
     * Each cache maps a key to a (DataPathId, Match) pair. They start null, and listeners lock on
     * the map instance itself, so a map must be assigned before its listener receives any event.
     * Anyone else reading or writing a map must hold the same lock.
     */
    private Map<String, Pair<DataPathId, Match>> policyMatchFields = null;
    private Map<String, Pair<DataPathId, Match>> preemptMatchMap = null;
    private Map<String, DscpDTO> flowDscpCache = null;
    private Map<String, Pair<DataPathId, Match>> defaultControlFlows = null;
    private Map<String, Pair<DataPathId, Match>> edgeVlanForwardingCache = null;
    private Map<String, Pair<DataPathId, Match>> hardphoneVlanForwardingCache = null;

    /**
     * Bind simply replaces the field. With dynamic policy a new service may be bound before the
     * old one is unbound.
     */
    protected void bindServerRegistrationService(LyncServerRegistrationService serverRegistrationService) {
        this.serverRegistrationService = serverRegistrationService;
    }

    /**
     * Clears the field only when the departing service is the one held. Otherwise an unbind that
     * arrives after a newer bind would drop the replacement.
     */
    protected void unbindServerRegistrationService(LyncServerRegistrationService service) {
        if(serverRegistrationService == service)
            serverRegistrationService = null;
    }

    protected void bindUninstallAppService(UninstallAppService uninstallAppService) {
        this.uninstallAppService = uninstallAppService;
    }

    protected void unbindUninstallAppService(UninstallAppService service) {
        if(uninstallAppService == service)
            uninstallAppService = null;
    }

    protected void bindHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void unbindHaSvc(LyncHAService service) {
        if(haSvc == service)
            haSvc = null;
    }

    protected void bindUserGrpService(UserGroupService userGrpService) {
        this.userGrpService = userGrpService;
    }

    protected void unbindUserGrpService(UserGroupService service) {
        if(userGrpService == service)
            userGrpService = null;
    }

    protected void bindLdapProfileService(LdapProfileService ldapProfileService) {
        this.ldapProfileService = ldapProfileService;
    }

    protected void unbindLdapProfileService(LdapProfileService service) {
        if(ldapProfileService == service)
            ldapProfileService = null;
    }

    protected void bindDevOwnerService(DeviceOwnerService devOwnerService) {
        this.devOwnerService = devOwnerService;
    }

    protected void unbindDevOwnerService(DeviceOwnerService service) {
        if(devOwnerService == service)
            devOwnerService = null;
    }

    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if(healthService == service)
            healthService = null;
    }

    protected void bindDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    protected void unbindDataStoreService(DataStoreService service) {
        if(dataStoreService == service)
            dataStoreService = null;
    }

    protected void bindStaticQosNetworkService(StaticQosNetworkService staticQosNetworkService) {
    	this.staticQosNetworkService = staticQosNetworkService;
    }

    protected void unbindStaticQosNetworkService(StaticQosNetworkService service) {
    	if (staticQosNetworkService == service) {
    	    staticQosNetworkService = null;
    	}
    }

    /**
     * Reacts only while the controller is teamed. Status changes are ignored.
     */
    class RoleChangeListener implements HAEventListener {

        @Override
        public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
            LOGGER.info("Received role change event role [{}], isSelf {}", role.name(), isSelf);
            // Outside a team, role events cause no cache reload.
            if(!haSvc.isTeamed()) {
                return;
            }
            // isSelf is not checked, so every LEADER event reloads the local cache, including one
            // about another instance.
            if (SystemRole.LEADER == role){
               populateLocalCache();
            }
        }

        @Override
        public void statusChange(SystemStatus status, boolean isSelf, Id<SystemInformation, UUID> instanceId) {

        }

        @Override
        public String getListenerName() {
            return this.getClass().getCanonicalName();
        }

    }

    /**
     * Reports this component's health under APP_ID.
     */
    class HealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return APP_ID;
        }

        @Override
        public Health health() {
            // A null or empty message means healthy. Any other text becomes the critical reason,
            // and an error event is logged on every check that finds it.
            String healthMsg = areServicesHealthy();
            if (null == healthMsg || (healthMsg != null && healthMsg.length() == 0))
                return Health.healthy();
            else {
                EventLogUtils.logErrorEvent(String.format("Network manager service is in unhealthy state."), EventLogArea.LYNCSERVICE);
                return Health.critical(healthMsg);
            }
        }

    }

    /**
     * Mirrors remote changes to the policy match map. Events for which isLocal returns true are
     * ignored.
     */
    class PolicyMatchFieldsLisenter implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        /**
         * A null key or value is dropped. If getDpidMatchPair returns null, the entry is skipped
         * and any mapping already held for that key stays unchanged.
         */
        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                // Locks on the map itself, the same lock other users of policyMatchFields must
                // take.
                synchronized(policyMatchFields) {
                    policyMatchFields.put(key, e);
                }
            }
        }

        /**
         * Removal needs only the key, so a null value does not block it.
         */
        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(policyMatchFields) {
                    policyMatchFields.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern as PolicyMatchFieldsLisenter, applied to preemptMatchMap.
     */
    class PreemptMatchListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                synchronized(preemptMatchMap) {
                    preemptMatchMap.put(key, e);
                }
            }
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(preemptMatchMap) {
                    preemptMatchMap.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern, applied to defaultControlFlows.
     */
    class DefaultControlFlowsListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                synchronized(defaultControlFlows) {
                    defaultControlFlows.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(defaultControlFlows) {
                    defaultControlFlows.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern, applied to edgeVlanForwardingCache.
     */
    class EdgeVlanForwardingListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
            	synchronized(edgeVlanForwardingCache) {
                	edgeVlanForwardingCache.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
            	synchronized(edgeVlanForwardingCache) {
            		edgeVlanForwardingCache.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern, applied to hardphoneVlanForwardingCache.
     */
    class HardPhoneVlanFwdListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
            	synchronized(hardphoneVlanForwardingCache) {
                	hardphoneVlanForwardingCache.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
            	synchronized(hardphoneVlanForwardingCache) {
            		hardphoneVlanForwardingCache.remove(key);
                }
            }
        }

    }

    /**
     * Tracks only the session id key; the entry's value is never read.
     */
    class ActiveSessionListener implements EntryListener<String, String> {

        @Override
        public void added(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            addOrUpdate(sessionId);
        }

        /**
         * Adding an id already present leaves the set unchanged, so added and updated behave the
         * same.
         */
        private void addOrUpdate(String sessionId) {
            if (sessionId == null)
                return;

            synchronized(activeSessionsID) {
                activeSessionsID.add(sessionId);
            }
        }

        @Override
        public void updated(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            addOrUpdate(sessionId);
        }

        @Override
        public void removed(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            if (sessionId != null){
                synchronized(activeSessionsID) {
                    activeSessionsID.remove(sessionId);
                }
            }
        }

    }

    /**
     * Caches the DSCP data per session id. A later event replaces the earlier value for the same
     * key.
     */
    class FlowDscpListener implements EntryListener<String, DscpDTO> {

        @Override
        public void added(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, DscpDTO> entry) {
            String sessionId = entry.getKey();
            DscpDTO dscp = entry.getValue();

            // An entry with a null key or value is ignored, and nothing already cached is removed.
            if (sessionId == null || dscp == null)
                return;
            synchronized(flowDscpCache) {
                flowDscpCache.put(sessionId, dscp);
            }
        }

        @Override
        public void updated(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            if (sessionId != null){
                synchronized(flowDscpCache) {
                    flowDscpCache.remove(sessionId);
                }
            }
        }

    }

    /**
     * Numeric codes run 0 to 2 in declaration order. getStr gives the lowercase wire name.
     */
    public enum MediaType {
        APPSHARING(0),
        VIDEO(1),
        AUDIO(2);

        int value;

        MediaType(int p) { value = p; }

        int getValue() { return value; }

        public String getStr() {
            switch (this) {
                case APPSHARING:
                    return "applicationsharing";
                case VIDEO:
                    return "video";
                case AUDIO:
                    return "audio";
                }
            // Reached only if a constant is added without a matching case.
            return null;
        }

        /**
         * Case-insensitive lookup by wire name, for example "Video" gives VIDEO. Unknown text
         * gives null, and a null argument throws NullPointerException.
         */
        public static MediaType getValueOf(String value) {
            if(value.equalsIgnoreCase(MediaType.APPSHARING.getStr()))
                return MediaType.APPSHARING;
            if(value.equalsIgnoreCase(MediaType.VIDEO.getStr()))
                return MediaType.VIDEO;
            if(value.equalsIgnoreCase(MediaType.AUDIO.getStr()))
                return MediaType.AUDIO;
            return null;
        }
    }

    /**
     * Codes rise with priority, from DEFAULT 0 to HIGH 3.
     */
    public enum Priority {
        DEFAULT(0),
        LOW(1),
        MEDIUM(2),
        HIGH(3);

        int value;

        Priority(int p) { value = p; }

        int getValue() { return value; }

        public String getStr() {
            switch (this) {
                case LOW:
                    return "low";
                case MEDIUM:
                    return "medium";
                case HIGH:
                    return "high";
                case DEFAULT:
                    return "default";
                }
            return null;
        }

        /**
         * Case-insensitive lookup, for example "HIGH" or "high" gives HIGH. LOW is compared with
         * toString(), which still matches "low" because case is ignored. Unknown text gives null,
         * and a null argument throws NullPointerException.
         */
        public static Priority getValueOf(String value) {
            if(value.equalsIgnoreCase(LOW.toString()))
                return LOW;
            if(value.equalsIgnoreCase(MEDIUM.getStr()))
                return MEDIUM;
            if(value.equalsIgnoreCase(HIGH.getStr()))
                return HIGH;
            if(value.equalsIgnoreCase(DEFAULT.getStr()))
                return DEFAULT;
            return null;
        }
    }

}
