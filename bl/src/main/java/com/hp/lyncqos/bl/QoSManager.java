/*
 * Keeps one DSCP and VLAN PCP setting per session media type in three places: the database, a
 * cluster-wide distributed map, and a local map that is filled from the database and from the
 * map's entry events. It also turns QoS policies into forward and reverse flow descriptions that
 * it hands to the network service to add or erase DSCP rewriting. On activation the leader clears
 * the distributed map and rewrites the five media types it knows, using stored rows or defaults.
 * Every member then loads its local cache from the database and starts listening to map events.
 * Map updates and HA role changes are handled on a shared pool, and only the BEST_EFFORT and
 * CONTROL settings are pushed on to the network and BE services.
 */
package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.BEService;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.DSCPDatabaseService;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.QoSPolicy;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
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
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
 * Service that keeps the DSCP configuration per media type (distributed and local cache backed by the database) and
 * applies or removes DSCP rewriting for QoS policies.
 */
@Component(
        enabled = true)
@Service
public class QoSManager implements QosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QoSManager.class);

    /**
     * Used as the namespace of the distributed map, so every member that activates this class
     * resolves the same map.
     */
    private static final String DSCP_MAP = "DSCP_CACHE_MAP";

    /**
     * Passed to appService.state; DscpCacheListener pushes updated settings to the services only
     * while this application's state is ACTIVE.
     */
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile DSCPDatabaseService dscpDatabaseService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile VegaNetworkService networkService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile BEService beService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LocationBWQosService locQosSvc;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile FlowQueryService flowQueryService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile SessionQueryService sessionQueryService;    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService lyncHAService;

    /**
     * Supplies both the distributed map and serializer registration, and activate and deactivate
     * call it directly, so it must be bound whenever either runs.
     */
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile CoordinationService coordinationService = null;

    /**
     * Keyed by SessionMediaType.getValue(). It stays null before activate or when getMap returns
     * null, and in that case no entry listener is registered.
     */
    DistributedMap<String, DscpDTO> dscpCacheMap;

    private static final Namespace NAMESPACE_DSCP_MAP = Namespace.valueOf(DSCP_MAP);

    /**
     * One listener instance is kept so that deactivate unregisters the same object that activate
     * registered.
     */
    final EntryListener<String, DscpDTO> dscpCacheListener = new DscpCacheListener();

    /**
     * The pool size is shared by role-change reloads and update pushes, so several pushes can run
     * at once and may reach the services in any order.
     */
    private static final int POOL_THREADS = 8;

    private static final String QOSMGR_THREAD_FACTORY_NAME = "QoSManagerThread";

    /**
     * Built in activate only while null, then shut down and set back to null in deactivate, so a
     * later activation gets a fresh pool.
     */
    ExecutorService dscpEvtSvc = null;

    private static final String GETTING_DISTRIBUTED_MAPS = "Qos Manager - Initializing distributed maps failed.";

    /**
     * Cache for the DSCP DTO
     */
    Map<String, DscpDTO> dscpLocalCache = null;

    /**
     * Kept so that deactivate removes the same instance that activate added to the HA service.
     */
    HAEventListener haEventListener = null;

    @Activate
    public void activate() throws Exception {

        LOGGER.info("Activating QoSManager");

        if (null == dscpEvtSvc) {
            dscpEvtSvc = Executors.newFixedThreadPool(POOL_THREADS, NamedThreadFactory
                    .namedThreads(QOSMGR_THREAD_FACTORY_NAME));
        }

        // Registers the DscpDTO serializer before the map is fetched and before any DscpDTO is put
        // into it.
        coordinationService.registerSerializer(dscpSerializer, DscpDTO.class);

        dscpCacheMap = coordinationService.getMap(NAMESPACE_DSCP_MAP);

        // A null map is only logged and activation goes on.
        if (null == dscpCacheMap) {
            EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
        }

        // Only the leader clears and reseeds the shared map; other members leave the map as it is
        // and read the database below. A failed clear is only logged, so reseeding still runs.
        if (lyncHAService.getRole() == SystemRole.LEADER) {
            try {
                dscpCacheMap.clear();
            } catch (Exception e) {
                LOGGER.debug("Error Clearing DSCP Cache Map");
                if (e instanceof ServiceNotAvailableException) {
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
            // A database read failure inside this call propagates out of activate. In that case
            // the local cache and the listeners are never set up.
            addDefaultDSCPConfiguration();
        }
        // The local cache is created after the leader's seeding and before the listener is
        // registered, because DscpCacheListener writes into this map. The leader's own puts above
        // happen before registration, so this member gets those values from the database read on
        // the next line.
        dscpLocalCache = new ConcurrentHashMap<>();
        initializeCacheFromDB();
        if (null != dscpCacheMap) {
            dscpCacheMap.register(dscpCacheListener);
        }
        // The HA listener is added last, because its handler uses both dscpEvtSvc and
        // dscpLocalCache, and both are set by this point.
        haEventListener = new QOSHAEventListener();
        lyncHAService.addHAEventListener(haEventListener);

        LOGGER.info("Activated QoSManager");
    }

    /**
     * OSGi Deactivation method.
     */
    @Deactivate
    public void deactivate() {
        LOGGER.error("Deactivate QoSManager");
        // Unregistering first stops new entry events from writing into the local cache, which is
        // set to null below.
        if (null != dscpCacheMap) {
            dscpCacheMap.unregister(dscpCacheListener);
        }
        coordinationService.unregisterSerializer(DscpDTO.class);

        if (null != dscpEvtSvc) {
            // shutdownNow interrupts running tasks and drops queued reload and push tasks without
            // running them.
            dscpEvtSvc.shutdownNow();
            dscpEvtSvc = null;
        }
        dscpLocalCache = null;
        lyncHAService.removeHAEventListener(haEventListener);
        haEventListener = null;
    }

    /**
     * Method for injecting a DSCP Database services
     * 
     * @param dscpDatabaseService
     */
    protected void setDscpDatabaseService(DSCPDatabaseService dscpDatabaseService) {
        this.dscpDatabaseService = dscpDatabaseService;
    }

    /**
     * Method for injecting a VegaNetwork services
     * 
     * @param networkService
     */
    protected void setNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    protected void setCoordinationService(CoordinationService coSvc) {
        coordinationService = coSvc;
    }

    protected void setFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    public void setBEService(BEService beService) {
        this.beService = beService;
    }

    protected void bindSessionQueryService(SessionQueryService service) {
        this.sessionQueryService = service;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }
    
    /**
     * The reference is cleared only when the unbound instance is the current one, so a replacement
     * that was bound earlier is kept.
     */
    protected void unbindSessionQueryService(SessionQueryService service) {
        if (this.sessionQueryService == service) {
            this.sessionQueryService = null;
        }
    }

    /**
     * With useCache, the lookup is a get on dscpLocalCache by mediaType.getValue() and returns
     * null for a missing key. Without it, the method reads every database row and returns the
     * first whose media type equals mediaType, or null. Example: if the database holds only AUDIO
     * and VIDEO rows, a CONTROL lookup without the cache scans both rows and returns null.
     */
    @Override
    public DscpDTO findDSCPByMediaType(SessionMediaType mediaType, boolean useCache) throws Exception {

        DscpDTO dscpToReturn = null;
        if (useCache) {
            return dscpLocalCache.get(mediaType.getValue());
        } else {
            Collection<DscpDTO> dscps = getAllDSCP();
            for (DscpDTO dscp : dscps) {
                if (dscp.getMediaType().equals(mediaType)) {
                    dscpToReturn = dscp;
                    break;
                }
            }
        }

        return dscpToReturn;
    }

    /**
     * Reads straight from the database and bypasses both caches.
     */
    public List<DscpDTO> getAllDSCP() throws Exception {
        return dscpDatabaseService.getAllDSCP();
    }

    /**
     * A failure reading the database is thrown, so addDefaultDSCPConfiguration does not replace
     * the stored values with the defaults.
     */
    Map<SessionMediaType, DscpDTO> getGlobalDSCP() throws Exception {
        Map<SessionMediaType, DscpDTO> dscpMap = new HashMap<>();

        List<DscpDTO> dscps = dscpDatabaseService.getAllDSCP();
        for (DscpDTO dscp : dscps) {
            // If two rows share a media type, the later row in the list replaces the earlier one.
            dscpMap.put(dscp.getMediaType(), dscp);
        }
        return dscpMap;
    }

    /**
     * Each of BEST_EFFORT, APPLICATION_SHARING, AUDIO, VIDEO and CONTROL goes through
     * addDSCPConfiguration, and its null return on failure is ignored here. A stored row is
     * reused; a missing one is built from DefaultDSCP and DefaultVlanPcp values, except that
     * BEST_EFFORT's DSCP is the literal 64. Only stored BEST_EFFORT and CONTROL rows are pushed to
     * the services first. Example: with only AUDIO and CONTROL stored, CONTROL is pushed and
     * re-added, AUDIO is re-added unchanged, and the other three are written from defaults.
     */
    public void addDefaultDSCPConfiguration() throws Exception {

        Map<SessionMediaType, DscpDTO> dscps = getGlobalDSCP();

        DscpDTO beDSCP = dscps.get(SessionMediaType.BEST_EFFORT);
        if (null == beDSCP) {
            beDSCP = new DscpDTO(SessionMediaType.BEST_EFFORT, 64, DefaultVlanPcp.BEST_EFFORT);
        } else {
            setDSCPValues(beDSCP);
        }
        addDSCPConfiguration(beDSCP);

        DscpDTO appSharingDSCP = dscps.get(SessionMediaType.APPLICATION_SHARING);
        if (null == appSharingDSCP) {
            appSharingDSCP = new DscpDTO(SessionMediaType.APPLICATION_SHARING, DefaultDSCP.APPLICATION_SHARING,
                    DefaultVlanPcp.APPLICATION_SHARING);
        }
        addDSCPConfiguration(appSharingDSCP);

        DscpDTO audioDSCP = dscps.get(SessionMediaType.AUDIO);
        if (null == audioDSCP) {
            audioDSCP = new DscpDTO(SessionMediaType.AUDIO, DefaultDSCP.AUDIO, DefaultVlanPcp.AUDIO);
        }
        addDSCPConfiguration(audioDSCP);

        DscpDTO videoDSCP = dscps.get(SessionMediaType.VIDEO);
        if (null == videoDSCP) {
            videoDSCP = new DscpDTO(SessionMediaType.VIDEO, DefaultDSCP.VIDEO, DefaultVlanPcp.VIDEO);
        }
        addDSCPConfiguration(videoDSCP);

        DscpDTO controlDSCP = dscps.get(SessionMediaType.CONTROL);
        if (null == controlDSCP) {
            controlDSCP = new DscpDTO(SessionMediaType.CONTROL, DefaultDSCP.CONTROL, DefaultVlanPcp.CONTROL);
        } else {
            setDSCPValues(controlDSCP);
        }
        addDSCPConfiguration(controlDSCP);
    }

    /**
     * The network service is called before the BE service, so an exception from the first means
     * the second is never told. Callers pass only BEST_EFFORT and CONTROL settings.
     */
    private void setDSCPValues(DscpDTO dscp) {
        networkService.setDSCPValues(dscp);
        beService.configureDscpValues(dscp);
    }

    /**
     * Returns the same object on success and null on any failure; no exception escapes. On a
     * connection exception from the database write, the map key for the media type is removed,
     * together with any value it held before. On other exceptions the map keeps the new value.
     */
    public DscpDTO addDSCPConfiguration(DscpDTO dscpDTO) {
        // Add it to the cache and then to the DB; roll the cache back on a DB connection failure.
        try {

            // The map write goes first, so its entry event updates the local caches of members
            // whose listener is registered, even if the database write then fails with an error
            // that is not a connection error.
            dscpCacheMap.put(dscpDTO.getMediaType().getValue(), dscpDTO);
            dscpDatabaseService.addDSCP(dscpDTO);
            return dscpDTO;

        } catch (Exception e) {
            LOGGER.error("Error Adding [{}] , returning null", dscpDTO.getMediaType().getValue());
            if (e instanceof ConnectionException) {
                try {
                    dscpCacheMap.remove(dscpDTO.getMediaType().getValue());
                } catch (Exception ex) {
                    LOGGER.debug("QosMgr:AddDscpConfig: Failed to roll back cache for [{}]", dscpDTO.getMediaType()
                            .getValue());
                }
            } else {
                LOGGER.debug("Error Adding [{}] to Cache, removing from DB", dscpDTO.getMediaType().getValue());
                if (e instanceof ServiceNotAvailableException) {
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }
            return null;
        }
    }

    /**
     * The previous value is taken from the local cache, so it is whatever the listener last
     * stored. Example: cached DSCP 10 is updated to 20, and the database throws a connection
     * exception; the map is put back to 10 and the method returns null. If nothing was cached, the
     * map keeps 20. Other exceptions also leave 20 in the map.
     */
    public DscpDTO updateDSCPConfiguration(DscpDTO dscpDTO) throws Exception {
        /*
         * Save old value to restore in case of failure.
         */
        DscpDTO oldDscp = null;
        try {
            // Read before the map put, so it holds the value from before the update.
            oldDscp = dscpLocalCache.get(dscpDTO.getMediaType().getValue());
            // Update in cache and then in DB
            dscpCacheMap.put(dscpDTO.getMediaType().getValue(), dscpDTO);
            dscpDatabaseService.updateDSCP(dscpDTO);

            return dscpDTO;
        } catch (Exception e) {

            LOGGER.error("Error Updating DSCP [{}] [{}] [{}] returning null", new Object[] {
                    dscpDTO.getMediaType().getValue(), dscpDTO.getDscpValue(), dscpDTO.getVlanPcp() });
            if (e instanceof ConnectionException) {
                try {
                    if (null != oldDscp) {
                        dscpCacheMap.put(dscpDTO.getMediaType().getValue(), oldDscp);
                    }
                } catch (Exception ex) {
                    LOGGER.debug("QosMgr:UpdateDscpConfig: Failed to roll back cache for [{}]", dscpDTO.getMediaType()
                            .getValue());
                }
            } else {
                LOGGER.debug("Error Updating [{}] to Cache, reverting to old value", dscpDTO.getMediaType()
                        .getValue());
                if (e instanceof ServiceNotAvailableException) {
                    LOGGER.debug("SNAE[{}]", e.getLocalizedMessage());
                }
            }

            return null;
        }
    }

    /**
     * Returns null for a null policy, an empty list for any algorithm other than VEGA_DSCP, and
     * whatever dscpEdgeRewritting returns for VEGA_DSCP. Callers must therefore handle both null
     * and empty results.
     */
    @Override
    public List<FlowDTO> applyQoS(QoSPolicy policy, String fromURI, String mediaType, double bandwidth, boolean failover)
            throws Exception {

        List<FlowDTO> flows = new ArrayList<FlowDTO>();

        if (policy == null) {
            return null;
        }

        LOGGER.info("Vlan DSCP {}", policy.getQosAlgorithm());

        switch (policy.getQosAlgorithm()) {
        case VEGA_DSCP:
            LOGGER.info("Invoking dscpEdgeRewritting...");
            flows = dscpEdgeRewritting(policy, fromURI, mediaType, bandwidth, failover);
            break;
        default:
            break;
        }
        return flows;
    }

    @Override
    public void disableQoS(QoSPolicy policy, SessionMediaType type) {

        // Only VEGA_DSCP policies lead to an erase; every other algorithm returns without any
        // call.
        switch (policy.getQosAlgorithm()) {
        case VEGA_DSCP:
            eraseDSCPRewritting(policy);
            break;
        default:
            break;
        }
    }

    /**
     * Passes the two-flow list, forward flow then reverse flow, built from the policy to the
     * network service.
     */
    protected void eraseDSCPRewritting(QoSPolicy policy) {

        List<FlowDTO> listFlows = createDeleteFlowDTOFromQOSPolicy(policy);
        networkService.eraseDSCPRewritting(listFlows);
    }

    /**
     * The flag decides between the two network calls. Both receive the same flow pair, URI, media
     * type and bandwidth, plus the policy's source and destination media types, and the network
     * service's list is returned unchanged.
     */
    protected List<FlowDTO> dscpEdgeRewritting(QoSPolicy policy, String fromURI, String mediaType, double bandwidth,
            boolean failover) throws Exception {
        LOGGER.info("Invoked dscpEdgeRewritting");
        List<FlowDTO> flows = createAddFlowDTOFromQOSPolicy(policy);
        List<FlowDTO> resultFlows = null;

        if (failover) {
            resultFlows = networkService.failoverDscpRewritting(flows, fromURI, mediaType, bandwidth,
                    policy.getSourceMediaType(), policy.getDestinationMediaType());
        }

        else {
            resultFlows = networkService.dscpRewritting(flows, fromURI, mediaType, bandwidth,
                    policy.getSourceMediaType(), policy.getDestinationMediaType());
        }

        return resultFlows;
    }

    private List<FlowDTO> createDeleteFlowDTOFromQOSPolicy(QoSPolicy policy) {

        FlowDTO dtoFrom = new FlowDTO();
        dtoFrom.setSourceIp(policy.getSourceIp());
        dtoFrom.setDestinationIp(policy.getDestinationIp());
        dtoFrom.setSourcePort(policy.getSourcePort());
        dtoFrom.setDestinationPort(policy.getDestinationPort());
        dtoFrom.setDesiredDscp(policy.getDscpFrom());
        dtoFrom.setDesiredVlanPcp(policy.getVlanPcpFrom());
        // The configured values start at best effort, and the switch fields start as UNKNOWN or 0
        // with result UNKNOWN_DEVICE. The network service receives the flows in this state.
        dtoFrom.setConfiguredDscp(DefaultDSCP.BEST_EFFORT);
        dtoFrom.setConfiguredVlanPcp(DefaultVlanPcp.BEST_EFFORT);
        dtoFrom.setProtocol(policy.getProtocol());
        dtoFrom.setReverse(false);
        dtoFrom.setTimestamp(System.currentTimeMillis());
        dtoFrom.setSourceDpid("UNKNOWN");
        dtoFrom.setDestinationDpid("UNKNOWN");
        dtoFrom.setDestinationPhysicalPort(0L);
        dtoFrom.setSourcePhysicalPort(0L);
        dtoFrom.setRTCP(false);
        // Both flows carry the policy identifier as the session id, which ties the pair to one
        // policy.
        dtoFrom.setSessionId(policy.getIdentifier());
        dtoFrom.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
        dtoFrom.setFlowId("");

        FlowDTO dtoTo = new FlowDTO();
        dtoTo.setSourceIp(policy.getDestinationIp());
        dtoTo.setDestinationIp(policy.getSourceIp());
        dtoTo.setSourcePort(policy.getDestinationPort());
        dtoTo.setDestinationPort(policy.getSourcePort());
        dtoTo.setDesiredDscp(policy.getDscpTo());
        dtoTo.setDesiredVlanPcp(policy.getVlanPcpTo());
        dtoTo.setConfiguredDscp(DefaultDSCP.BEST_EFFORT);
        dtoTo.setConfiguredVlanPcp(DefaultVlanPcp.BEST_EFFORT);
        dtoTo.setProtocol(policy.getProtocol());
        dtoTo.setReverse(true);
        dtoTo.setTimestamp(System.currentTimeMillis());
        dtoTo.setSourceDpid("UNKNOWN");
        dtoTo.setDestinationDpid("UNKNOWN");
        dtoTo.setDestinationPhysicalPort(0L);
        dtoTo.setSourcePhysicalPort(0L);
        dtoTo.setRTCP(false);
        dtoTo.setSessionId(policy.getIdentifier());
        dtoTo.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
        dtoTo.setFlowId("");

        List<FlowDTO> listFlows = new ArrayList<FlowDTO>();
        listFlows.add(dtoFrom);
        listFlows.add(dtoTo);

        return listFlows;
    }

    /**
     * Same forward and reverse pair as the delete variant. The difference is that each flow also
     * records whether its own side may be prioritized, taken from the policy's source or
     * destination flag.
     */
    List<FlowDTO> createAddFlowDTOFromQOSPolicy(QoSPolicy policy) {

        FlowDTO dtoFrom = new FlowDTO();
        dtoFrom.setSourceIp(policy.getSourceIp());
        dtoFrom.setDestinationIp(policy.getDestinationIp());
        dtoFrom.setSourcePort(policy.getSourcePort());
        dtoFrom.setDestinationPort(policy.getDestinationPort());
        dtoFrom.setDesiredDscp(policy.getDscpFrom());
        dtoFrom.setDesiredVlanPcp(policy.getVlanPcpFrom());
        dtoFrom.setConfiguredDscp(DefaultDSCP.BEST_EFFORT);
        dtoFrom.setConfiguredVlanPcp(DefaultVlanPcp.BEST_EFFORT);
        dtoFrom.setProtocol(policy.getProtocol());
        dtoFrom.setReverse(false);
        dtoFrom.setRTCP(false);
        dtoFrom.setTimestamp(System.currentTimeMillis());
        dtoFrom.setSourceDpid("UNKNOWN");
        dtoFrom.setDestinationDpid("UNKNOWN");
        dtoFrom.setDestinationPhysicalPort(0L);
        dtoFrom.setSourcePhysicalPort(0L);
        dtoFrom.setSessionId(policy.getIdentifier());
        dtoFrom.setFlowId("");
        dtoFrom.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
        // The forward flow takes the source-side flag, and the reverse flow below takes the
        // destination-side flag.
        dtoFrom.setBandwidthAvailable(policy.isCanPrioratizeSource());

        FlowDTO dtoTo = new FlowDTO();
        dtoTo.setSourceIp(policy.getDestinationIp());
        dtoTo.setDestinationIp(policy.getSourceIp());
        dtoTo.setSourcePort(policy.getDestinationPort());
        dtoTo.setDestinationPort(policy.getSourcePort());
        dtoTo.setDesiredDscp(policy.getDscpTo());
        dtoTo.setDesiredVlanPcp(policy.getVlanPcpTo());
        dtoTo.setConfiguredDscp(DefaultDSCP.BEST_EFFORT);
        dtoTo.setConfiguredVlanPcp(DefaultVlanPcp.BEST_EFFORT);
        dtoTo.setProtocol(policy.getProtocol());
        dtoTo.setReverse(true);
        dtoTo.setRTCP(false);
        dtoTo.setTimestamp(System.currentTimeMillis());
        dtoTo.setSourceDpid("UNKNOWN");
        dtoTo.setDestinationDpid("UNKNOWN");
        dtoTo.setDestinationPhysicalPort(0L);
        dtoTo.setSourcePhysicalPort(0L);
        dtoTo.setSessionId(policy.getIdentifier());
        dtoTo.setFlowId("");
        dtoTo.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
        dtoTo.setBandwidthAvailable(policy.isCanPrioratizeDestination());

        List<FlowDTO> listFlows = new ArrayList<FlowDTO>();
        listFlows.add(dtoFrom);
        listFlows.add(dtoTo);
        LOGGER.info("From policy created FlowDTOs {}", listFlows);
        return listFlows;
    }

    /*****************************************************************************************
     * HELPER FUNCTIONS
     ****************************************************************************************/
    private void initializeCacheFromDB() throws Exception {
        // Each stored row is added or overwritten under its media type value, and cache keys that
        // are absent from the database are left in place. A database read failure throws before
        // any change. A push failure throws partway, leaving earlier rows cached.
        List<DscpDTO> dscps = dscpDatabaseService.getAllDSCP();

        for (DscpDTO dscp : dscps) {
            dscpLocalCache.put(dscp.getMediaType().getValue(), dscp);
            // Only these two media types are pushed to the network and BE services; the other
            // types are only cached.
            if (dscp.getMediaType() == SessionMediaType.BEST_EFFORT || dscp.getMediaType() == SessionMediaType.CONTROL) {
                setDSCPValues(dscp);
            }
        }
    }

    /**
     * Reloads the local cache from the database on the pool. On failure the cache keeps its
     * earlier entries, including any rows stored before the failure.
     */
    class HARoleChangeHandler implements Runnable {

        @Override
        public void run() {
            try {
                initializeCacheFromDB();
            } catch (Exception e) {
                LOGGER.debug("Failed to get DSCPS on HA role change, Continuing with old value");
            }

        }
    };

    class QOSHAEventListener implements HAEventListener {

        @Override
        public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> instanceId) {

            LOGGER.debug("Role changed to [{}]", role);
            // Every role change queues a reload, whatever the role and whether or not it concerns
            // this member. This keeps database and service calls off the HA callback thread.
            dscpEvtSvc.execute(new HARoleChangeHandler());

        }

        @Override
        public void statusChange(SystemStatus status, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
        }

        @Override
        public String getListenerName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Mirrors distributed map events into the local cache, using the value's media type value as
     * the cache key rather than the event key. Removals are not mirrored.
     */
    class DscpCacheListener implements EntryListener<String, DscpDTO> {

        @Override
        public void added(EntryEvent<String, DscpDTO> entry) {
            final DscpDTO dscpDTO = entry.getValue();
            LOGGER.debug("Adding Entry[{}] to Local cache ", dscpDTO.getMediaType().getValue());
            // The value is cached before the application state is checked. For additions the check
            // only logs, and nothing is pushed to the services.
            dscpLocalCache.put(dscpDTO.getMediaType().getValue(), dscpDTO);
            if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding QOS Added event - MediaType [{}] DSCP [{}] VLAN PCP [{}]"
                        , entry.getKey(), entry.getValue().getDscpValue(), entry.getValue().getVlanPcp());
            }
        }

        @Override
        public void removed(EntryEvent<String, DscpDTO> entry) {
        }

        @Override
        public void updated(EntryEvent<String, DscpDTO> entry) {
            final DscpDTO dscpDTO = entry.getValue();
            // An update event without a value is ignored.
            if (null == dscpDTO) {
                return;
            }
            // The cache is updated even while the application is not ACTIVE, so later cached
            // lookups see the new value although the services were not told about it.
            dscpLocalCache.put(dscpDTO.getMediaType().getValue(), dscpDTO);
            if(appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
                 LOGGER.debug("Aruba Optimizer App Yet be Started - Discarding QOS Updated event - MediaType [{}] DSCP [{}] VLAN PCP [{}]"
                        , entry.getKey(), entry.getValue().getDscpValue(), entry.getValue().getVlanPcp());
                return;
            }
            // Pushing runs on the pool, so the listener callback returns without waiting on the
            // network and BE services.
            dscpEvtSvc.execute(new Runnable() {
                @Override
                public void run() {
                    if (dscpDTO.getMediaType() == SessionMediaType.BEST_EFFORT
                            || dscpDTO.getMediaType() == SessionMediaType.CONTROL) {
                        setDSCPValues(dscpDTO);
                    }
                }
            });

        }
    }

    public SessionQueryService getSessionQueryService() {
        return sessionQueryService;
    }
    
    public void setSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void setLyncHAService(LyncHAService lyncHAService) {
    	this.lyncHAService = lyncHAService;
    }
    
    protected void bindDscpDatabaseService(DSCPDatabaseService dscpDatabaseService) {
        this.dscpDatabaseService = dscpDatabaseService;
    }

    /**
     * Same rule as the other unbind methods: the reference is cleared only if it still points at
     * the instance being unbound.
     */
    protected void unbindDscpDatabaseService(DSCPDatabaseService service) {
        if (dscpDatabaseService == service) {
            dscpDatabaseService = null;
        }
    }

    protected void bindNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    protected void unbindNetworkService(VegaNetworkService service) {
        if (networkService == service) {
            networkService = null;
        }
    }

    protected void bindBeService(BEService beService) {
        this.beService = beService;
    }

    protected void unbindBeService(BEService service) {
        if (beService == service) {
            beService = null;
        }
    }

    protected void bindLocQosSvc(LocationBWQosService locQosSvc) {
        this.locQosSvc = locQosSvc;
    }

    protected void unbindLocQosSvc(LocationBWQosService service) {
        if (locQosSvc == service) {
            locQosSvc = null;
        }
    }

    protected void bindFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    protected void unbindFlowQueryService(FlowQueryService service) {
        if (flowQueryService == service) {
            flowQueryService = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (appService == service) {
            appService = null;
        }
    }

    protected void bindLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void unbindLyncHAService(LyncHAService service) {
        if (lyncHAService == service) {
            lyncHAService = null;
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

    /**
     * Casts the deserialized object to DscpDTO, so a stream that holds another type fails with
     * ClassCastException. It is static and shared by every instance.
     */
    private static final StandardSerializer.ReadStrategy<DscpDTO> dscpSerializingStratergy
            = new StandardSerializer.ReadStrategy<DscpDTO>() {
        @Override
        public DscpDTO read(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
            return (DscpDTO) inputStream.readObject();
        }
    };

    /**
     * An instance field initialised at construction, so it already exists when activate registers
     * it with the coordination service.
     */
    final Serializer<DscpDTO> dscpSerializer = StandardSerializer.getInstance(dscpSerializingStratergy);

}
