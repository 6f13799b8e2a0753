/*
 * Keeps named subnet lists, each tying subnets to a bandwidth template and DSCP values, along with
 * the bandwidth templates themselves. Copies live in a database, in two coordination-service
 * distributed maps, and in three per-node concurrent maps used for lookup by IP address, list name
 * and template name. Write methods change the distributed map first and the database second,
 * putting the old map value back when the database call fails with a ConnectionException. Entry
 * listeners on both maps keep the per-node maps in step and, while the application is ACTIVE,
 * queue handlers on a thread pool that notify registered template-change listeners. activate must
 * run before any other call, since it creates the pool, maps and caches; on the leader it also
 * reloads the maps from the database, and each delivered HA role change queues a background reload
 * of the per-node caches.
 */
package com.hp.lyncqos.bl;

import com.google.common.base.Charsets;
import com.hp.api.Id;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LocationBWTemplatesChangeListener;
import com.hp.lyncqos.api.LocationChangeListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.BandwidthTemplateDatabaseService;
import com.hp.lyncqos.dao.api.SubnetListDatabaseService;
import com.hp.lyncqos.model.LocationBWTemplatesChangeEvent;
import com.hp.lyncqos.model.LocationBWTemplatesChangeEvent.TemplateChangeEvent;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO.CACMode;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * Location Based QoS Manager - Handles operations to create, update, delete,
 * location with banwidth templates. Also has API's to get Location, Banwidth
 * template information based on IP address.
 */
