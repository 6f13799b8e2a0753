/*
 * Keeps one application settings record, holding an anonymous-data flag, hard-phone VLANs and
 * edge-classifying VLANs, in three places: the settings database table, a local synchronized map
 * and a cluster distributed map, with both maps keyed by ID. Each update method reads the row
 * fresh from the database, changes one field, writes the row back and, if the write succeeds, puts
 * the record into both maps through addSettings; it then notifies the team through the HA service
 * and local listeners through applySettingsEvent. SettingsListener copies entries written by other
 * nodes into the local map, and RoleChangeListener reloads from the database when a leader role
 * event arrives while teamed. activate must run before cached reads are useful, since it registers
 * both listeners and the serializer, clears the distributed map on the leader and then fills the
 * local cache.
 */
package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.bl.ha.ConfigChangeEventInfo;
import com.hp.lyncqos.bl.team.TeamConfigEvent;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.dao.api.SettingsDatabaseService;
import com.hp.lyncqos.model.SettingsEvent;
import com.hp.lyncqos.model.dto.AnonymousDataDTO;
import com.hp.lyncqos.model.dto.EdgeClassifyingVlansDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.HardphoneVlanUpdateDTO;
import com.hp.lyncqos.model.dto.HardphoneVlansDTO;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.lyncqos.model.proto.ConfigChangeEvents;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * Registered as a declarative-services component that provides SettingsService; the container
 * injects the references below and calls activate and deactivate.
 */
