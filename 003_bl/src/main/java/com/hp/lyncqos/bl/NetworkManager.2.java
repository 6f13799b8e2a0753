package com.hp.lyncqos.bl;
import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.FlowChangeListener;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryListener;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate component: SCR activates it once every mandatory reference below is bound, and
 * deactivates it when any one of them goes away.
 */
@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {
    private static final String APP_ID = NetworkManager.class.getCanonicalName();
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);
    /**
     * Dynamic references can be rebound while the component runs, so each field is volatile and is
     * read at call time. Deactivate still null-checks several of them.
     */
    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService controllerService;
    @Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;
    @Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile SessionQueryService sessionQueryService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile CoordinationService coordinationService = null;
    @Reference(policy=ReferencePolicy.DYNAMIC,cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile FlowQueryService flowQueryService;
    @Reference(policy=ReferencePolicy.DYNAMIC,cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile SettingsService settingsService;
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncServerRegistrationService serverRegistrationService;
    @Reference(policy = ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService haSvc;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
    volatile DeviceOwnerService devOwnerService;
    @Reference(name = "HealthService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;
    private ArrayList<FlowChangeListener > flowChangeListeners = new ArrayList<FlowChangeListener >();
    /**
     * logicMap is not created here, and populateLogicMap needs it to be non-null before it runs.
     */
    private Map<String, List<String>> logicMap;
    /**
     * Local caches keep DataPathId and Match objects. The distributed caches below keep a pair of
     * strings per key. DscpDTO values need a serializer registered with the coordination service,
     * which deactivate unregisters.
     */
    private Map<String, Pair<DataPathId, Match>> policyMatchFields = null;
    private Map<String, Pair<DataPathId, Match>> preemptMatchMap = null;
    private Map<String, DscpDTO> flowDscpCache = null;
    private Map<String, Pair<DataPathId, Match>> defaultControlFlows = null;
    private Map<String, Pair<DataPathId, Match>> edgeVlanForwardingCache = null;
    private Map<String, Pair<DataPathId, Match>> hardphoneVlanForwardingCache = null;
    private DistributedMap<String, String> activeSessionsDistMap = null;
    DistributedMap<String, DscpDTO> flowDscpDistCache = null;
    private DistributedMap<String, Pair<String, String>> policyMatchFieldsDistCache = null;
    private DistributedMap<String, Pair<String, String>> preemptMatchMapDistCache = null;
    private DistributedMap<String, Pair<String, String>> defaultControlFlowsDistCache = null;
    private DistributedMap<String, Pair<String, String>> edgeVlanForwardingDistCache = null;
    private DistributedMap<String, Pair<String, String>> hardphoneVlanFwdDistCache = null;
    /**
     * Each entry listener belongs to one distributed map, and deactivate unregisters it from that
     * same map. Keep each listener paired with the map it was registered on.
     */
    private EntryListener<String, String> activeSessionListener = new ActiveSessionListener();
    private EntryListener<String, DscpDTO> flowDscpListener = new FlowDscpListener();
    private EntryListener<String, Pair<String, String>> policyMatchFieldsListener = new PolicyMatchFieldsLisenter();
    private EntryListener<String, Pair<String, String>> preemptMatchListener = new PreemptMatchListener();
    private EntryListener<String, Pair<String, String>> defaultControlFlowsListener = new DefaultControlFlowsListener();
    private EntryListener<String, Pair<String, String>> edgeVlanForwardingListener = new EdgeVlanForwardingListener();
    private EntryListener<String, Pair<String, String>> hardphoneVlanFwdListener = new HardPhoneVlanFwdListener();
    private ExecutorService deviceOwnerListenerService = null;
    HAEventListener roleChangeListener = null;
    
    /**
     * This runs in two phases. First, active sessions are rebuilt from sessions stored with status
     * ACTIVE. Then, for each active session, matches are rebuilt for its forward flows on switches
     * this node is master of. A failure in phase one does not stop phase two, which works from
     * whatever getActiveSessions returns.
     */
    private void populateLocalCache() {
        try {
            String status =SessionStatus.ACTIVE.getCode();
            List<Session> sessions = sessionQueryService.getSessionsByCallStatus(status);
            for (Session session : sessions) {
                addToActiveSessions(session.getSessionId());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to populate local cache from db {}", e.getMessage());
        }
        
        try {
            List<String> activeSessions = getActiveSessions();
            for (String activeSessionId : activeSessions) {
                if (activeSessionId == null) {
                    continue;
                }
                List<Flow> flows = getAllFlows(activeSessionId);
                if (flows == null || flows.size() == 0) {
                    continue;
                }
                for (Flow f : flows) {
                    // A bad flow, such as an unparsable dpid or a switch without path info, is
                    // logged and the loop goes on to the next flow.
                    try {
                        if (f.isReverse()) {
                            // we are not interested in reverse flows mods
                            continue;
                        }
                        DataPathId dpid = DataPathId.valueOf(f.getSourceDpid());
                        // Only the master of the source switch records the match. This way each
                        // flow is kept for later deletion on one node.
                        if (dpid != null && haSvc.isMaster(dpid)) {
                            DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
                            Match match = createImmutableMatch(f, dpInfo.negotiated());
                            addMatchForLaterFlowDeletion(dpid, f, match);
                        }
                    } catch(Exception e) {
                        LOGGER.error("Failed to process flow {}", e.getMessage());
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.error("Failed to populate policy match map {}", ex.getMessage());
        }        
        LOGGER.info("Policy Match Fields map populates from database {}",policyMatchFields.keySet());
    }
    
    /**
     * Builds an IPv4 match on protocol and L4 ports, plus addresses when given. Protocol
     * "TCP-PASS" in any case selects TCP, and every other value selects UDP. Example: protocol
     * "udp", ports 50000 to 3478, source "*", destination 10.0.0.5. This gives ETH_TYPE,
     * IP_PROTO=UDP, UDP_SRC 50000, UDP_DST 3478 and IPV4_DST, with no IPV4_SRC.
     */
    private Match createImmutableMatch(Flow flow, ProtocolVersion ofProtocolVersion) {
        IpProtocol protocol = flow.getProtocol().equalsIgnoreCase("TCP-PASS") ? IpProtocol.TCP : IpProtocol.UDP;
        OxmBasicFieldType srcPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;
        OxmBasicFieldType dstPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_DST : OxmBasicFieldType.UDP_DST;
        // Fields go in prerequisite order. OpenFlow requires ETH_TYPE IPv4 before IP_PROTO, and
        // IP_PROTO before the TCP or UDP port fields.
        MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_PROTO, protocol))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, srcPortType, PortNumber.valueOf(flow.getSourcePort().intValue())))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, dstPortType, PortNumber.valueOf(flow.getDestinationPort().intValue())));
        // "*" means any address, so the field is left out and the match wildcards it. The
        // comparison is exact, so any other text goes to IpAddress.valueOf.
        if (!flow.getSourceIp().equals("*")) {
            match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(flow.getSourceIp())));
        }
        if (!flow.getDestinationIp().equals("*")) {
            match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_DST, IpAddress.valueOf(flow.getDestinationIp())));
        }
        Match immutableMatch = match.toImmutable();
        return immutableMatch;
    }
    
    /**
     * Only the leader clears the cluster-wide maps, and other nodes leave them untouched. An
     * exception stops the clears that come after it. Only ServiceNotAvailableException is logged.
     */
    private void clearDistributedCache() {
        if (haSvc.getRole() == SystemRole.LEADER) {
            try {
                activeSessionsDistMap.clear();
                flowDscpDistCache.clear();
                policyMatchFieldsDistCache.clear();
                preemptMatchMapDistCache.clear();
                defaultControlFlowsDistCache.clear();
                edgeVlanForwardingDistCache.clear();
                hardphoneVlanFwdDistCache.clear();
            } catch (Exception ex) {
                if (ex instanceof ServiceNotAvailableException) {
                    LOGGER.warn("clearDistributedCache::ServiceNotAvailableException[{}]",ex.getMessage());
                }
            }
        }
    }        
    
    /**
     * Each key maps to the classes ranked below it. The levels rank low, then medium, then high.
     * Within a level the order is applicationsharing, video, audio. So "medium_video" lists the
     * three low classes plus medium_applicationsharing, and "low_applicationsharing" maps to an
     * empty list. A new class must be added to the list of every key ranked above it.
     */
    private void populateLogicMap() {
        List<String> lapList = new ArrayList<String>();
        List<String> lvList = new ArrayList<String>();
        lvList.add("low_applicationsharing");
        
        List<String> laList = new ArrayList<String>();
        laList.add("low_applicationsharing");
        laList.add("low_video");

        List<String> mapList = new ArrayList<String>();
        mapList.add("low_applicationsharing");
        mapList.add("low_video");
        mapList.add("low_audio");

        List<String> mvList = new ArrayList<String>();
        mvList.add("low_applicationsharing");
        mvList.add("low_video");
        mvList.add("low_audio");
        mvList.add("medium_applicationsharing");
        
        List<String> maList = new ArrayList<String>();
        maList.add("low_applicationsharing");
        maList.add("low_video");
        maList.add("low_audio");
        maList.add("medium_applicationsharing");
        maList.add("medium_video");


        List<String> hapList = new ArrayList<String>();
        hapList.add("low_applicationsharing");
        hapList.add("low_video");
        hapList.add("low_audio");
        hapList.add("medium_applicationsharing");
        hapList.add("medium_video");
        hapList.add("medium_audio");

        List<String> hvList = new ArrayList<String>();
        hvList.add("low_applicationsharing");
        hvList.add("low_video");
        hvList.add("low_audio");
        hvList.add("medium_applicationsharing");
        hvList.add("medium_video");
        hvList.add("medium_audio");
        hvList.add("high_applicationsharing");

        List<String> haList = new ArrayList<String>();
        haList.add("low_applicationsharing");
        haList.add("low_video");
        haList.add("low_audio");
        haList.add("medium_applicationsharing");
        haList.add("medium_video");
        haList.add("medium_audio");
        haList.add("high_applicationsharing");
        haList.add("high_video");

        logicMap.put("low_applicationsharing", lapList);
        logicMap.put("low_video", lvList);
        logicMap.put("low_audio", laList);
        logicMap.put("medium_applicationsharing", mapList);
        logicMap.put("medium_video", mvList);
        logicMap.put("medium_audio", maList);
        logicMap.put("high_applicationsharing", hapList);
        logicMap.put("high_video", hvList);
        logicMap.put("high_audio", haList);        
        
    }
    
    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivate NetworkManager");
        if (haSvc != null) {
            // Listeners are detached before the local caches are set to null below. A callback
            // arriving after that point would find null fields.
            haSvc.removeHAEventListener(roleChangeListener);
            roleChangeListener = null;
        }
        
        try {
            if (deviceOwnerListenerService != null) {
                deviceOwnerListenerService.shutdown();
            }
        } catch(Exception e) {
            LOGGER.error("Failed to shutdown device owner listener {}", e.getMessage());
        }
        
        if  (settingsService != null) {
            settingsService.removeListener(this);
        }
        if (serverRegistrationService != null) {
            serverRegistrationService.removeListener(this);
        }
        
        if (appService != null) {
            Application.State state = appService.state("com.hp.lyncqos");
            LOGGER.info("APP status: {}", state);
            // While the app is still ACTIVE, health is set to critical before the monitor is
            // removed.
            if (state == Application.State.ACTIVE)
            {
                healthService.updateHealth(APP_ID, Health.critical("Network manager service is in unhealthy state."));
            }
            appService.removeAppEventListener(this);
        }
        if (healthService != null) {
            healthService.removeHealthMonitor(APP_ID);
        }
        if (devOwnerService != null) {
            devOwnerService.removeListener(this);
        }
        if (policyMatchFields != null) {
            policyMatchFields.clear(); 
            policyMatchFields=null;
        }
        if (logicMap != null) {
            logicMap.clear();
            logicMap = null;
        }
        if (preemptMatchMap != null) {
            preemptMatchMap.clear();
            preemptMatchMap = null;
        }
        if (defaultControlFlows != null) {
            defaultControlFlows.clear();
            defaultControlFlows = null;
        }
        if (edgeVlanForwardingCache != null) {
            edgeVlanForwardingCache.clear();
            edgeVlanForwardingCache = null;
        }
        if (hardphoneVlanForwardingCache != null) {
            hardphoneVlanForwardingCache.clear();
            hardphoneVlanForwardingCache = null;
        }        
        if (flowDscpCache != null) {
            flowDscpCache.clear();
            flowDscpCache = null;
        }
        // The field is set to null rather than cleared.
        flowChangeListeners = null;
        // The distributed maps are not cleared here. Only this node's serializer and entry
        // listeners are removed, so the cluster data stays in place.
        if (coordinationService != null) {
            coordinationService.unregisterSerializer(DscpDTO.class);
            flowDscpDistCache.unregister(flowDscpListener);
            activeSessionsDistMap.unregister(activeSessionListener);
            policyMatchFieldsDistCache.unregister(policyMatchFieldsListener);
            preemptMatchMapDistCache.unregister(preemptMatchListener);
            defaultControlFlowsDistCache.unregister(defaultControlFlowsListener);
            edgeVlanForwardingDistCache.unregister(edgeVlanForwardingListener);
            hardphoneVlanFwdDistCache.unregister(hardphoneVlanFwdListener);
        }
    }

    
    /**
     * One node stores each new flow. That node is the master of the source switch, or the leader
     * when the source dpid cannot be resolved. When resolution fails, fromDpid stays null, so the
     * master branch below is skipped and the flow is not added twice. Both status updates are
     * called, but each checks isReverse, so only one of them changes the session.
     */
    public void createNewFlow(FlowDTO dto) {
        try {
            Session sessionAssociated = getSessionById(dto);
            // An unknown session, or a failed session lookup, drops the flow without storing it.
            if (sessionAssociated == null) {
                return;
            }
            DataPathId fromDpid = null;
            try{
                fromDpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                // datapath not found, so only the leader stores the flow
                if (haSvc.getRole() == SystemRole.LEADER) {
                    Flow flow = addFlow(dto);
                    notifyFlowAdd(flow);
                    updateCallerDscpStatus(sessionAssociated, dto);
                    updateCalleeDscpStatus(sessionAssociated, dto);
                }
            }
            if (fromDpid != null) {
                LOGGER.info("NM: haSvc.isMaster(fromDpid) {} ", haSvc.isMaster(fromDpid) );
            }
            if(fromDpid != null && haSvc.isMaster(fromDpid)){
                LOGGER.info("Adding Flow to DB for DTO Object :"+ dto.toString());
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
                updateCallerDscpStatus(sessionAssociated, dto);
                updateCalleeDscpStatus(sessionAssociated, dto);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: CreateNewFlow()" + e.getMessage());           
        }
    }
    
    @Override
    public void createRoamingFlow(FlowDTO dto) {
        try {
            Session session = getSessionById(dto);
            if (session == null) {
                return;
            }
            DataPathId dpid = null;
            try{
                dpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                // datapath not found, nothing to store
                LOGGER.error("Could not find datapath {}", dto.getSourceDpid());
                return;
            }
            if(dpid != null){
                LOGGER.info("Adding Flow to DB for DTO Object : {}", dto.toString());
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
                updateCallerDscpStatus(session, dto);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: CreateRoamingFlow() - {}", e.getMessage());           
        }
    }
    
    /**
     * A configured DSCP of 0x40 (64) is stored as -1, and every other value is stored as given.
     * The Flow is returned even when the database write fails. Callers still notify listeners and
     * update status for a flow that may not be stored.
     */
    private Flow addFlow(FlowDTO dto) {
        Flow flow = Flow.valueOf(dto);
        try {
            if (dto.getConfiguredDscp() == 0x40) {
               flow.setConfiguredDscp(-1);
            }
            flowQueryService.createAddFlowQuery(flow);
        } catch (RuntimeException re) {
            EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
                    dto.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }
        catch(Exception e){
            EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
                    dto.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }
        return flow;
    }
    
    /**
     * This has replace semantics. An existing flow with the same dpids and physical ports is
     * deleted, then the DTO is added, even if the delete failed. Only the first matching flow is
     * removed.
     */
    private void findOrCreateFlow(FlowDTO dto) {
        try {
            Session sessionAssociated = getSessionById(dto);
            if (sessionAssociated == null) {
                return;
            }
            DataPathId fromDpid = null;
            try{
            fromDpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                LOGGER.error("findOrCreateFlow {}", e.getMessage());
            }
            if(fromDpid != null){
                // check if it exists
                Flow f = findFlow(dto);
                if(f != null){
                    // found delete it
                    deleteFlow(f);
                }
                // now create it
                LOGGER.info("FlowMod not present in database, creating it");
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: findOrCreateFlow()" + e.getMessage());           
        }
    }

    /**
     * Failures are logged and not rethrown, so callers cannot tell whether the row was removed.
     */
    void deleteFlow(Flow f) {
        try {
            flowQueryService.createDeleteFlowQuery(f);
        } catch (Exception e) {
            LOGGER.error("Failed to delete flow mod {}", e.getMessage());
        }
    }

    /**
     * Two flows count as the same when source and destination dpid and physical port all match.
     * IPs and L4 ports are ignored. Returns null when nothing matches, and also when the lookup
     * throws, for example on a flow with a null dpid or port.
     */
    Flow findFlow(FlowDTO dto) {
        Flow foundFlow = null;
        Flow flow = Flow.valueOf(dto);
        try{
            List <Flow> flows= getAllFlows(dto.getSessionId());
            for(Flow f : flows){
                LOGGER.info("after flow mod {}", f.toFlowDTO().toString());
                  if(f.getSourceDpid().equals(flow.getSourceDpid()) && f.getDestinationDpid().equals(flow.getDestinationDpid()) && f.getSourcePhysicalPort().equals(flow.getSourcePhysicalPort()) && f.getDestinationPhysicalPort().equals(flow.getDestinationPhysicalPort())) {
                    foundFlow = f;
                    break;
                  }
            }
          }catch(Exception e){
              LOGGER.error("findFlow failed {}", e.getMessage());
          }
        return foundFlow;
      }

    /**
     * Returns null on a database error as well as when no session exists, and callers handle both
     * the same way.
     */
    private Session getSessionById(FlowDTO dto) {
        Session sessionAssociated = null;
        try {
            sessionAssociated = sessionQueryService.getSessionsbById(dto.getSessionId());
        } catch (Exception e) {
            LOGGER.error("DB Exception: Obtaining the session to update call status. " + e.getMessage());
        }
        return sessionAssociated;
    }
    
    /**
     * Only forward flows of sessions that are still active update the caller status. Reverse flows
     * are handled by updateCalleeDscpStatus. Errors are logged, not thrown.
     */
    private void updateCallerDscpStatus(Session sessionAssociated, FlowDTO dto) {
        try {
            if (sessionAssociated != null && isSessionActive(sessionAssociated.getSessionId())  && !dto.isReverse()){
                LOGGER.info("FWD Session ID:" + dto.getSessionId() + "Start time:" + sessionAssociated.getCallStart() + "Caller Session Status:" + parseDSCPReason(dto.getResult()).toString());
                updateSessionCallerDSCPStatus(sessionAssociated, parseDSCPReason(dto.getResult()), dto.getSourceDpid(), dto.getSourceSwitchIp());
            }
         } catch (Exception e) {
            LOGGER.error("DB Exception: Updating session caller status. " + e.getMessage());
          }
    }
    
    private void updateCalleeDscpStatus(Session sessionAssociated, FlowDTO dto) {
        try {
            if (sessionAssociated != null && isSessionActive(sessionAssociated.getSessionId()) && dto.isReverse()){
                LOGGER.info("REVERSE Session ID:" + dto.getSessionId() + "Start time:" + sessionAssociated.getCallStart() +"Callee Session Status:" + parseDSCPReason(dto.getResult()).toString());
                updateSessionCalleeDSCPStatus(sessionAssociated, parseDSCPReason(dto.getResult()), dto.getSourceDpid(), dto.getSourceSwitchIp());
            }
        } catch (Exception e2) {
                LOGGER.error("DB Exception: While updating session callee status. " + e2.getMessage());
            }
    }
}