@Component(enabled = true)
@Service
public class LocationBWQosManager implements LocationBWQosService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(LocationBWQosManager.class);

    /**
     * The add, update and delete failure texts serve both as log messages and as RuntimeException
     * messages; the not-found and duplicate texts are used only as exception messages thrown
     * before anything is written.
     */
    private static final String SUBNETLIST_ADD_OPERATION_FAILED = "Failed to add subnet list";

    private static final String SUBNETLIST_UPDATE_OPERATION_FAILED = "Failed to update subnet list";

    private static final String SUBNETLIST_DELETE_OPERATION_FAILED = "Failed to delete subnet list";

    private static final String SUBNETLIST_TO_UPDATE_NOT_FOUND_IN_DB = "Subnet list to update not found in the database";

    private static final String SUBNETLIST_TO_DELETE_NOT_FOUND_IN_DB = "Subnet list to delete not found in the database";

    private static final String DUPLICATE_SUBNETLIST_ADD = "Subnet list to add already present in the database";

    /**
     * Used only in deleteBandwidthTemplate to decide whether a template name may be written to the
     * error log: it accepts letters, digits, '_' and '-' only, and because of '*' it also accepts
     * the empty string.
     */
    private static final String BANDWIDTHTEMP_REGEX = "^[a-zA-Z0-9_-]*$";

    /**
     * Namespace names of the two distributed maps, turned into Namespace values below; every node
     * that uses the same names shares the same map contents.
     */
    private static final String SUBNET_MAP = "SUBNETLIST";

    private static final String BW_TEMP_MAP = "BWTEMPLATELIST";

    /*
     * Default BandwdithTemplates and associated values
     */
    private static final String BW_TEMP_NONE = "None";

    /**
     * Names of the three templates seeded by initBandwidthTemplates when the database returns no
     * templates at all.
     */
    private static final String BW_TEMP_LARGE = "Large";

    private static final String BW_TEMP_MEDIUM = "Medium";

    private static final String BW_TEMP_SMALL = "Small";

    /**
     * Application id whose state the map listeners check through appService before queueing any
     * change handler.
     */
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * Decimal megabit factor, 1,000,000; the float literal converts to the double 1.0E6 exactly.
     */
    private static final double MB_TO_BITS = 1000000f;

    /**
     * 1000 * 1,000,000 = 1.0E9 bits for the Large template; Medium below is 500 * 1,000,000 =
     * 5.0E8 and Small is 100 * 1,000,000 = 1.0E8.
     */
    private static final double LARGE_BW_MBITS = 1000 * MB_TO_BITS;

    private static final double MEDIUM_BW_MBITS = 500 * MB_TO_BITS;

    private static final double SMALL_BW_MBITS = 100 * MB_TO_BITS;

    /**
     * Audio 40 + video 40 + app share 20 add up to 100, the split given to all three seeded
     * templates.
     */
    private static final double DEFAULT_AUDIO_PERCENTAGE = 40.0f;

    private static final double DEFAULT_VIDEO_PERCENTAGE = 40.0f;

    private static final double DEFAULT_APPSHARE_PERCENTAGE = 20.0f;

    /**
     * Mode given to each seeded template together with the 40/40/20 allocations above.
     */
    private static final CACMode DEFAULT_CAC_MODE = CACMode.PERCENTAGE;

    /**
     * Built once from the map names; activate passes these to getMap to obtain the shared maps.
     */
    private static final Namespace NAMESPACE_SUBNETLIST = Namespace.valueOf(SUBNET_MAP);

    private static final Namespace NAMESPACE_BWTEMPLATE = Namespace.valueOf(BW_TEMP_MAP);

    ////////////////////////////////////////////////////////////////////////////
    //                              SERVICES
    ////////////////////////////////////////////////////////////////////////////
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile CoordinationService coordinationService = null;

    /**
     * Dynamic references are volatile so that a replacement or a null written by the bind and
     * unbind methods on one thread is seen by the others, which read these fields without a lock.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile BandwidthTemplateDatabaseService bwTemplateDatabaseService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile SubnetListDatabaseService subnetListDatabaseService;

    /**
     * activate and deactivate call this service without a null check, so it must be bound before
     * either runs.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService lyncHAService;

    /**
     * Consulted by both map listeners on every event; while the application is not ACTIVE the
     * per-node caches are still updated but no handler is queued.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appService;

    /**
     * A single instance is kept in a field so that deactivate unregisters exactly the object
     * activate registered.
     */
    private final EntryListener<String, BandwidthTemplateDTO> templateListener
            = new TemplateListener();

    /**
     * Same reasoning as templateListener: the field holds the registered instance for unregister.
     */
    private final EntryListener<String, SubnetListDTO> locationListener
            = new LocationListener();

    ////////////////////////////////////////////////////////////////////////////
    //                            Distributed Maps
    ////////////////////////////////////////////////////////////////////////////
    DistributedMap<String, BandwidthTemplateDTO> bandwidthTemplates;

    /**
     * Keyed by subnet list name, as bandwidthTemplates is keyed by template name; both are
     * assigned in activate and set to null in deactivate, so the write methods only work between
     * those two calls.
     */
    DistributedMap<String, SubnetListDTO> locationTemplates;

    ////////////////////////////////////////////////////////////////////////////
    //                    Observers for changes
    ////////////////////////////////////////////////////////////////////////////
    private final List<LocationBWTemplatesChangeListener> templateChangeListeners
            = new CopyOnWriteArrayList<>();

    /**
     * Both listener lists are copy-on-write, so notification loops iterate a stable snapshot while
     * other threads register or unregister listeners.
     */
    private final List<LocationChangeListener> locationListeners
            = new CopyOnWriteArrayList<>();

    /**
     * With eight worker threads, handlers for successive map events can run at the same time and
     * finish in a different order from the one the events arrived in.
     */
    private static final int POOL_THREADS = 8;

    /**
     * Prefix for the pool's thread names, which makes these workers recognisable in thread dumps.
     */
    private static final String LOCBWQOSMGR_THREAD_FACTORY_NAME = "LOCATIONBWQOSManagerThread";

    /**
     * Created in activate only when still null and shut down and cleared in deactivate; map
     * listeners and the HA listener submit their work here.
     */
    ExecutorService locChgEvtSvc = null;

    ////////////////////////////////////////////////////////////////////////////
    //                          LOCAL CACHE
    ////////////////////////////////////////////////////////////////////////////
    private static final String GETTING_DISTRIBUTED_MAPS
            = "Location Qos Manager - Initializing distributed maps failed.";

    /**
     * One entry per subnet, each pointing to the subnet list that holds it; a list with no subnets
     * has no entry, and a subnet held by two lists maps to whichever was put last. IP lookups scan
     * the keys and stop at the first subnet that contains the address, so with overlapping subnets
     * the match depends on the map's iteration order.
     */
    Map<Subnet, SubnetListDTO> locationsCache = null;

    /**
     * Reverse index from template name to the names of the subnet lists using it; read by
     * findSubnetsByBandwidthTemplate when a template changes or is removed.
     */
    Map<String, Set<String>> locationsTemplateCache = null;

    /**
     * Template name to template; filled from the database in activate and kept current by
     * TemplateListener; all template lookups by name read only this map.
     */
    Map<String, BandwidthTemplateDTO> bandwidthTemplatesLocalCache = null;

    ////////////////////////////////////////////////////////////////////////////
    //                        HA Event Listener
    ////////////////////////////////////////////////////////////////////////////
    private HAEventListener haEvtListener = null;

    /**
     * Read side of the serializer for subnet lists: it reads one object from the stream
     * StandardSerializer supplies and casts it, so the stream must hold a SubnetListDTO or a
     * ClassCastException follows.
     */
    private static final StandardSerializer.ReadStrategy<SubnetListDTO> subnetListStatergy
            = new StandardSerializer.ReadStrategy<SubnetListDTO>() {
        @Override
        public SubnetListDTO read(ObjectInputStream subnetListCache)
                throws ClassNotFoundException, IOException {
            return (SubnetListDTO) subnetListCache.readObject();
        }
    };

    /**
     * Same read strategy for bandwidth templates; a stream holding any other type fails the cast.
     */
    private static final StandardSerializer.ReadStrategy<BandwidthTemplateDTO> bwTwmplateStatergy
            = new StandardSerializer.ReadStrategy<BandwidthTemplateDTO>() {
        @Override
        public BandwidthTemplateDTO read(ObjectInputStream bwTemplateCache)
                throws ClassNotFoundException, IOException {
            return (BandwidthTemplateDTO) bwTemplateCache.readObject();
        }
    };

    /* Serializers */
    final Serializer<SubnetListDTO> subnetListSerializer
            = StandardSerializer.getInstance(subnetListStatergy);

    /**
     * Both serializers are registered with the coordination service in activate, before the maps
     * are obtained and filled, and removed by class in deactivate.
     */
    final Serializer<BandwidthTemplateDTO> bwTempSerializer
            = StandardSerializer.getInstance(bwTwmplateStatergy);

    /**
     * Sets up in a fixed order: thread pool, serializers and maps, HA listener, leader-only reload
     * of the maps, per-node caches from the database, and last the map listeners. Because activate
     * declares Exception, a database failure while filling the per-node caches ends activation
     * before the map listeners are registered.
     */
    @Activate
    public void activate() throws Exception {
        LOGGER.info("Activating LocationBWQosManager");

        // Reuses a pool left from an earlier activation instead of creating a second one.
        if (null == locChgEvtSvc) {
            locChgEvtSvc = Executors.newFixedThreadPool(
                    POOL_THREADS,
                    NamedThreadFactory.namedThreads(LOCBWQOSMGR_THREAD_FACTORY_NAME));
        }

        /* Initialise distributed maps */
        if (null != coordinationService) {
            // Serializers are registered before getMap so that values put into the maps
            // afterwards, on this node or by the leader reload, can be encoded.
            coordinationService.registerSerializer(subnetListSerializer, SubnetListDTO.class);
            coordinationService.registerSerializer(bwTempSerializer, BandwidthTemplateDTO.class);
            bandwidthTemplates = coordinationService.<String, BandwidthTemplateDTO>getMap(NAMESPACE_BWTEMPLATE);
            locationTemplates = coordinationService.<String, SubnetListDTO>getMap(NAMESPACE_SUBNETLIST);
        }
        // A missing coordination service or map is only logged; activation carries on, and later
        // map calls depend on these fields being set.
        if ((null == bandwidthTemplates) || (null == locationTemplates)) {
            EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS),
                                        EventLogArea.LYNCSERVICE);
        }

        /* Register for  HA Role Listeners */
        haEvtListener = new RoleChangeListener();
        // Registered before the leader check so that any role change from here on queues a reload
        // of the per-node caches.
        lyncHAService.addHAEventListener(haEvtListener);

        // Only the leader rebuilds the shared maps: it clears both, seeds the default templates if
        // the database has none, then copies every stored template and subnet list from the
        // database into the maps.
        if (lyncHAService.getRole() == SystemRole.LEADER) {

            try {
                /* Clear existing data*/
                bandwidthTemplates.clear();
            } catch (Exception snae) {
                // Failure to clear is swallowed so that the reload from the database still runs.
                LOGGER.debug("Error Clearing BW Template Map");
            }
            try {
                locationTemplates.clear();
            } catch (Exception snae) {
                LOGGER.debug("Exception clearing location map cache [{}]", snae.getMessage());
            }
            /*
             * We first check if we have pre-defined Templates.
             * If Found we load these into Cache else 
             * add all Templates to DB and then load them in to cache            
             */
            initBandwidthTemplates();
            // Runs after initBandwidthTemplates so that freshly seeded templates are read back and
            // placed in the map too.
            loadBandwidthTemplates();
            loadSubnetList();
        }
        /* Initialize Local cache */
        locationsCache = new ConcurrentHashMap<>();
        // The per-node maps are replaced with new, empty ones on each activation and then filled
        // straight from the database rather than from the distributed maps.
        locationsTemplateCache = new ConcurrentHashMap<>();
        bandwidthTemplatesLocalCache = new ConcurrentHashMap<>();
        this.initializeLocalCacheFromDB();

        /* Register for Data Change listeners */
        if (null != bandwidthTemplates) {
            // Listeners are registered only after the per-node maps exist, because every listener
            // callback writes into them; puts made by the leader reload above happen before
            // registration, so this node's listeners do not see them.
            bandwidthTemplates.register(templateListener);
        }
        if (null != locationTemplates) {
            locationTemplates.register(locationListener);
        }

    }

    /**
     * Adds the pre-defined bandwidth templates when none are stored yet.
     */
    private void initBandwidthTemplates() {
        // getAllBandwidthTemplates returns null when the database read fails, so a read failure
        // also leads to seeding; addBandwidthTemplateConfiguration overwrites by name, so
        // re-seeding an existing name replaces it.
        List<BandwidthTemplateDTO> list = getAllBandwidthTemplates();
        if ((null == list) || list.isEmpty()) {
            /* 
             * Add Pre-defined bandwidth Templates
             */

            BandwidthTemplateDTO largeBWTemplate = createBandwidthTemplate(BW_TEMP_LARGE,
                                                                           LARGE_BW_MBITS,
                                                                           DEFAULT_CAC_MODE,
                                                                           DEFAULT_AUDIO_PERCENTAGE,
                                                                           DEFAULT_VIDEO_PERCENTAGE,
                                                                           DEFAULT_APPSHARE_PERCENTAGE);
            BandwidthTemplateDTO mediumBWTemplate = createBandwidthTemplate(BW_TEMP_MEDIUM,
                                                                            MEDIUM_BW_MBITS,
                                                                            DEFAULT_CAC_MODE,
                                                                            DEFAULT_AUDIO_PERCENTAGE,
                                                                            DEFAULT_VIDEO_PERCENTAGE,
                                                                            DEFAULT_APPSHARE_PERCENTAGE);
            BandwidthTemplateDTO smallBWTemplate = createBandwidthTemplate(BW_TEMP_SMALL,
                                                                           SMALL_BW_MBITS,
                                                                           DEFAULT_CAC_MODE,
                                                                           DEFAULT_AUDIO_PERCENTAGE,
                                                                           DEFAULT_VIDEO_PERCENTAGE,
                                                                           DEFAULT_APPSHARE_PERCENTAGE);
            // Each seeded template is added in its own try block, so a failure on Large still lets
            // Medium and Small be attempted; addBandwidthTemplateConfiguration throws whenever it
            // does not return.
            try {
                addBandwidthTemplateConfiguration(largeBWTemplate);
            } catch (Exception ex) {
                LOGGER.debug("Exception trying to prepopulate Large BW Template : Message {}",
                             ex.getMessage());
            }
            try {
                addBandwidthTemplateConfiguration(mediumBWTemplate);
            } catch (Exception ex) {
                LOGGER.debug("Exception trying to prepopulate Medium BW Template: Message {}",
                             ex.getMessage());
            }
            try {
                addBandwidthTemplateConfiguration(smallBWTemplate);
            } catch (Exception ex) {
                LOGGER.debug("Exception trying to prepopulate Small BW Template: Message {}",
                             ex.getMessage());
            }
        }
    }

    /**
     * Builds a template from a name, bandwidth in bits, CAC mode and the audio, video and
     * app-share allocations, passing them straight to the DTO constructor; used here to create the
     * three seeded templates.
     */
    BandwidthTemplateDTO createBandwidthTemplate(String name,
                                                 double bandwidth,
                                                 CACMode mode,
                                                 double audioAllocation,
                                                 double videoAllocation,
                                                 double appshareAllocation) {

        return new BandwidthTemplateDTO(name,
                                        bandwidth,
                                        mode,
                                        audioAllocation,
                                        videoAllocation,
                                        appshareAllocation);

    }

    /**
     * Undoes activate: it unregisters the map and HA listeners and the serializers, drops the map
     * references, stops the pool with shutdownNow, which interrupts running handlers and discards
     * queued ones, and clears and nulls the per-node caches. After this, the lookup and write
     * methods find null fields.
     */
    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivating LocationBWQosManager");
        /* Unregister Data Change Listeners */
        if (null != bandwidthTemplates) {
            bandwidthTemplates.unregister(templateListener);
        }
        if (null != locationTemplates) {
            locationTemplates.unregister(locationListener);
        }
        lyncHAService.removeHAEventListener(haEvtListener);
        haEvtListener = null;
        /* Un-Register Serailizers, release reference to maps*/
        if (null != coordinationService) {
            coordinationService.unregisterSerializer(SubnetListDTO.class);
            coordinationService.unregisterSerializer(BandwidthTemplateDTO.class);
        }
        bandwidthTemplates = null;
        locationTemplates = null;
        /* Clean up thread pool*/
        if (null != locChgEvtSvc) {
            locChgEvtSvc.shutdownNow();
            locChgEvtSvc = null;
        }
        /*clean up local cache*/
        if (null != locationsCache) {
            locationsCache.clear();
            locationsCache = null;
        }
        if ((null != locationsTemplateCache)) {
            locationsTemplateCache.clear();
            locationsTemplateCache = null;
        }
        if ((null != bandwidthTemplatesLocalCache)) {
            bandwidthTemplatesLocalCache.clear();
            bandwidthTemplatesLocalCache = null;
        }
    }

    /**
     * Plain setter with the same effect as bindSubnetListDatabaseService, without the identity
     * check of the unbind method.
     */
    protected void setSubnetListDatabaseService(SubnetListDatabaseService subnetListDatabaseService) {
        this.subnetListDatabaseService = subnetListDatabaseService;
    }

    /**
     * Leader-only step of activate: copies each database template into the distributed map under
     * its name, skipping templates without a name, since no map key could be formed for them.
     */
    private void loadBandwidthTemplates() {
        List<BandwidthTemplateDTO> templates = getAllBandwidthTemplates();
        // Null here means the database read failed, and the map is left as cleared.
        if (null == templates) {
            return;
        }
        for (BandwidthTemplateDTO template : templates) {
            if (null == template.getBandwidthTemplateName()) {
                continue;
            }
            // A failed put is logged and the loop moves on, so one bad entry does not stop the
            // rest from loading.
            try {
                bandwidthTemplates.put(template.getBandwidthTemplateName(), template);
            } catch (Exception snae) {
                LOGGER.debug("Error Initializing BW Templates in CACHE");
                if (snae instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE [{}]", snae.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Leader-only step of activate that copies each stored subnet list into the distributed map by
     * name; a database failure is logged and leaves the map as cleared, and a put failure skips
     * only that one list.
     */
    private void loadSubnetList() {

        try {
            // A null list from the database would raise a NullPointerException in the loop, which
            // the generic catch below logs like a read failure.
            List<SubnetListDTO> locations = subnetListDatabaseService.getAllSubnetLists();
            for (SubnetListDTO location : locations) {
                try {
                    locationTemplates.put(location.getName(), location);
                } catch (Exception snae) {
                    LOGGER.debug("Error initialising Location [{}] in cache", location.getName());
                    if (snae instanceof ServiceNotAvailableException) {
                        //Eat
                        LOGGER.debug("SNAE [{}]", snae.getLocalizedMessage());
                    }
                }
            }
        } catch (ConnectionException ex) {
            LOGGER.error("Error getting Locaitons from DB !!");
        } catch (Exception ex) {
            LOGGER.error("Error getting Locaitons from DB !!");
        }
    }

    /**
     * Reads the database on every call rather than the caches, and copies the result into a new
     * list so callers can change it without touching the list the database service returned;
     * database exceptions reach the caller.
     */
    @Override
    public List<SubnetListDTO> getAllSubnetList() throws Exception {

        List<SubnetListDTO> subnetLists = new ArrayList<>();
        List<SubnetListDTO> locations = subnetListDatabaseService.getAllSubnetLists();
        for (SubnetListDTO location : locations) {
            subnetLists.add(location);
        }
        return subnetLists;
    }

    /**
     * Rejects a name already present in the per-node cache, writes the distributed map and then
     * the database, and notifies location listeners synchronously on the caller's thread only
     * after both writes succeed. A listener that throws stops the remaining listeners and the
     * exception reaches the caller, though the list is already stored.
     */
    public SubnetListDTO addSubnetList(SubnetListDTO subnetListDTO) throws Exception {
        // The duplicate check uses getSubnetListByName, which searches only locationsCache; a
        // stored list with no subnets has no entry there and is not found.
        SubnetListDTO subnetList = getSubnetListByName(subnetListDTO.getName());
        if (null != subnetList) {
            LOGGER.error("Location QOS Settings '{}' to add already present in the database", subnetListDTO.getName());
            throw new RuntimeException(DUPLICATE_SUBNETLIST_ADD);
        }
        try {
            locationTemplates.put(subnetListDTO.getName(), subnetListDTO);
            subnetListDatabaseService.addSubnetList(subnetListDTO);
        } catch (Exception e) {
            LOGGER.error(SUBNETLIST_ADD_OPERATION_FAILED, e);
            // ConnectionException comes from the database driver, so it marks the case where the
            // map write succeeded and the database write failed; only then is the map entry
            // removed. Other failures, such as a map put failure, get no rollback.
            if (e instanceof ConnectionException) {
                LOGGER.debug("Error adding Location [{}] to DB", subnetListDTO.getName());
                try {
                    /* Rollback distributed map*/
                    locationTemplates.remove(subnetListDTO.getName());
                } catch (Exception ex) {
                    LOGGER.debug("AddSubnetList: Error removing Location [{}] from Cache on roll back",
                                 subnetListDTO.getName());
                }
            } else {
                LOGGER.debug("Error adding Location [{}] to Cache", subnetListDTO.getName());
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE [{}]", e.getLocalizedMessage());
                }
            }
            // Every failure path ends here, wrapping the cause, so the listener loop below runs
            // only after a full success.
            throw new RuntimeException(SUBNETLIST_ADD_OPERATION_FAILED, e);

        }

        /* Notify All Listeners */
        for (LocationChangeListener listener : locationListeners) {
            listener.onLocationAdded(subnetListDTO);
        }
        return subnetListDTO;
    }

    /**
     * Same map-then-database order as addSubnetList; the old value comes from the per-node cache
     * and, if the database call fails with a ConnectionException, is put back into the map.
     * Listeners receive the new value and the old one.
     */
    public SubnetListDTO updateSubnetList(SubnetListDTO subnetListDTO) throws Exception {
        SubnetListDTO oldSubnetList = getSubnetListByName(subnetListDTO.getName());
        // An unknown name, or a list whose stored copy has no subnets and so is not in
        // locationsCache, is rejected before anything is written.
        if (oldSubnetList == null) {
            LOGGER.error("Subnet list '{}' to update not found in the database", subnetListDTO.getName());
            throw new RuntimeException(SUBNETLIST_TO_UPDATE_NOT_FOUND_IN_DB);
        }

        try {
            locationTemplates.put(subnetListDTO.getName(), subnetListDTO);
            subnetListDatabaseService.updateSubnetList(subnetListDTO);
        } catch (Exception e) {
            LOGGER.error(SUBNETLIST_UPDATE_OPERATION_FAILED, e);
            if (e instanceof ConnectionException) {
                LOGGER.debug("Error updating Location [{}] to DB", subnetListDTO.getName());
                try {
                    /* Roll-back distributed map */
                    locationTemplates.put(subnetListDTO.getName(), oldSubnetList);
                } catch (Exception ex) {
                    LOGGER.debug("UpdateSubnetList: Error Rolling Back old value to cache for location [{}]",
                                 subnetListDTO.getName());
                }
            } else {
                LOGGER.debug("Error Updating Location [{}] in cache", subnetListDTO.getName());
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
            throw new RuntimeException(SUBNETLIST_UPDATE_OPERATION_FAILED, e);
        }

        for (LocationChangeListener listener : locationListeners) {
            listener.onLocationModified(subnetListDTO, oldSubnetList);
        }
        return subnetListDTO;
    }

    /**
     * Picks the update event matching what changed in a subnet list.
     *
     * @param isSubnetListChanged whether subnets were added or removed
     * @param isBWTemplateChanged whether the bandwidth template changed
     * @return the matching event, or null when nothing changed
     */
    private TemplateChangeEvent getSubnetListUpdateEvent(boolean isSubnetListChanged,
                                                         boolean isBWTemplateChanged) {
        if (isSubnetListChanged && isBWTemplateChanged) {
            return TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_AND_BW_TEMPLATE_CHANGED;
        } else if (isSubnetListChanged) {
            return TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED;
        } else if (isBWTemplateChanged) {
            return TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_BW_TEMPLATE_CHANGED;
        }
        return null;
    }

    /**
     * Removes the list from the map and then from the database; a ConnectionException from the
     * database puts the removed value back into the map, and listeners are told only after both
     * steps succeed.
     */
    public void deleteSubnetList(String subnetListName) throws Exception {
        SubnetListDTO subnetListToDelete = getSubnetListByName(subnetListName);
        if (subnetListToDelete == null) {
            LOGGER.error("Location QOS Settings '{}' to delete not found in the database", subnetListName);
            throw new RuntimeException(SUBNETLIST_TO_DELETE_NOT_FOUND_IN_DB);
        }

        try {

            // The cached object's name is used for the map, the argument for the database; both
            // are equal because the object was found by that name.
            locationTemplates.remove(subnetListToDelete.getName());

            subnetListDatabaseService.deleteSubnetList(subnetListName);
        } catch (Exception e) {
            LOGGER.error(SUBNETLIST_DELETE_OPERATION_FAILED, e);
            if (e instanceof ConnectionException) {
                try {
                    locationTemplates.put(subnetListName, subnetListToDelete);
                } catch (Exception ex) {
                    LOGGER.debug("DeleteSubnetList: Failed to Roll Back for locaiton [{}] ",
                                 subnetListName);
                }
            } else {
                LOGGER.debug("Error removing Location [{}] from Cache", subnetListName);
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
            throw new RuntimeException(SUBNETLIST_DELETE_OPERATION_FAILED, e);
        }

        for (LocationChangeListener listener : locationListeners) {
            listener.onLocationDeleted(subnetListToDelete);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SubnetListDTO getSubnetListByName(String subnetListName) {
        // Scans the values of locationsCache, which holds one entry per subnet, so a list with
        // several subnets can be visited several times; a null name or an empty cache gives null
        // without scanning.
        SubnetListDTO location = null;
        if ((null != subnetListName) && (!locationsCache.isEmpty())) {
            /* Look in local map only*/
            for (SubnetListDTO loc : locationsCache.values()) {
                if (loc.getName().equals(subnetListName)) {
                    location = loc;
                    break;
                }
            }

            return location;
        }
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DscpDTO findDscpFromSubnetList(SessionMediaType mediaType, IpAddress ip) {
        // Finds the first cached subnet containing the address and returns that list's DSCP for
        // the media type; a null address, an empty cache or no containing subnet gives null.
        DscpDTO dscp = null;
        if ((null != ip) && (!locationsCache.isEmpty())) {
            for (Subnet subnet : locationsCache.keySet()) {
                if (subnet.contains(ip)) {
                    dscp = locationsCache.get(subnet).getDscp(mediaType);
                    break;
                }
            }
            return dscp;
        }

        return dscp;
    }

    /**
     * Turns the template's set of location names into subnet lists through getSubnetListByName; a
     * name that cannot be resolved adds a null element, and an unknown template gives an empty
     * list.
     */
    private List<SubnetListDTO> findSubnetsByBandwidthTemplate(String bwTemplateName) {
        List<SubnetListDTO> subnetLists = new ArrayList<>();
        Set<String> locations
                = locationsTemplateCache.get(bwTemplateName);
        if (null != locations) {
            for (String location : locations) {
                subnetLists.add(getSubnetListByName(location));
            }
        }
        return subnetLists;
    }

    /**
     * Database read only; null on any exception, so callers must treat null as a failed read
     * rather than as no templates.
     */
    public List<BandwidthTemplateDTO> getAllBandwidthTemplates() {
        try {
            return bwTemplateDatabaseService.getAllBandwidthTemplates();
        } catch (Exception ex) {
            LOGGER.error("Error in getting Bandwidth Templates from DB!");
        }
        return null;
    }

    /**
     * Puts the template into the map by name and then writes it with addOrUpdate, so an existing
     * name is overwritten rather than rejected. On a ConnectionException the map entry is removed
     * again; every failure ends in a generic Exception that does not carry the original cause.
     */
    public BandwidthTemplateDTO addBandwidthTemplateConfiguration(BandwidthTemplateDTO bandwidthTemplateDTO) throws Exception {
        try {
            bandwidthTemplates.put(bandwidthTemplateDTO.getBandwidthTemplateName(), bandwidthTemplateDTO);

            bwTemplateDatabaseService.addOrUpdateBandwidthTemplate(bandwidthTemplateDTO);
            return bandwidthTemplateDTO;
        } catch (Exception e) {
            LOGGER.error("Error in adding Bandwidth Template {}", bandwidthTemplateDTO.getBandwidthTemplateName());

            if (e instanceof ConnectionException) {
                try {
                    /* Rollback */
                    bandwidthTemplates.remove(bandwidthTemplateDTO.getBandwidthTemplateName());
                } catch (Exception ex) {
                    LOGGER.debug("Add BWTemp: Failed to roll back cache for temp [{}]",
                                 bandwidthTemplateDTO.getBandwidthTemplateName());
                }
            } else {
                LOGGER.debug("Error adding BWTemplate [{}] to cache",
                             bandwidthTemplateDTO.getBandwidthTemplateName());
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
        }
        throw new Exception("DB Error - Failed to perform Bandwidth Template addition.");
    }

    /**
     * Captures the previous template from the per-node cache before overwriting the map; if the
     * database call fails with a ConnectionException that old value is put back. When no old value
     * was cached, the new value stays in the map.
     */
    public BandwidthTemplateDTO updateBandwidthTemplateConfiguration(BandwidthTemplateDTO bandwidthTemplateDTO) throws Exception {
        BandwidthTemplateDTO oldBWTemp = null;
        try {
            oldBWTemp = bandwidthTemplatesLocalCache.get(bandwidthTemplateDTO.getBandwidthTemplateName());
            bandwidthTemplates.put(bandwidthTemplateDTO.getBandwidthTemplateName(), bandwidthTemplateDTO);

            bwTemplateDatabaseService.addOrUpdateBandwidthTemplate(bandwidthTemplateDTO);
            return bandwidthTemplateDTO;
        } catch (Exception e) {
            LOGGER.error("Error in updating Bandwidth Template {}", bandwidthTemplateDTO.getBandwidthTemplateName());
            if (e instanceof ConnectionException) {
                try {
                    if (null != oldBWTemp) {
                        bandwidthTemplates.put(bandwidthTemplateDTO.getBandwidthTemplateName(),
                                               oldBWTemp);
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Update BW template: Failed to roll back cache");
                }
            } else {
                LOGGER.debug("Error Updating BWTemp [{}] in cache",
                             bandwidthTemplateDTO.getBandwidthTemplateName());
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
        }
        throw new Exception("DB Error - Failed to update Bandwidth Template.");
    }

    /**
     * Removes the template from the map and then from the database, restoring the cached old value
     * into the map on a ConnectionException; the exception is thrown from inside the catch block,
     * so success returns normally.
     */
    public void deleteBandwidthTemplate(String bandwidthTemplateName) throws Exception {
        BandwidthTemplateDTO oldBWTemp = null;
        try {
            oldBWTemp = bandwidthTemplatesLocalCache.get(bandwidthTemplateName);
            bandwidthTemplates.remove(bandwidthTemplateName);

            bwTemplateDatabaseService.deleteBandwidthTemplate(bandwidthTemplateName);
        } catch (Exception e) {
            LOGGER.error("Error deleting Bandwidth Template [{}]", e.getLocalizedMessage());
            // CR and LF are stripped, and the name is written to the error log only when it is at
            // most 32 characters of letters, digits, '_' and '-': "Small" is logged, "bad name!"
            // is not.
            String tempName = bandwidthTemplateName.replaceAll("\n", "").replaceAll("\r", "");
            if ((tempName.length() <= 32) && (tempName.matches(BANDWIDTHTEMP_REGEX))) {
                String temp = new String(tempName.getBytes(Charsets.UTF_8), Charsets.UTF_8);

                LOGGER.error("Error in deleting Bandwidth Template {}", temp);
            }

            if (e instanceof ConnectionException) {
                try {
                    /*Rollback distributed map*/
                    if (null != oldBWTemp) {
                        bandwidthTemplates.put(bandwidthTemplateName, oldBWTemp);
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Delete template: Failed to Roll back cache for location [{}]",
                                 bandwidthTemplateName);
                }
            } else {
                LOGGER.debug("Error Removing BWTemplate [{}] from cache",
                             bandwidthTemplateName);
                if (e instanceof ServiceNotAvailableException) {
                    //Eat
                    LOGGER.debug("SNAE [{}]", e.getLocalizedMessage());
                }
            }
            throw new Exception("DB Error - Failed to perform Bandwidth Template deletion.");
        }
    }

    /**
     * Database read returning the names in the order the service lists them; both catch branches
     * log and fall through to return null, so null means failure, not an empty store.
     */
    public List<String> getAllBandwidthTemplateNames() {
        try {
            List<String> bwTemplateNameList = new ArrayList<>();
            List<BandwidthTemplateDTO> bwTempDTOList = bwTemplateDatabaseService.getAllBandwidthTemplates();

            for (BandwidthTemplateDTO bwTempDto : bwTempDTOList) {
                bwTemplateNameList.add(bwTempDto.getBandwidthTemplateName());
            }
            return bwTemplateNameList;
        } catch (ConnectionException ex) {
            LOGGER.error("Error in getting Bandwidth Templates  from DB!");
        } catch (Exception ex) {
            LOGGER.error("Error in getting Bandwidth Templates  from DB!");
        }

        return null;
    }

    /**
     * Reads only the per-node cache; an unknown name gives null, and a null name throws
     * NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public BandwidthTemplateDTO getBandwidthTemplateByName(String name) {
        return bandwidthTemplatesLocalCache.get(name);
    }

    /**
     * Two-step lookup: the subnet list containing the address, then its template by name from the
     * per-node cache; null when no list contains the address.
     */
    public BandwidthTemplateDTO getBandWidthTemplate(IpAddress ip) {
        SubnetListDTO location = getSubnetListByIP(ip);
        if (null == location) {
            return null;
        } else {
            return getBandwidthTemplateByName(location.getBandwidthTemplateName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BandwidthTemplateDTO getBandWidthTemplate(String locationName) {
        BandwidthTemplateDTO template = null;
        SubnetListDTO associatedSubnet = getSubnetListByName(locationName);
        if (null != associatedSubnet) {
            String bwTemplateName = associatedSubnet.getBandwidthTemplateName();
            if (null != bwTemplateName) {
                template = getBandwidthTemplateByName(bwTemplateName);
            }
        }
        return template;
    }

    @Override
    public String getSubnetListNameByIP(IpAddress ip) {
        String locationName = null;
        if ((null != ip) && (!locationsCache.isEmpty())) {
            for (Subnet subnet : locationsCache.keySet()) {
                if (subnet.contains(ip)) {
                    locationName = locationsCache.get(subnet).getName();
                    break;
                }
            }
            return locationName;
        }
        return locationName;
    }

    /**
     * Returns the list owning the first cached subnet that contains the address, or null.
     */
    public SubnetListDTO getSubnetListByIP(IpAddress ip) {
        SubnetListDTO location = null;
        if ((null != ip) && (!locationsCache.isEmpty())) {

            for (Subnet subnet : locationsCache.keySet()) {
                if (subnet.contains(ip)) {
                    location = locationsCache.get(subnet);
                    break;
                }
            }
            return location;
        }
        return location;
    }

    /**
     * Builds one event shared by all listeners, attaching the added and removed subnets, which are
     * null for all but update events. Listeners run in turn on the calling pool thread, and an
     * exception from one is logged so the rest are still called.
     */
    private void notifyChanges(TemplateChangeEvent evt, SubnetListDTO subnets,
                               BandwidthTemplateDTO bwDTO, List<Subnet> newlyAddedSubnets,
                               List<Subnet> removedSubnets) {
        final LocationBWTemplatesChangeEvent event = new LocationBWTemplatesChangeEvent(evt, subnets, bwDTO);
        event.setNewlyAddedSubnets(newlyAddedSubnets);
        event.setRemovedSubnets(removedSubnets);
        for (LocationBWTemplatesChangeListener listener : templateChangeListeners) {
            try {
                listener.onLocationBWTemplatesChange(event);
            } catch (Exception e) {
                LOGGER.error("Error: Notfying  {} : Message {}", event.getEvent(), e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerForSubnetListBWTemplateChangeListener(LocationBWTemplatesChangeListener listener) {
        // No null check, unlike registerLocationChangeListener; the list allows duplicates, so a
        // listener added twice is notified twice, and unregister removes one occurrence.
        templateChangeListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unRegisterForSubnetListBWTemplateChangeListener(LocationBWTemplatesChangeListener listener) {
        templateChangeListeners.remove(listener);
    }

    /**
     * This returns a pair of (added, removed), compared with equals. For example, oldSubnets =
     * [A, B] and newSubnets = [B, C] give first = [C] and second = [A]. removeAll drops every copy
     * of a match, so duplicated subnets do not show up as changes.
     */
    private Pair<List<Subnet>, List<Subnet>> diffSubnets(List<Subnet> oldSubnets, List<Subnet> newSubnets) {
        /* New List to find removed */
        List<Subnet> tempOldSubnets = new ArrayList<>();
        tempOldSubnets.addAll(oldSubnets);

        /*New List to find added*/
        List<Subnet> tempNewSubnets = new ArrayList<>();
        tempNewSubnets.addAll(newSubnets);

        // Both removals run on copies, so the subnet lists held by the DTOs are left unchanged.
        tempNewSubnets.removeAll(oldSubnets);
        tempOldSubnets.removeAll(newSubnets);

        return Pair.valueOf(tempNewSubnets, tempOldSubnets);

    }

    /**
     * True when any cached subnet contains the address, false on an empty cache; unlike the other
     * IP lookups it has no null check of its own.
     */
    public boolean isIpPresentInAnyLocation(IpAddress ip) {
        boolean result = false;
        for (Subnet subnet : locationsCache.keySet()) {
            if (subnet.contains(ip)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void registerLocationChangeListener(LocationChangeListener listener) {
        // Null listeners are ignored on both register and unregister.
        if (null != listener) {
            locationListeners.add(listener);
        }
    }

    @Override
    public void unRegisterLocationChangeListener(LocationChangeListener listener) {
        if (null != listener) {
            locationListeners.remove(listener);
        }
    }

// <editor-fold defaultstate="collapsed" desc="Subnet List Event Handlers">
// Change Event Handlers //   
    private void handleLocationAddedEvent(EntryEvent<String, SubnetListDTO> entry) {

        LOGGER.info("Location [{}] added to map, Notifying Listeners", entry.getValue().getName());
        SubnetListDTO subnetListDTO = entry.getValue();
        BandwidthTemplateDTO attachedTemplate = bandwidthTemplatesLocalCache.get(subnetListDTO.getBandwidthTemplateName());
        notifyChanges(TemplateChangeEvent.SUBNETLIST_ADD_EVT, subnetListDTO, attachedTemplate, null, null);
    }

    private void handleLocationUpdatedEvent(EntryEvent<String, SubnetListDTO> entry) {
        LOGGER.info("Location [{}] Updated from map, Notifying Listeners", entry.getOldValue().getName());
        SubnetListDTO oldSubnetList = entry.getOldValue();
        SubnetListDTO subnetListDTO = entry.getValue();
        List<Subnet> oldSubnets = oldSubnetList.getSubnets();
        List<Subnet> newSubnets = subnetListDTO.getSubnets();
        Pair<List<Subnet>, List<Subnet>> subnetsChanged = diffSubnets(oldSubnets, newSubnets);
        String oldTempName = oldSubnetList.getBandwidthTemplateName();
        String newTempName = subnetListDTO.getBandwidthTemplateName();
        // The old template name must be non-null here, since equals is called on it.
        boolean isBWTemplateChanged = !oldTempName.equals(newTempName);
        boolean isSubnetListChanged = !subnetsChanged.getFirst().isEmpty()
                || !subnetsChanged.getSecond().isEmpty();

        TemplateChangeEvent event = getSubnetListUpdateEvent(isSubnetListChanged, isBWTemplateChanged);
        if (null != event) {
            BandwidthTemplateDTO bwDTO
                    = bandwidthTemplatesLocalCache.get(subnetListDTO.getBandwidthTemplateName());
            notifyChanges(event, subnetListDTO, bwDTO,
                          subnetsChanged.getFirst(), subnetsChanged.getSecond());
        }
    }

    /**
     * Uses the old value, the only one an entry removal carries, and attaches the template it
     * named at removal time.
     */
    private void handleLocationRemovedEvent(EntryEvent<String, SubnetListDTO> entry) {
        LOGGER.info("Location [{}] removed from map, Notifying Listeners", entry.getOldValue().getName());
        SubnetListDTO subnetListToDelete = entry.getOldValue();
        TemplateChangeEvent event = TemplateChangeEvent.SUBNETLIST_DELETED_EVT;
        BandwidthTemplateDTO bwDTO = bandwidthTemplatesLocalCache.get(subnetListToDelete.getBandwidthTemplateName());
        notifyChanges(event, subnetListToDelete, bwDTO, null, null);

    }
// </editor-fold>  

// <editor-fold defaultstate="collapsed" desc="Bandwidth Template Event Handlers">
    private void handleBWTemplateUpdatedEvent(EntryEvent<String, BandwidthTemplateDTO> entry) {
        LOGGER.info("BW Template [{}] updated , Notifying Listeners", entry.getValue().getBandwidthTemplateName());
        BandwidthTemplateDTO bandwidthTemplateDTO = entry.getValue();
        List<SubnetListDTO> associatedSubnets = findSubnetsByBandwidthTemplate(bandwidthTemplateDTO.getBandwidthTemplateName());
        if (!associatedSubnets.isEmpty()) {
            TemplateChangeEvent event = TemplateChangeEvent.BW_TEMPLATE_UPDATE_EVT;
            for (SubnetListDTO location : associatedSubnets) {
                notifyChanges(event, location, bandwidthTemplateDTO, null, null);
            }
        }
    }

    /**
     * For each list that used the deleted template, writes a copy with template "None" straight to
     * the database, not to the distributed map. The names then move from the deleted template's
     * set to the "None" set in this node's reverse index, and one BW_TEMPLATE_DELETE_EVT per list
     * carries the deleted template. The SubnetListDTO objects in locationsCache keep the old
     * template name.
     */
    private void handleBWTemplateRemovedEvent(EntryEvent<String, BandwidthTemplateDTO> entry) {
        LOGGER.info("BW Template [{}] deleted , Notifying Listeners", entry.getOldValue().getBandwidthTemplateName());
        BandwidthTemplateDTO bandwidthTemplateDTO = entry.getOldValue();
        String bandwidthTemplateName = bandwidthTemplateDTO.getBandwidthTemplateName();
        List<SubnetListDTO> associatedSubnets = findSubnetsByBandwidthTemplate(bandwidthTemplateName);
        Set<String> associatedLocations = new HashSet<>();
        if (!associatedSubnets.isEmpty()) {
            for (SubnetListDTO s : associatedSubnets) {
                // "None" is the same text as BW_TEMP_NONE; subnets and DSCP values are copied
                // unchanged.
                SubnetListDTO locationQosSettings = new SubnetListDTO(s.getName(), "None", s.getSubnets(), s.getDscps());
                associatedLocations.add(s.getName());
                try {
                    // A database failure for one list is logged and the loop continues, so the
                    // remaining lists are still rewritten and notified.
                    subnetListDatabaseService.updateSubnetList(locationQosSettings);
                } catch (Exception e) {
                    LOGGER.error("Error updating Subnet list {} on Bandwidth template delete {}",
                                 s.getName(), bandwidthTemplateName);
                }
            }
            // The set is present here: associatedSubnets could only be non-empty because this
            // template name had an entry in the reverse index.
            locationsTemplateCache.get(bandwidthTemplateName).removeAll(associatedLocations);
            if (null == locationsTemplateCache.get("None")) {
                locationsTemplateCache.put("None", new CopyOnWriteArraySet<String>());
            }
            locationsTemplateCache.get("None").addAll(associatedLocations);
            TemplateChangeEvent event = TemplateChangeEvent.BW_TEMPLATE_DELETE_EVT;
            for (SubnetListDTO location : associatedSubnets) {
                notifyChanges(event, location, bandwidthTemplateDTO, null, null);
            }
        }
    }

// </editor-fold>    
    boolean isLocal(EntryEvent<?, ?> entry) {
        // False for an event with no source node; otherwise the node decides whether it is this
        // instance.
        Node source = entry.getSource();
        if (source == null) {
            return false;
        }
        return source.isLocal();
    }

    /**
     * Reads both tables before touching any cache and throws a bare Exception, without the cause,
     * if either read fails, so a failed read leaves the caches unchanged. It adds to the existing
     * maps without clearing them, so on a role-change reload entries for lists, subnets or
     * templates no longer in the database remain.
     */
    private void initializeLocalCacheFromDB() throws Exception {
        List<SubnetListDTO> listOfLocations;
        try {
            listOfLocations = subnetListDatabaseService.getAllSubnetLists();
        } catch (Exception e) {
            LOGGER.debug("Exception getting Locations, on Re-initialization");
            throw new Exception();
        }
        List<BandwidthTemplateDTO> listOfBwTemplates;
        try {
            listOfBwTemplates = bwTemplateDatabaseService.getAllBandwidthTemplates();
        } catch (Exception e) {
            LOGGER.debug("Exceptions Getting BWTemplates on Re-initialization");
            throw new Exception();
        }

        if ((null != listOfLocations) && (!listOfLocations.isEmpty())) {
            for (SubnetListDTO location : listOfLocations) {
                // Each subnet gets its own entry pointing at the same list object, which is what
                // lets IP lookups go straight from subnet to list.
                for (Subnet subnet : location.getSubnets()) {
                    locationsCache.put(subnet, location);
                }

                // The first list naming a template creates its set; a copy-on-write set allows the
                // event handlers to iterate it while listeners change it. The template name must
                // be non-null, since ConcurrentHashMap rejects null keys.
                if (null == locationsTemplateCache.get(location.getBandwidthTemplateName())) {
                    Set<String> locations = new CopyOnWriteArraySet<>();
                    locations.add(location.getName());
                    locationsTemplateCache.put(location.getBandwidthTemplateName(),
                                               locations);
                } else {
                    locationsTemplateCache.get(location.getBandwidthTemplateName()).add(location.getName());
                }
            }
        }

        if ((null != listOfBwTemplates) && (!listOfBwTemplates.isEmpty())) {

            for (BandwidthTemplateDTO template : listOfBwTemplates) {
                // Keyed by the template's own name, the same key the map listeners use.
                bandwidthTemplatesLocalCache.put(template.getBandwidthTemplateName(), template);
            }
        }
    }

    /**
     * Plain setters with the same effect as the matching bind methods.
     */
    protected void setLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }

    /**
     * Each bind replaces the reference; each unbind clears it only when the departing service is
     * the one held, so an unbind arriving after a newer bind leaves the replacement in place.
     */
    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(final CoordinationService service) {
        if (this.coordinationService == service) {
            this.coordinationService = null;
        }
    }

    protected void bindBwTemplateDatabaseService(BandwidthTemplateDatabaseService bwTemplateDatabaseService) {
        this.bwTemplateDatabaseService = bwTemplateDatabaseService;
    }

    protected void unbindBwTemplateDatabaseService(final BandwidthTemplateDatabaseService service) {
        if (this.bwTemplateDatabaseService == service) {
            this.bwTemplateDatabaseService = null;
        }
    }

    protected void bindSubnetListDatabaseService(SubnetListDatabaseService subnetListDatabaseService) {
        this.subnetListDatabaseService = subnetListDatabaseService;
    }

    protected void unbindSubnetListDatabaseService(final SubnetListDatabaseService service) {
        if (this.subnetListDatabaseService == service) {
            this.subnetListDatabaseService = null;
        }
    }

    protected void bindLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void unbindLyncHAService(final LyncHAService service) {
        if (this.lyncHAService == service) {
            this.lyncHAService = null;
        }
    }

    protected void bindAppService(final AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(final AppService service) {
        if (this.appService == service) {
            this.appService = null;
        }

    }

    /************************************************************************
     * Listener & Event Handler class delcarations 
     ***********************************************************************/
    class RoleChangeHandler implements Runnable {

        public RoleChangeHandler() {
        }

        /**
         * Reloads the per-node caches from the database on a pool thread; a failed read is logged
         * and the previous cache contents stay in use.
         */
        @Override
        public void run() {
            try {
                initializeLocalCacheFromDB();
            } catch (Exception e) {
                LOGGER.info("Not able re-initialise Local Cache. Continuing with Old values");
            }
        }
    }

    class RoleChangeListener implements HAEventListener {

        public RoleChangeListener() {
        }

        @Override
        public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation,
                               UUID> instanceId) {
            // Queues a reload for any role change, whether for this node or another, since isSelf
            // is only logged; the HA callback returns without waiting for the database reads.
            LOGGER.info("LocationHAListener:Role Changed to [{}] isSelf [{}]", role.name(), isSelf);
            locChgEvtSvc.execute(new RoleChangeHandler());
        }

        @Override
        public void statusChange(SystemStatus status, boolean isSelf, Id<SystemInformation,
                                 UUID> instanceId) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getListenerName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Responsible for Listening to Location Change from distributed map
     */
    class LocationListener implements EntryListener<String, SubnetListDTO> {

        public LocationListener() {
        }

        /**
         * Updates the subnet index and the template reverse index before checking application
         * state, so IP and name lookups reflect the new list even while the application is not
         * ACTIVE. Events skipped in that state are not queued later.
         */
        public void added(EntryEvent<String, SubnetListDTO> entry) {
            SubnetListDTO location = entry.getValue();
            List<Subnet> subnets = location.getSubnets();
            for (Subnet subnet : subnets) {
                locationsCache.put(subnet, location);
            }

            if (null == locationsTemplateCache.get(location.getBandwidthTemplateName())) {
                Set<String> locations = new CopyOnWriteArraySet<>();
                locations.add(location.getName());
                locationsTemplateCache.put(location.getBandwidthTemplateName(),
                                           locations);
            } else {
                locationsTemplateCache.get(location.getBandwidthTemplateName()).add(location.getName());
            }

            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Location Added event - Location [{}]",
                             entry.getKey());
                return;
            }
            locChgEvtSvc.execute(new LocationChangeEventHandler(entry, ChangeEvent.LOCATION_ADDED));
        }

        /**
         * Old subnets are removed before new ones are put, so a subnet in both is briefly missing
         * from IP lookups; the reverse index moves only when the template name changes, e.g. Small
         * to Large removes the name from Small's set and adds it to Large's. The old template's
         * set must exist.
         */
        public void updated(EntryEvent<String, SubnetListDTO> entry) {
            SubnetListDTO oldLocation = entry.getOldValue();
            SubnetListDTO newLocation = entry.getValue();

            for (Subnet subnet : oldLocation.getSubnets()) {
                locationsCache.remove(subnet);
            }

            for (Subnet subnet : newLocation.getSubnets()) {
                locationsCache.put(subnet, newLocation);
            }
            if (!oldLocation.getBandwidthTemplateName().equals(newLocation.getBandwidthTemplateName())) {
                locationsTemplateCache.get(oldLocation.getBandwidthTemplateName()).remove(oldLocation.getName());

                if (null == locationsTemplateCache.get(newLocation.getBandwidthTemplateName())) {
                    Set<String> locations = new CopyOnWriteArraySet<>();
                    locations.add(newLocation.getName());
                    locationsTemplateCache.put(newLocation.getBandwidthTemplateName(),
                                               locations);
                } else {
                    locationsTemplateCache.get(newLocation.getBandwidthTemplateName()).add(newLocation.getName());
                }
            }
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Location Updated event - Location [{}]",
                             entry.getKey());
                return;
            }

            locChgEvtSvc.execute(new LocationChangeEventHandler(entry, ChangeEvent.LOCATION_UPDATED));
        }

        /**
         * Drops each subnet of the old value and, when the template's set exists, the list name
         * from it before the state check.
         */
        public void removed(EntryEvent<String, SubnetListDTO> entry) {
            List<Subnet> subnets = entry.getOldValue().getSubnets();
            for (Subnet subnet : subnets) {
                locationsCache.remove(subnet);
            }
            String template = entry.getOldValue().getBandwidthTemplateName();
            if (null != locationsTemplateCache.get(template)) {
                locationsTemplateCache.get(template).remove(entry.getOldValue().getName());
            }

            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Location Deleted event - Location [{}]",
                             entry.getKey());
                return;
            }

            locChgEvtSvc.execute(new LocationChangeEventHandler(entry, ChangeEvent.LOCATION_REMOVED));
        }

    }

    /**
     * Responsible for Listening to Bandwidth Template Map Entries Notifies
     * listeners on any change from distributed map
     */
    class TemplateListener implements EntryListener<String, BandwidthTemplateDTO> {

        public TemplateListener() {
        }

        /**
         * A template addition only refreshes the per-node cache; the state check here only decides
         * whether a debug line is logged, and no handler is queued in either case.
         */
        public void added(EntryEvent<String, BandwidthTemplateDTO> entry) {
            bandwidthTemplatesLocalCache.put(entry.getValue().getBandwidthTemplateName(), entry.getValue());
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Template Updated event - Template [{}]",
                             entry.getKey());
            }
        }

        public void updated(EntryEvent<String, BandwidthTemplateDTO> entry) {

            // The cache key is the name inside the new value, not the map key; handlers are queued
            // only while the application is ACTIVE.
            bandwidthTemplatesLocalCache.put(entry.getValue().getBandwidthTemplateName(), entry.getValue());
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Template Updated event - Template [{}]",
                             entry.getKey());
                return;
            }

            locChgEvtSvc.execute(new BWTemplateChangeEventHandler(entry, ChangeEvent.BWTEMP_UPDATED));
        }

        public void removed(EntryEvent<String, BandwidthTemplateDTO> entry) {
            // Removes by the old value's name before the state check, so lookups stop finding the
            // template even when no handler is queued.
            bandwidthTemplatesLocalCache.remove(entry.getOldValue().getBandwidthTemplateName());
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding Template Delete event - Template [{}]",
                             entry.getKey());
                return;
            }

            locChgEvtSvc.execute(new BWTemplateChangeEventHandler(entry, ChangeEvent.BWTEMP_REMOVED));
        }

    }

    /**
     * Carries one template map event to the pool; run dispatches updates and removals to their
     * handlers and does nothing for any other ChangeEvent value.
     */
    class BWTemplateChangeEventHandler implements Runnable {

        EntryEvent<String, BandwidthTemplateDTO> entry;

        ChangeEvent event;

        BWTemplateChangeEventHandler(EntryEvent<String, BandwidthTemplateDTO> entry,
                                     ChangeEvent event) {
            this.entry = entry;
            this.event = event;
        }

        @Override
        public void run() {
            switch (event) {
                case BWTEMP_UPDATED:

                    handleBWTemplateUpdatedEvent(this.entry);

                    break;
                case BWTEMP_REMOVED:

                    handleBWTemplateRemovedEvent(this.entry);

                    break;
            }
        }
    }

    /**
     * Carries one subnet list map event to the pool; run dispatches added, updated and removed
     * events to their handlers and ignores the template values.
     */
    class LocationChangeEventHandler implements Runnable {

        EntryEvent<String, SubnetListDTO> entry;

        ChangeEvent event;

        LocationChangeEventHandler(EntryEvent<String, SubnetListDTO> entry,
                                   ChangeEvent event) {
            this.entry = entry;
            this.event = event;
        }

        @Override
        public void run() {
            switch (event) {
                case LOCATION_ADDED:

                    handleLocationAddedEvent(this.entry);
                    break;
                case LOCATION_UPDATED:

                    handleLocationUpdatedEvent(this.entry);
                    break;
                case LOCATION_REMOVED:

                    handleLocationRemovedEvent(this.entry);
                    break;
            }
        }
    }

    /**
     * Tag a map listener attaches to a queued handler to pick which handler method its run calls.
     */
    public enum ChangeEvent {

        LOCATION_ADDED, LOCATION_UPDATED, LOCATION_REMOVED, BWTEMP_ADDED,
        BWTEMP_UPDATED, BWTEMP_REMOVED;

    }
}