@Component(enabled = true)
@Service
public class SettingsManager implements SettingsService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SettingsManager.class);
    /**
     * The key this class uses for the record in both maps and in every cached read, so the local
     * cache holds at most one record under it.
     */
    private final static Long ID = 1234567890l;
    /**
     * These defaults fill the fields a newly built record is not being asked to set.
     */
    private final static boolean ANONYMOUS_DATA_DEFAULT = false;
    private final static String HARDPHONE_VLANS_DEFAULT = "";
    private final static String EDGE_CLASSIFYING_VLANS_DEFAULT = "";
    private final static String SETTINGS_MAP = "SETTINGS_MAP";
    private final static String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * Names the distributed map that activate fetches from the coordination service.
     */
    static final Namespace NAMESPACE_SETTINGS_MAP = Namespace
            .valueOf(SETTINGS_MAP);

    /**
     * Returned by RoleChangeListener as its listener name.
     */
    private static final String APP_ID = SettingsManager.class
            .getCanonicalName();

    /**
     * Every reference here is dynamic and mandatory, so the matching bind and unbind methods below
     * can swap it while the component runs; volatile makes a swap done on another thread visible
     * to callers.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile SettingsDatabaseService settingsDatabaseService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile ControllerService controllerService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile SessionQueryService sessionQuerySvc;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService haSvc;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile CoordinationService coordinationService;

    /**
     * Notification loops iterate over a copy of this list, so a listener may add or remove
     * listeners from inside its callback without breaking the loop.
     */
    private List<SettingsEventListener> listeners =  Collections.synchronizedList(new ArrayList<SettingsEventListener>());

    /**
     * Read by fetchSettings(true); written by addSettings, populateLocalCache and remote entry
     * events.
     */
    private Map<Long,SettingsDTO> settingsMap =  Collections.synchronizedMap(new HashMap<Long,SettingsDTO>());

    /**
     * Null until activate obtains it from the coordination service, and set back to null in
     * deactivate.
     */
    DistributedMap<Long, SettingsDTO> settingsDistMap;

    /**
     * Decodes a SettingsDTO with plain Java object deserialization and a cast.
     */
    private static final StandardSerializer.ReadStrategy<SettingsDTO> settingsSerializingStratergy = new StandardSerializer.ReadStrategy<SettingsDTO>() {
        @Override
        public SettingsDTO read(ObjectInputStream s)
                throws ClassNotFoundException, IOException {
            return (SettingsDTO) s.readObject();
        }
    };

    /**
     * Registered with the coordination service for SettingsDTO in activate so that distributed map
     * values can be encoded and decoded; deactivate unregisters it.
     */
    final Serializer<SettingsDTO> settingsSerializer = StandardSerializer
            .getInstance(settingsSerializingStratergy);

    private static final String GETTING_DISTRIBUTED_MAPS="Settings Manager - Initializing distributed maps failed.";

    /**
     * A single instance is kept so that deactivate unregisters the same object that activate
     * registered.
     */
    private EntryListener<Long,SettingsDTO> settingsListener = new SettingsListener();

    /**
     * Created in activate and dropped in deactivate after it is removed from the HA service.
     */
    HAEventListener roleChangeListener = null;

    /**
     * Activate SettingsManager service.
     */
    public @Activate
    void activate() {
        LOGGER.info("Activating SettingsManager");
        roleChangeListener = new RoleChangeListener();

        // The HA listener is added first so that role changes arriving during the rest of
        // activation already reach the cache loader.
        if (haSvc!=null){
            haSvc.addHAEventListener(roleChangeListener);
        }
        if (coordinationService != null) {
            settingsDistMap = coordinationService.getMap(NAMESPACE_SETTINGS_MAP);
            coordinationService.registerSerializer(this.settingsSerializer, SettingsDTO.class);
            // A null map is written to the event log and the entry listener is not registered on
            // it.
            if (settingsDistMap == null) {
                EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
            } else {
                settingsDistMap.register(settingsListener);
            }
            // Clearing comes before populateLocalCache, so on the leader the shared map is emptied
            // and then refilled from the database rather than keeping entries from an earlier run.
            clearDistributedCache();
        }
        // Runs even without a coordination service, so the local cache is filled in either case.
        populateLocalCache();
        LOGGER.info("settings manager  activated");
    }

    private void populateLocalCache() {
        // On a missing row, a default record is built and saved. A failed read leaves the cache
        // as it is.
        SettingsDTO settingsCache;
        try {
            // The throwing variant is used so that a failed read, which returns early, can be told
            // apart from a missing row, which comes back as null.
            settingsCache = fetchSettingsFromDBOrThrow();
        } catch (Exception e) {
            LOGGER.error("Fetching settings from DB failed.");
            return;
        }
        if (settingsCache == null) {
            settingsCache = new SettingsDTO();
            settingsCache.setId(ID);
            settingsCache.setAnonymousData(ANONYMOUS_DATA_DEFAULT);
            settingsCache.setHardphoneVlans(HARDPHONE_VLANS_DEFAULT);
            settingsCache.setEdgeClassifyingVlans(EDGE_CLASSIFYING_VLANS_DEFAULT);
            try {
                // The default record is cached only after it is stored; a false result or any
                // exception discards it, so the cache never holds a record the table lacks.
                if (!settingsDatabaseService.addOrUpdateSettings(settingsCache)) {
                    LOGGER.error("Failed to write default record in the Settings table");
                    settingsCache = null;
                }
            } catch (ConnectionException e) {
                LOGGER.error("Failed to write default record in the Settings table");
                settingsCache = null;
            } catch (Exception e) {
                LOGGER.error("Failed to write default record in the Settings table");
                settingsCache = null;
            }
        }
        if (settingsCache != null) {
            // The local map always gets the record; the shared map gets it only under the check
            // below.
            settingsMap.put(ID, settingsCache);
            // Put to dist cache only if teamed and we are leader.
            if (haSvc.isTeamed() && haSvc.getRole()==SystemRole.LEADER) {
                settingsDistMap.put(ID, settingsCache);
            }
        }
    }

    private void clearDistributedCache(){
        // Only the leader clears the shared map. Any exception is swallowed, and only
        // ServiceNotAvailableException is logged, as a warning.
        if (haSvc.getRole()==SystemRole.LEADER) {
            try {
                settingsDistMap.clear();
            } catch (Exception ex) {
                if (ex instanceof ServiceNotAvailableException) {
                    LOGGER.warn("clearDistributedCache::ServiceNotAvailableException[{}]",ex.getMessage());
                }
            }
        }
    }
    /**
     * Deactivate Settings Manager.
     */
    public @Deactivate
    void deactivate() {

        // Undoes activate: removes the HA listener, unregisters the serializer and the entry
        // listener, and drops the local cache. The shared map's contents are left in place.
        if (haSvc!=null) {
            haSvc.removeHAEventListener(roleChangeListener);
            roleChangeListener=null;
        }
        if (coordinationService != null) {
            coordinationService.unregisterSerializer(SettingsDTO.class);

        }

        if (settingsDistMap != null) {
            settingsDistMap.unregister(settingsListener);
            settingsDistMap = null;
        }

        // After this, cached reads return null until activate fills the map again.
        if (settingsMap != null){
            settingsMap.clear();
        }

    }

    /**
     * Returns whatever the session query service returns and lets its exceptions propagate.
     */
    protected int anonymizeData() throws Exception {
        return sessionQuerySvc.anonymizeData();
    }

    protected SettingsDTO fetchSettingsFromDB() {
        // All settings live in one row. Any failure is logged and gives null, so callers cannot
        // tell a missing row from a failed read.
        try {
            return fetchSettingsFromDBOrThrow();
        } catch (ConnectionException e) {
            LOGGER.error("Fetching settings from DB failed.connection Exception [{}]", e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Fetching settings from DB failed.");
        }
        return null;
    }

    /**
     * While the application is still installing, the install-time query is used instead of the
     * normal one. Only the first row is used; any further rows are ignored.
     */
    private SettingsDTO fetchSettingsFromDBOrThrow() throws Exception {
        final List<SettingsDTO> settingsList = appService.state(APP_LYNCQOS_ID) == Application.State.INSTALLING
                ? settingsDatabaseService.getSettingsOnInstall() : settingsDatabaseService.getSettings();
        return settingsList.isEmpty() ? null : settingsList.get(0);
    }

    /**
     * useCache true reads the local map only, which gives null before activate has filled it or
     * after deactivate; false goes to the database and passes exceptions through.
     */
    protected SettingsDTO fetchSettings(boolean useCache) throws Exception {
        if (useCache) {
            return settingsMap.get(ID);
        }
        return fetchSettingsFromDBOrThrow();
    }

    public AnonymousDataDTO updateAnonymousData(AnonymousDataDTO dto) throws Exception {
        // Setting should not be pulled from cache since we may be overwriting other
        // data which could have changed.
        SettingsDTO updatedSettings = fetchSettings (false);
        // Example: dto true and stored flag false give a record set to true; on a successful write
        // the maps are updated, the leader publishes the change, anonymizeData runs and the
        // returned DTO holds true.
        AnonymousDataDTO anonDTO = new AnonymousDataDTO ();

        //Insertion
        if (updatedSettings == null) {
            // With no row, a full record is built so that the write below creates it with default
            // VLAN fields.
            updatedSettings = new SettingsDTO();
            updatedSettings.setId(ID);
            updatedSettings.setAnonymousData(dto.isAnonymousData());
            updatedSettings.setHardphoneVlans(HARDPHONE_VLANS_DEFAULT);
            updatedSettings.setEdgeClassifyingVlans(EDGE_CLASSIFYING_VLANS_DEFAULT);
        } else {
            //Update
            updatedSettings.setAnonymousData(dto.isAnonymousData());
        }

        // The maps are updated only after the database write reports success, so the caches never
        // get ahead of the table.
        final boolean isSuccess = settingsDatabaseService.addOrUpdateSettings(updatedSettings);
        if (isSuccess) {
            addSettings(updatedSettings);
        }

        // Only the leader publishes, and only after a successful write.
        if (haSvc.getRole()==SystemRole.LEADER) {
            if (isSuccess) {
               haSvc.publish(new ConfigChangeEventInfo(ConfigChangeEvents.EventType.LYNC_QOS_UPDATE_ANONYMOUS_SETTINGS));
            }
        }

        /**
         * Anonymize all the data that is available as of this moment only if the anonymousData is set to true.
         */
        if (updatedSettings.getAnonymousData()) {
            // Runs whenever the record's flag is true, whether or not isSuccess is set, and an
            // exception here propagates to the caller.
            anonymizeData ();
        }

        // Setting return value to confirm it was set correctly - returning 'true' here does not
        // guarantee success in the database set operation.
        anonDTO.setAnonymousData(updatedSettings.getAnonymousData());
        return anonDTO;
    }

    /**
     * Both maps get the same record under ID, the key the reads use. The entry event this raises
     * on this node is ignored by SettingsListener because it is local, so the local map is
     * written once.
     */
    void addSettings(final SettingsDTO updatedSettings) {
        settingsMap.put(ID, updatedSettings);
        settingsDistMap.put(ID,updatedSettings);
    }


    public HardphoneVlanUpdateDTO updateHardphoneVlans(HardphoneVlansDTO dto) throws Exception {

        final HardphoneVlanUpdateDTO updateDTO=new HardphoneVlanUpdateDTO();

        // Read from the database, not the cache, so fields changed elsewhere are not overwritten
        // by a stale cached copy.
        SettingsDTO updatedSettings = fetchSettings (false);

        final HardphoneVlansDTO hardphoneDTO = new HardphoneVlansDTO ();

        //Insertion
        if (updatedSettings == null) {
            // With no row, the record gets default values for the other two fields.
            updatedSettings = new SettingsDTO();
            updatedSettings.setId(ID);
            updatedSettings.setAnonymousData(ANONYMOUS_DATA_DEFAULT);
            updatedSettings.setHardphoneVlans(dto.getVlans());
            updatedSettings.setEdgeClassifyingVlans(EDGE_CLASSIFYING_VLANS_DEFAULT);
        } else {
            //Update
            updatedSettings.setHardphoneVlans(dto.getVlans());
        }

        // Same rule as the anonymous update: the maps change only on a successful write.
        final boolean isSuccess = settingsDatabaseService.addOrUpdateSettings(updatedSettings);
        if (isSuccess) {
            addSettings(updatedSettings);
        }
        // Unlike the anonymous update, the team event is published whenever teamed, whatever this
        // node's role and whatever the write result, and it carries the whole record.
        if (haSvc.isTeamed()) {
            final TeamConfigEvent event = new TeamConfigEvent();
            event.setType(TeamConfigEvent.Type.HARD_PHONE_VLANS_CHANGED);
            event.setSettingsDto(updatedSettings);
            LOGGER.info("publishing hard phone vlan event updatedSettings {}", updatedSettings.toString());
            haSvc.publish(event);
        }

        //Notify listeners to apply the settings
        applySettingsEvent(dto);
        // Local listeners above receive the VLAN string from dto; the reply is built from the
        // record.
        hardphoneDTO.setVlans(updatedSettings.getHardphoneVlans());
        updateDTO.setVlanDTO(hardphoneDTO);
        // Datapaths that negotiated OpenFlow 1.0, which has no meter support, are reported so the
        // caller can see where VLAN meters cannot apply.
        updateDTO.setMeterNotSupported(getAllDatapathsWithOF10());
        return updateDTO;
    }

    /** {@inheritDoc} */
    @Override
    public void applySettingsEvent (HardphoneVlansDTO dto) {
        // Each listener gets the event type and the raw VLAN string; an exception from one
        // listener stops the loop and reaches the caller.
        if (listeners != null) {
            for (SettingsEventListener listener : new ArrayList<>(listeners)) {
                listener.handleSettingsEvent(SettingsEvent.HARD_PHONE_VLANS_CHANGED,dto.getVlans());
            }
        }
    }

    public EdgeClassifyingVlansDTO updateEdgeClassifyingVlans(EdgeClassifyingVlansDTO dto) throws Exception {
        // Same flow as updateHardphoneVlans, but it changes only the edge-classifying VLANs and
        // publishes the edge event type.
        SettingsDTO updatedSettings = fetchSettings (false);
        final EdgeClassifyingVlansDTO edgeClassifyingVlansDTO = new EdgeClassifyingVlansDTO();

        //Insertion
        if (updatedSettings == null) {
            updatedSettings = new SettingsDTO();
            updatedSettings.setId(ID);
            updatedSettings.setAnonymousData(ANONYMOUS_DATA_DEFAULT);
            updatedSettings.setHardphoneVlans(HARDPHONE_VLANS_DEFAULT);
            updatedSettings.setEdgeClassifyingVlans(dto.getVlans());
        } else {
            //Update
            updatedSettings.setEdgeClassifyingVlans(dto.getVlans());
        }

        // The maps are updated only if the stored write succeeds.
        final boolean isSuccess = settingsDatabaseService.addOrUpdateSettings(updatedSettings);
        if (isSuccess) {
            addSettings(updatedSettings);
        }
        // Published whenever teamed, regardless of role or write result.
        if (haSvc.isTeamed()) {
            final TeamConfigEvent event = new TeamConfigEvent();
            event.setType(TeamConfigEvent.Type.EDGE_CLASSIFYING_VLANS_CHANGED);
            event.setSettingsDto(updatedSettings);
            LOGGER.info("publishing edge classifying vlan event updatedSettings {}", updatedSettings.toString());
            haSvc.publish(event);
        }
        //Notify listeners to apply the settings
        applySettingsEvent(dto);
        // The reply carries the stored VLAN string and the OF1.0 datapath ids directly, with no
        // nested DTO.
        edgeClassifyingVlansDTO.setVlans(updatedSettings.getEdgeClassifyingVlans());
        edgeClassifyingVlansDTO.setMeterNotSupported(getAllDatapathsWithOF10());
        return edgeClassifyingVlansDTO;
    }

    /** {@inheritDoc} */
    @Override
    public void applySettingsEvent (EdgeClassifyingVlansDTO dto) {
        // Same copy-and-iterate pattern as the hard-phone overload, with the edge event type.
        if (listeners != null) {
            for (SettingsEventListener listener : new ArrayList<>(listeners)) {
                listener.handleSettingsEvent(SettingsEvent.EDGE_VLANS_CHANGED,dto.getVlans());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(SettingsEventListener listener) {
        // A listener already present by equals is ignored, so it is notified once per event.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(SettingsEventListener listener) {
        // Removing a listener that is not registered does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public SettingsDTO getSettings(boolean useCache) throws Exception {
        // Passes straight through; see fetchSettings for the null and exception cases.
        return fetchSettings(useCache);
    }

    /**
     * Get all datapaths that negotiated OF1.0.
     * @return dpids of the datapaths that negotiated OF1.0
     *
     */
    public List<String> getAllDatapathsWithOF10() {

        final List<String> dpids = new ArrayList<>();

        // Scans every connected datapath each call; an empty result means none negotiated 1.0.
        for (final DataPathInfo dpInfo : controllerService.getAllDataPathInfo()) {
            // Compares the negotiated version, not the versions the switch supports.
            if (dpInfo.negotiated().equals(ProtocolVersion.V_1_0)) {
                dpids.add(dpInfo.dpid().toString());
            }
        }
        return dpids;
    }

    /**
     * Reads the record and puts it in the caches. A missing row or a failed read throws, so the
     * caller's catch logs the failure and the caches are left as they are.
     */
    private SettingsDTO cacheSettingsFromDB() throws Exception {
        final SettingsDTO settingsDto = fetchSettingsFromDB();
        // fetchSettingsFromDB returns null both for no row and for a failed read, so both cases
        // become this exception.
        if (settingsDto == null) {
            throw new Exception("No settings record");
        }
        // Writes both maps, and the resulting shared-map event is ignored locally by
        // SettingsListener.
        addSettings(settingsDto);
        LOGGER.info("SettingsManager::updateCache::settingsCache: {}", settingsDto);
        return settingsDto;
    }

    /**
     * Refreshes both maps from the database only; no listener is notified and nothing is
     * published.
     */
    @Override
    public void updateAnonomyousModeCache(){
        try {
            // If no row is found or the read fails, the cache is left as it is and this is only
            // logged.
            cacheSettingsFromDB();
        } catch (Exception e) {
            LOGGER.error("SettingsManager::updateCache: Failed to update local cache");
        }
    }

    @Override
    public void updateEdgeClassifyingVlansCache(){
        try {
            // The record is cached first, then its stored edge VLANs are fed back into
            // updateEdgeClassifyingVlans.
            final SettingsDTO settingsCache = cacheSettingsFromDB();
            //Notify to add Edge Vlans meter.
            EdgeClassifyingVlansDTO dto=new EdgeClassifyingVlansDTO();
            dto.setVlans(settingsCache.getEdgeClassifyingVlans());
            // This reads the row again, writes it back unchanged, updates the maps a second time,
            // publishes a team event if teamed and notifies local listeners; any exception on that
            // path is logged as a cache failure.
            updateEdgeClassifyingVlans(dto);
        } catch (Exception e) {
            LOGGER.error("SettingsManager::updateCache: Failed to update local cache");
        }
    }

    @Override
    public void updateHardPhoneVlansCache(){
        try {
            // Same sequence as the edge variant: cache the record, then replay its stored
            // hard-phone VLANs through the full update path.
            final SettingsDTO settingsCache = cacheSettingsFromDB();
            //Notify to add hardphone vlan meter.
            HardphoneVlansDTO dto=new HardphoneVlansDTO();
            dto.setVlans(settingsCache.getHardphoneVlans());
            updateHardphoneVlans(dto);
        } catch (Exception e) {
            LOGGER.error("SettingsManager::updateCache: Failed to update local cache");
        }
    }

    /**
     * Decides whether an entry event came from this node, so SettingsListener can skip writes that
     * addSettings already made locally.
     */
    boolean isLocal(EntryEvent<?, ?> entry) {
        Node source = entry.getSource();
        // An event with no source node is treated as remote, so its value is applied.
        if (source == null) {
            return false;
        }
        return source.isLocal();
    }

    /**
     * These plain setters assign the same fields that the bind methods set.
     */
    protected void setSettingsDatabaseService(SettingsDatabaseService settingsDatabaseService) {
        this.settingsDatabaseService = settingsDatabaseService;
    }

    protected void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void setSessionQuerySvc(SessionQueryService sessionQuerySvc) {
        this.sessionQuerySvc = sessionQuerySvc;
    }

    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    public void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setSettingsDistMap(
            DistributedMap<Long, SettingsDTO> settingsDistMap) {
        this.settingsDistMap = settingsDistMap;
    }

    public Serializer<SettingsDTO> getSettingsSerializer() {
        return this.settingsSerializer;
    }

    /**
     * Each bind simply replaces the held service.
     */
    protected void bindSettingsDatabaseService(SettingsDatabaseService settingsDatabaseService) {
        this.settingsDatabaseService = settingsDatabaseService;
    }

    /**
     * Each unbind clears the field only if it still holds the service being removed, so a
     * replacement bound before the old one's unbind is kept.
     */
    protected void unbindSettingsDatabaseService(SettingsDatabaseService service) {
        if (this.settingsDatabaseService == service) {
            this.settingsDatabaseService = null;
        }
    }

    protected void bindControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void unbindControllerService(ControllerService service) {
        if (this.controllerService == service) {
            this.controllerService = null;
        }
    }

    protected void bindSessionQuerySvc(SessionQueryService sessionQuerySvc) {
        this.sessionQuerySvc = sessionQuerySvc;
    }

    protected void unbindSessionQuerySvc(SessionQueryService service) {
        if (this.sessionQuerySvc == service) {
            this.sessionQuerySvc = null;
        }
    }

    protected void bindHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void unbindHaSvc(LyncHAService service) {
        if (this.haSvc == service) {
            this.haSvc = null;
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

    /**
     * Reloads the cache on leader role changes while teamed; status changes are ignored.
     */
    class RoleChangeListener implements HAEventListener {

        @Override
        public void roleChange(SystemRole role, boolean isSelf,
                Id<SystemInformation, UUID> instanceId) {
            LOGGER.info("Received role change event role [{}], isSelf {}",role.name(),isSelf);
            // Role events are ignored outside a team.
            if(!haSvc.isTeamed()) {
                return;
            }
            // Any LEADER event triggers a reload because isSelf is not checked; populateLocalCache
            // then writes the shared map only if this node's own role is leader.
            if(SystemRole.LEADER == role){
               populateLocalCache();
            }
        }

        /**
         * Status changes need no cache work.
         */
        @Override
        public void statusChange(SystemStatus status, boolean isSelf,
                Id<SystemInformation, UUID> instanceId) {
        }

        @Override
        public String getListenerName() {
            return APP_ID;
        }

    }

    /**
     * Mirrors entries written to the shared map by other nodes into the local map.
     */
    class SettingsListener implements EntryListener<Long, SettingsDTO> {

        public void added(EntryEvent<Long,SettingsDTO> entry) {
            addOrUpdate(entry);
            LOGGER.info("added {} ",settingsMap);
        }

        private void addOrUpdate(EntryEvent<Long,SettingsDTO> entry) {
            // Local events are skipped because addSettings or populateLocalCache already wrote the
            // same record locally.
            if(!isLocal(entry)){
                settingsMap.put(entry.getKey(), entry.getValue());
            }
            LOGGER.info("addOrUpdate {} ",settingsMap);
        }

        public void updated(EntryEvent<Long,SettingsDTO> entry) {
            addOrUpdate(entry);
            LOGGER.info("updated {} ",settingsMap);
        }

        /**
         * A remote removal drops the key from the local cache, so later cached reads return null
         * until the record is written again.
         */
        public void removed(EntryEvent<Long,SettingsDTO> entry) {
            if(!isLocal(entry)){
                settingsMap.remove(entry.getKey());
            }
        }
    }
}
