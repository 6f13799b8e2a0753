/*
 * Manages LDAP profiles keyed by profile name in three places: the database behind the LDAP
 * database service, a coordination-service distributed map, and a static insertion-ordered local
 * map. Activation registers a serializer, opens the map, attaches a listener and loads the
 * database rows locally. A LEADER node also rewrites the distributed map. Load failures are only
 * logged, so the component stays up. Adds and deletes write the database first and then the maps,
 * and the listener keeps the local map in step. A health monitor reports critical while any
 * dependency is unbound, and reachability is tested by a timed TCP connect.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.dao.api.LdapDatabaseService;
import com.hp.lyncqos.model.dto.LdapDTO;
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
import java.net.InetSocketAddress;
import java.net.Socket;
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

@Component(enabled = true)
@Service
public class LdapProfileManager implements LdapProfileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LdapProfileManager.class);
    /**
     * Every reachability probe uses this port, whatever the profile holds.
     */
    private static final int AD_PORT = 389;
    /**
     * Connect timeout in milliseconds, so each probe waits at most five seconds.
     */
    private static final int TIME_OUT = 5000;
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LdapDatabaseService ldapDatabaseService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService lyncHAService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AppService appService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile CoordinationService coordinationService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile HealthService healthService;

    /**
     * Static, so every instance of this class shares it. The synchronized wrapper guards single
     * calls. LinkedHashMap keeps insertion order, so getLDAPProfiles lists profiles in the order
     * they were loaded or added.
     */
    private static volatile Map<String, LdapDTO> ldapCache = Collections.synchronizedMap(new LinkedHashMap<String, LdapDTO>());

    /**
     * Cluster-wide copy of the profiles by name. It is assigned in activate and is null until
     * then.
     */
    DistributedMap<String, LdapDTO> ldapDistCache;
    private static final String LDAP_MAP = "LDAP_MAP";
    private static final Namespace NAMESPACE_LDAP_MAP = Namespace.valueOf(LDAP_MAP);

    /**
     * Registered on the distributed map in activate and unregistered in deactivate.
     */
    final EntryListener<String, LdapDTO> cacheListener = new LdapCacheListener();
    //The App component for health check
    private static final String APP_COMPONENT_ID = LdapProfileManager.class.getCanonicalName();
    /**
     * Added to the health service in activate when one is bound, and removed by its id in
     * deactivate.
     */
    private final HealthMonitor healthMonitor = new HealthMonitor();

    /**
     * Reads one Java-serialized object and casts it to LdapDTO. The serializer built from it is
     * registered in activate so the distributed map can carry LdapDTO values.
     */
    private static final StandardSerializer.ReadStrategy<LdapDTO> ldapSerializingStratergy = 
            new StandardSerializer.ReadStrategy<LdapDTO>() {

        @Override
        public LdapDTO read(final ObjectInputStream ldap) throws ClassNotFoundException, IOException {
            return (LdapDTO) ldap.readObject();
        }

    };

    final Serializer<LdapDTO> ldapSerializer = 
            StandardSerializer.getInstance(ldapSerializingStratergy);

    @Activate
    public void activate() {
        LOGGER.info("Activating LdapProfileManager.");
        // Any failure here is only logged. The component activates even with an empty or partial
        // cache, or with no distributed map.
        try {
            coordinationService.registerSerializer(ldapSerializer, LdapDTO.class);
            ldapDistCache = coordinationService.getMap(NAMESPACE_LDAP_MAP);
            ldapDistCache.register(cacheListener);
            this.loadCache();
        } catch (Exception e) {
            LOGGER.error("Unable to load cache by querying DB!", e);
        }
        // Runs even when the steps above failed, because their exceptions are caught.
        if ( healthService != null ) {
            healthService.addHealthMonitor(healthMonitor);
        }
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivating LdapProfileManager.");
        try {
            // Undoes the activate steps in reverse order. A failure is logged without its cause.
            ldapDistCache.unregister(cacheListener);
            coordinationService.unregisterSerializer(LdapDTO.class);
        } catch (Exception e) {
            LOGGER.error("Unable to unregister listener and serializer for Ldap dist cache");
        }
        // If the application is still ACTIVE while this component goes down, health is marked
        // critical before the monitor is removed.
        Application.State state = appService.state(APP_LYNCQOS_ID);
        if (state == Application.State.ACTIVE) {
            String statusMsg = "Network Optimizer application LDAP component deactivated";
            LOGGER.error(statusMsg);
            healthService.updateHealth(APP_COMPONENT_ID, Health.critical(statusMsg));
        }
        if ( healthService != null ) {
            healthService.removeHealthMonitor(APP_COMPONENT_ID);
        }
    }

    @Override
    public List<LdapDTO> getLDAPProfiles() {
        // Returns a copy, so later cache changes do not reach the returned list.
        return new ArrayList<>(ldapCache.values());
    }

    /**
     * Both limits are checked against the local cache: a name already present is rejected, and so
     * is any add once one profile exists. RuntimeExceptions propagate unchanged, while checked
     * exceptions become a generic exception. Returns null when the database reports false without
     * throwing. The local cache is filled on success and again by the listener.
     */
    @Override
    public synchronized LdapDTO addLDAPProfile(LdapDTO ldapDto) throws Exception {
        boolean isSuccess = false;
        //Limiting to accept only 1 entry of type LDAP in DB
        LdapDTO cachedLdap = ldapCache.get(ldapDto.getProfileName());
        if (cachedLdap != null) {
            LOGGER.error("LDAP Profile - {}, already present in cache, hence not adding in DB!", ldapDto.getProfileName());
            throw new Exception("LDAP Profile already exists.");
        }
        if ((ldapCache.keySet()).size() == 1) {
            LOGGER.error("Only one LDAP Profile entry addition is allowed.");
            throw new Exception("Max LDAP Profile count reached.");
        }
        try {
            isSuccess = ldapDatabaseService.addOrUpdateLdap(ldapDto);
            if (isSuccess) {
                // The listener's added event puts the same key and value again, so the second put
                // leaves the map as it was.
                ldapCache.put(ldapDto.getProfileName(), ldapDto);
                ldapDistCache.put(ldapDto.getProfileName(), ldapDto);
                return ldapDto;
            }
        } catch (RuntimeException re) {
            LOGGER.error("Runtime Exception : {}", re.getMessage());
            throw re;
        } catch(Exception e) {
            LOGGER.error("Error in adding LDAP Profile to DB!");
            throw new Exception("DB Error - Failed to perform LDAP addition.");
        }
        return null;
    }

    @Override
    public LdapDTO updateLDAPProfile(String profileName) throws Exception {
        return null;
    }

    @Override
    public void deleteLDAPProfile(String profileName) throws Exception {
        // Existence is judged from the local cache only. An unknown name throws "not found"
        // without touching the database.
        LdapDTO ldapDto = ldapCache.get(profileName);
        if (ldapDto != null) {
            try {
                ldapDatabaseService.deleteLdap(ldapDto);
                // The local cache entry goes away through the listener's removed event, not
                // directly here.
                ldapDistCache.remove(profileName);
            } catch (RuntimeException re) {
                LOGGER.error("Runtime Exception : {}", re.getMessage());
                throw re;
            } catch (Exception e) {
                LOGGER.error("Error in deleting LDAP from DB.");
                throw new Exception("DB Error - Failed to perform LDAP deletion.");
            }
        } else {
            LOGGER.debug("LDAP Profile - {}, not found in cache!", profileName);
            throw new Exception("LDAP Profile Not found.");
        }
    }

    @Override
    public boolean isLDAPReachable(LdapDTO ldapDto) {

        Socket socket = null; 

        // Only profiles already in the local cache are probed; any other name returns false
        // without network traffic. The address probed is the one in the argument, not the cached
        // entry's.
        if (ldapCache.get(ldapDto.getProfileName()) != null) {
            try {
                socket = new Socket();
                // Blocks for at most TIME_OUT. A refused connection, timeout or unresolved host
                // ends as an IOException, which is caught below and gives false.
                socket.connect(new InetSocketAddress(ldapDto.getIpAddress(), AD_PORT), TIME_OUT);
                socket.close();
                LOGGER.info("Socket creation successful, hence reachable.");
                return true;
            } catch (RuntimeException re) {
                LOGGER.error("Runtime Exception : {}", re.getMessage());
                throw re;
            } catch (Exception e) {
                LOGGER.error("Exception occured. Not able to create socket.");
                return false;
            } finally {
                // After a successful probe the socket is already closed, and closing a closed
                // Socket again has no effect.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch(IOException e) {
                        LOGGER.error("Failed to close exception");
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The local cache is cleared only after the database read succeeds, so a failed read leaves
     * the old entries in place.
     */
    private void loadCache() throws Exception {

        List<LdapDTO> ldapList = null;

        try {
            ldapList = ldapDatabaseService.getLdaps();

            ldapCache.clear();
            for (LdapDTO ldap: ldapList) {
                ldapCache.put(ldap.getProfileName(), ldap);
            }
            // Only the leader clears and rewrites the distributed map; a follower leaves it as
            // found. The leader's puts also reach the listener.
            if(lyncHAService.getRole() == SystemRole.LEADER) {
                ldapDistCache.clear();
                for (LdapDTO ldap: ldapList) {
                    ldapDistCache.put(ldap.getProfileName(), ldap);
                }
            }
        } catch(RuntimeException re) {
            LOGGER.error("Runtime Exception : {}", re.getMessage());
            throw re;
        } catch(Exception e) {
            LOGGER.error("Error in querying DB for getting LDAP Profiles!");
            // The cause is kept here, unlike the add and delete paths.
            throw new Exception("DB Error - Failed to get LDAPs.", e);
        }
    }
    
    /**
     * Returns null when all four dependencies are bound, and a message otherwise; healthService
     * itself is not checked. The HealthMonitor reports null as healthy.
     */
    private String areServicesHealthy() {
        String healthy = null;       
        if ( appService == null || ldapDatabaseService == null || lyncHAService == null || coordinationService == null ) {
            healthy = "Network Optimizer application LDAP component dependent service not available";
        }
        return healthy;
    }
    
    /**
     * These setters and the bind/unbind pairs below write the same volatile fields. Unbind clears
     * a field only when the departing service is the one held, so a replacement bound earlier is
     * kept.
     */
    protected void setLdapDatabaseService(LdapDatabaseService ldapDatabaseService) {
        this.ldapDatabaseService = ldapDatabaseService;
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
    
    protected void bindLdapDatabaseService(LdapDatabaseService ldapDatabaseService) {
        this.ldapDatabaseService = ldapDatabaseService;
    }

    protected void unbindLdapDatabaseService(LdapDatabaseService service) {
        if (this.ldapDatabaseService == service) {
            this.ldapDatabaseService = null;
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
     * Non-static so it can call areServicesHealthy; the health service polls it by the id it
     * returns.
     */
    class HealthMonitor implements HealthMonitorable {
        @Override
        public String id() {
            return APP_COMPONENT_ID;
        }

        @Override
        public Health health() {
            String healthMsg = areServicesHealthy();
            // A null or empty message maps to healthy, and any other text to critical with that
            // text.
            if ( healthMsg == null || healthMsg.length() == 0) {
                return Health.healthy();
            }
            return Health.critical(healthMsg);
        }
    }

    /**
     * Static, since it touches only the static cache. It has no application-state check, so every
     * add and remove event reaches the local map.
     */
    private static class LdapCacheListener implements EntryListener<String, LdapDTO> {

        @Override
        public void added(EntryEvent<String, LdapDTO> entry) {
            // The key is taken from the value's profile name, not from the event key.
            ldapCache.put(entry.getValue().getProfileName(), entry.getValue());
        }

        @Override
        public void removed(EntryEvent<String, LdapDTO> entry) {
            ldapCache.remove(entry.getOldValue().getProfileName());
        }

        /**
         * Updated events are ignored, so a value replaced under an existing name stays stale
         * locally.
         */
        @Override
        public void updated(EntryEvent<String, LdapDTO> entry) {

        }
    }
}
