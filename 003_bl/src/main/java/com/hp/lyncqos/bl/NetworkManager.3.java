package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.bl.util.HardphoneVlans;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.TeamSessionEvent;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.of.json.OfJsonFactory;
import com.hp.of.json.OfmFlowModCodec;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.node.NodeService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener,
        LyncServerEventListener, SettingsEventListener {
    
    /**
     * Idle timeout in seconds written into encoded flow mods. It is volatile so that a change is
     * seen by all threads.
     */
    private volatile int IDLE_TIMEOUT = 60;  // seconds
    /**
     * SEND_FLOW_REM asks the switch to report when an entry is removed or expires.
     */
    private static final Set<FlowModFlag> FLAGS = EnumSet.of(FlowModFlag.SEND_FLOW_REM);
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);
    
    @Reference(name = "NodeManagerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile NodeService nodeService;

    @Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile SessionQueryService sessionQueryService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile FlowQueryService flowQueryService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile SettingsService settingsService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService   haSvc;

    //Match fields for flow deletion after session deletion later
    private Map<String, Pair<DataPathId,Match> > policyMatchFields = null;
    //Match fields for preempting flow of a new flow from session during re-negotiation
    private Map<String, Pair<DataPathId,Match> > preemptMatchMap = null;
    /**
     * Keyed like policyMatchFields; holds the desired DSCP and VLAN PCP for each cached flow.
     */
    private Map<String, DscpDTO> flowDscpCache = null;
    
    //Vlan fields for flow deletion later
    private Map<String, Pair<DataPathId,Match> > defaultControlFlows = null;
    private Map<String, Pair<DataPathId,Match> > edgeVlanForwardingCache = null;
    private Map<String, Pair<DataPathId,Match> > hardphoneVlanForwardingCache = null;
    
    //Distributed Cache
    DistributedMap<String, DscpDTO> flowDscpDistCache = null;
    private DistributedMap<String, Pair<String,String> >  policyMatchFieldsDistCache = null;
    private DistributedMap<String, Pair<String,String> >  preemptMatchMapDistCache = null;
    private DistributedMap<String, Pair<String,String> >  defaultControlFlowsDistCache = null;
    private DistributedMap<String, Pair<String,String> >  edgeVlanForwardingDistCache = null;
    private DistributedMap<String, Pair<String,String> >  hardphoneVlanFwdDistCache = null;
    
    private void updateSessionCallerDSCPStatus(Session session, SessionDSCPStatus status, String dpid, String ip) throws Exception {
        
        // The session record is always updated first, and its exceptions propagate to the caller.
        // The active-session copy is written directly only when not teamed; in a team, the change
        // is published as an event instead.
        sessionQueryService.updateSessionCallerDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        
        if(!haSvc.isTeamed()){
            sessionQueryService.updateActiveSessionCallerDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        }else{
            try{
                // A copy is published so that the caller's Session object is not mutated. A
                // publish failure is logged and not rethrown.
                Session s= new Session(session);
                s.setCallerDscpStatus(status);
                s.setCallerDpid(dpid);
                publishActiveSessionUpdate(s,TeamSessionEvent.Type.UPDATE_CALLER_ACTIVE_SESSION);
            }catch(Exception e){
                LOGGER.error("Failed to publish {} ", e.getMessage());
            }
        }
    }


    private void updateSessionCalleeDSCPStatus(Session session, SessionDSCPStatus status, String dpid, String ip) throws Exception {

        // Same split as the caller variant: direct update when not teamed, published event on a
        // copy when teamed.
        sessionQueryService.updateSessionCalleeDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);

        if(!haSvc.isTeamed()){
            sessionQueryService.updateActiveSessionCalleeDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        }else{
            try{
                Session s= new Session(session);
                s.setCalleeDscpStatus(status);
                s.setCalleeDpid(dpid);
                publishActiveSessionUpdate(s,TeamSessionEvent.Type.UPDATE_CALLEE_ACTIVE_SESSION);
            }catch(Exception e){
                LOGGER.error("Failed to publish {} ", e.getMessage());
            }
        }
    }

    private void publishActiveSessionUpdate(Session s,TeamSessionEvent.Type type) {

        TeamSessionEvent event = new TeamSessionEvent(s,type);
        haSvc.publish(event);
    }
    
    public void deleteAllFlowsBySession(String sessionId) {

        // Flows are copied into a new list before the loop. An empty result returns at once.
        List<Flow> flowToRemove = new ArrayList<Flow>();
        flowToRemove.addAll(flowQueryService.getFlowsForSession(sessionId));
        if (flowToRemove.isEmpty()) {
            return;
        }
        // Remove from database
        for (Flow flow : flowToRemove) {
            String dpid = flow.getSourceDpid();
            // Flows with a null, empty or "UNKNOWN" source dpid are skipped. Only the master of
            // the source switch deletes the row, so team members don't issue duplicate deletes. A
            // failure on one flow is logged and the loop goes on.
            if (dpid != null && !dpid.isEmpty() && !dpid.equalsIgnoreCase("UNKNOWN")) {
                try {
                    if (this.haSvc.isMaster(DataPathId.valueOf(dpid))) {
                        // Remove from database
                        deleteFlowModInDb(flow);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to delete flow from db: {} ", e.getMessage());
                }
            }
        }

    }
    
    private void deleteFlowModInDb(Flow flow) {
        
        try {
            flowQueryService.createDeleteFlowQuery(flow);
        } catch (Exception e) {
            // A failed delete is logged as a warning event and not rethrown.
            EventLogUtils.logWarnEvent(String.format("Failed to delete flowmod for session [%s], ip [%s] in database.",
                    flow.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }

    }
    
    private void cleanPreemptedFlow(Flow f) {
        
        //Remove from database
        if (f != null) {
            deleteFlowModInDb(f);
        }
    }
    
    private SessionDSCPStatus parseDSCPReason(DscpRemarkingResult result) {
        
        // HARDPHONE_VLAN is reported as OK along with SUCCESS; every other result counts as
        // FAILED.
        if (result.equals(DscpRemarkingResult.SUCCESS) || result.equals(DscpRemarkingResult.HARDPHONE_VLAN)) {
            return SessionDSCPStatus.OK;
        } else {
            return SessionDSCPStatus.FAILED;
        }
    }
    
    @Override
    public List<Flow> getAllFlows(String sessionId) throws Exception {
        
        return flowQueryService.createFindFlowsQuery(sessionId, 0L, 0L, 0);
    }
    
    protected List<Flow> getFlows(DscpRemarkingResult result) throws Exception {
        
        // The result's enum ordinal is the query filter, so reordering DscpRemarkingResult changes
        // which stored flows match.
        return this.flowQueryService.createFindFlowsQuery(null, 0L, 0L, result.ordinal());
    }
    
    protected List<Flow> getFlowsWithTimeFilter(DscpRemarkingResult result, Long start, Long end) throws Exception {
        
        return this.flowQueryService.createFindFlowsQuery(null, start, end, result.ordinal());
    }
    
    public List<FlowDTO> getSessionFlows(String sessionId) throws Exception {

        List<FlowDTO> flowDtos = new ArrayList<>();
        List<Flow> flows = getAllFlows(sessionId);
        for (Flow storedFlow : flows) {
            // Rows whose session id differs from the requested one are dropped.
            if (storedFlow.getSessionId().equals(sessionId)) {
                flowDtos.add(storedFlow.toFlowDTO());
            }
        }
        return flowDtos;
    }
    
    /**
     * @param flow
     *            Flow whose source and destination hosts are looked up
     * @return Pair of the source and destination host nodes
     */
    protected Pair<Node,Node> getHostNodes(Flow flow){
        Pair<Node,Node> hosts=null;
        if(flow==null){
            return null;
        }
        // Each host is looked up independently, so either side of the returned pair may be null
        // when no node has that IP.
        IpAddress ipSrc = IpAddress.valueOf(flow.getSourceIp());
        IpAddress ipDst = IpAddress.valueOf(flow.getDestinationIp());
        Node srcHost = getHostByIpAddress(ipSrc);
        Node dstHost = getHostByIpAddress(ipDst);
        hosts=Pair.valueOf(srcHost,dstHost);
        return hosts;
    }

    protected Node getHostNode(String ipAddr) {

        if (ipAddr == null) {
            return null;
        }

        IpAddress ipSrc = IpAddress.valueOf(ipAddr);
        Node srcHost = getHostByIpAddress(ipSrc);

        return srcHost;
    }

    /**
     * @param host
     *            which paired up with a switch
     * @return Switch connection information for the host
     */
    public Pair<DataPathId,BigPortNumber> getSwitchConnection(Node host){

        Pair<DataPathId,BigPortNumber> switchConnection=null;
        if(host==null)
        {
            return null;
        }
        NodeLocation location = host.location();
        // The dpid is parsed from the element id's string form, and the port comes from the host's
        // interface.
        String dpId= location.elementId().toString();
        BigPortNumber port= location.interfaceId().port();
        switchConnection=Pair.valueOf(DataPathId.valueOf(dpId),port);
        return switchConnection;

    }

    /*
     * Get the host node for the given IP address of the endpoint
     */
    public Node getHostByIpAddress(IpAddress ipAddress) {
        Node host = null;
        // Only nodes whose IP is exactly equal qualify. The first one found in the set wins, and
        // the result is null if none qualify.
        Set<Node> nodes = this.nodeService.getNodes(ipAddress);
        for (Node node : nodes) {
            if (node.ip().equals(ipAddress)) {
                host = node;
                break;
            }
        }
        return host;
    }
    
    //Convert Match to Json. this will be used as a value in distributed cache
    private String getJsonMatch(Match match) {
        try{
            // The match is wrapped in a full FLOW_MOD only so the OfmFlowMod JSON codec can encode
            // it; getMatchJson reads back nothing but getMatch(), so the other fields here don't
            // reach the switch through this path. Returns null if encoding fails.
            OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(match.getVersion(), MessageType.FLOW_MOD);
            TableId tableId = TableId.valueOf(100); // 0x64
            // OpenFlow 1.0 flow mods have no table id or out group field, so those two setters are
            // used only for later protocol versions.
            if(match.getVersion().gt(ProtocolVersion.V_1_0)){
            	flowMod.idleTimeout(IDLE_TIMEOUT).
                  hardTimeout(0).
                  tableId(tableId).
                  bufferId(BufferId.NO_BUFFER).
                  cookie(0x9999L).
                  priority(0x88C2).
                  match(match).
                  outGroup(GroupId.ANY).
                  flowModFlags(FLAGS).
                  command(FlowModCommand.ADD);
            }else{
            	flowMod.idleTimeout(IDLE_TIMEOUT).
                hardTimeout(0).
                bufferId(BufferId.NO_BUFFER).
                cookie(0x9999L).
                priority(0x88C2).
                match(match).
                flowModFlags(FLAGS).
                command(FlowModCommand.ADD);
            }
            OfmFlowModCodec codec = (OfmFlowModCodec)OfJsonFactory.instance().codec(OfmFlowMod.class);
            String flowmod = codec.encode(flowMod, true);
            return flowmod;
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
    
    // convert Json String to Match 
    private Match getMatchJson(String match) {
        try{
            OfmFlowModCodec codec = (OfmFlowModCodec)OfJsonFactory.instance().codec(OfmFlowMod.class);
             return ((OfmFlowMod) codec.decode(match)).getMatch();
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        } 
    }
    
    private Pair<String, String> getDpidMatchPair(DataPathId dpid, Match match) {
        try{
            String flowmod =  getJsonMatch(match);
            return Pair.valueOf(dpid.toString(), flowmod);
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        } 
    }
    
    /**
     * Reverses getDpidMatchPair(DataPathId, Match) for values read from the distributed caches;
     * returns null if parsing fails.
     */
    Pair<DataPathId, Match> getDpidMatchPair(Pair<String, String> val) {
        try{
            String match = val.getSecond();
            Match m = getMatchJson(match);
            DataPathId dpid = DataPathId.valueOf(val.getFirst());
            
            return Pair.valueOf(dpid,  m);
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
    
    private void addMatchToPreemptMap(String key, DataPathId datapathId, Match match) {
        synchronized (preemptMatchMap) {
            // Add to local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            LOGGER.info("addMatchToPreemptMap key {} val {}", key, flowEntryInfo);
            preemptMatchMap.put(key, flowEntryInfo);
            
            //add to distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            // A failed conversion leaves the entry only in the local map.
            if (entry != null) {
                preemptMatchMapDistCache.put(key, entry);
            }

            LOGGER.debug("CAC Adding {} to preemptMap", key);
        }
    }
    
    protected void removeMatchFromPreemptMap(Flow flow) {
        String key = "";
        
        String srcDpid  = flow.getSourceDpid();
        
        // Non-masters return before building the key, so neither the local nor the distributed
        // entry is removed here.
        if(!haSvc.isMaster(DataPathId.valueOf(srcDpid))) {
        	return ;
        }
        // Same key layout as addMatchForLaterFlowDeletion, so one session and switch share a key
        // across the preempt map and the policy match cache.
        if (flow.isReverse()) {
            key = flow.getSessionId() + srcDpid + "_REVERSE";
        }
        else {
            key = flow.getSessionId() + srcDpid;
        }
        LOGGER.info("removeMatchFromPreemptMap:: CAC Removing {} from preemptMap", key);
        synchronized (preemptMatchMap) {
            
            preemptMatchMap.remove(key);
            preemptMatchMapDistCache.remove(key);
        }
    }
    
    protected void addMatchForLaterFlowDeletion(DataPathId datapathId, Flow flow, Match match ) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        // Local and distributed entries are written under one lock so that on this node the two
        // caches are not seen out of step. The map is also the lock, so it must be assigned before
        // the first call.
        synchronized(policyMatchFields) {
            // Key is session id followed by the dpid string, plus "_REVERSE" for reverse flows.
            // For session "S1" on dpid "D", the keys are "S1D" and "S1D_REVERSE". Removal rebuilds
            // the key from the flow's source dpid, so that string must equal datapathId.toString()
            // or the entry is never found.
            if (flow.isReverse())
                key = flow.getSessionId() + datapathId.toString() + "_REVERSE";
            else
                key = flow.getSessionId() + datapathId.toString();
            
            // Insert to local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId,  match);
            policyMatchFields.put(key, flowEntryInfo);
            LOGGER.info("addMatchForLaterFlowDeletion key {}, flowEntryInfo {}, flow {}, datapathId {}",
                    new Object[] { key, flowEntryInfo, flow.toFlowDTO().toString(), datapathId.toString() });
            
            // Insert to distributed cache
            if(policyMatchFieldsDistCache != null) {
                Pair<String, String> entry = getDpidMatchPair(datapathId, match);
                if (entry != null) {
                    policyMatchFieldsDistCache.put(key, entry);
                }
            }

            // Stored under the same key as the match, so both entries are removed together in
            // removeMatchFromCache.
            DscpDTO dscpDto = new DscpDTO(null, flow.getDesiredDscp(), flow.getDesiredVlanPcp());
            LOGGER.info("addMatchForLaterFlowDeletion key {}, dscpDto {}", key, dscpDto.toString());
            flowDscpCache.put(key, dscpDto);
            if(flowDscpDistCache != null) {
                flowDscpDistCache.put(key, dscpDto);
            }
        }
    }
    
    /*
     * Remove the cached match of the flow
     */
    protected Pair<DataPathId, Match> removeMatchFromCache(Flow flow) {
        
        // Get the key, find the DpId and Match and use that
        // to delete the previous flow
        String key = "";
        
        synchronized(policyMatchFields) {
            
            String srcDpid  = flow.getSourceDpid();
            
            // Flows without a known switch have no cached entry to remove.
            if(srcDpid == null || srcDpid.isEmpty() || srcDpid.equalsIgnoreCase("UNKNOWN")) {
            	return null;
            }
            
            // Only the master of the switch clears the shared distributed entries; other team
            // members leave every cache untouched and get null.
            if(!haSvc.isMaster(DataPathId.valueOf(srcDpid))) {
            	return null;
            }            
            if (flow.isReverse())
                key = flow.getSessionId() + srcDpid + "_REVERSE";
            else
                key = flow.getSessionId() + srcDpid;
            // These distributed removes have no null check, unlike the add path, so the
            // distributed caches must already be set.
            flowDscpCache.remove(key);
            flowDscpDistCache.remove(key);
            LOGGER.info("removeMatchFromCache Key:{}, Src IP:{}, Dest IP:{}", new Object[] { key, flow.getSourceIp(),
                    flow.getDestinationIp() });
            // Returns the local entry, or null if none was cached under this key.
            Pair<DataPathId, Match> ret = policyMatchFields.remove(key);
            policyMatchFieldsDistCache.remove(key);
            return ret;
        }
    }
    
    protected void addStaticControlMatchForLaterFlowDeletion(DataPathId datapathId, String server, Match match, boolean reverse) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(defaultControlFlows) {
            // Key is dpid, "_", and the server, with "_REVERSE" appended for the reverse
            // direction, e.g. "D_srv" and "D_srv_REVERSE".
            if (reverse)
                key = datapathId.toString() + "_" + server + "_REVERSE";
            else
                key = datapathId.toString() + "_" + server;

            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            defaultControlFlows.put(key, flowEntryInfo);
            //update distributed cache

            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                defaultControlFlowsDistCache.put(key, entry);
            }
        }
    }
    
    protected void addStaticVlanEdgeForwardingMatchForLaterFlowDeletion(DataPathId datapathId, Integer vlanID, Match match) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(edgeVlanForwardingCache) {
            // Key is dpid, "_", and the VLAN id, e.g. VLAN 20 on dpid "D" gives "D_20". The
            // hardphone cache uses the same layout in a separate map.
            key = datapathId.toString() + "_" + vlanID;
            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            edgeVlanForwardingCache.put(key, flowEntryInfo);
            //update distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                edgeVlanForwardingDistCache.put(key, entry);
            }
        }
    }
    
    protected void addStaticHardphoneForwardingMatchForLaterFlowDeletion(DataPathId datapathId, Integer vlanID, Match match) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(hardphoneVlanForwardingCache) {
            key = datapathId.toString() + "_" + vlanID;
            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            hardphoneVlanForwardingCache.put(key, flowEntryInfo);
            //update distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                hardphoneVlanFwdDistCache.put(key, entry);
            }
        }
    }
    
    @Override
    public void eraseDSCPRewritting(List<FlowDTO> flowDto) {

        // Expects at least two DTOs: index 0 is the forward flow and index 1 the reverse. Fewer
        // throws IndexOutOfBoundsException.
        Node hostFirst = getHostNode(flowDto.get(0).getSourceIp());
        Node hostSecond = getHostNode(flowDto.get(1).getSourceIp());
        List<FlowDTO> dto = updateFlowDtoWithSwitchConDetails(flowDto, hostFirst, hostSecond);
        Flow flow = Flow.valueOf(dto.get(0));
        Flow revFlow = Flow.valueOf(dto.get(1));

        deleteFlowEntry(flow);
        deleteFlowEntry(revFlow);
        removeMatchFromCache(flow);
        removeMatchFromCache(revFlow);
        removeMatchFromPreemptMap(flow);
        removeMatchFromPreemptMap(revFlow);
    }

    @Override
    public void removeFlow(Flow flow) {

        deleteFlowEntry(flow);
        removeMatchFromCache(flow);
        removeMatchFromPreemptMap(flow);
    }

    @Override
    public Flow addFlow(Session session, Flow flow, DataPathId datapathId) {

        // The forward flow uses the session's from URI and the reverse flow its to URI, both on
        // the same datapath. Only the forward result is returned; the reverse result only affects
        // the debug log.
        Flow f = this.configureDscpOnDatapathId(datapathId, flow, true, session.getFromURI(), session.getType(),
                null, true, SessionMediaType.getEnum(session.getType()),
                SessionMediaType.getEnum(session.getType()), session.getSessionBandwidth());

        Flow rf = this.configureDscpOnDatapathId(datapathId, flow.createReverseFlow(), false, session.getToURI(),
                session.getType(), null, true, SessionMediaType.getEnum(session.getType()),
                SessionMediaType.getEnum(session.getType()), session.getSessionBandwidth());

        if (f != null && rf != null) {
            LOGGER.debug("Flow programmed successfully on the new LC!");
        }

        return f;
    }

    protected boolean hostBelongsToHardphoneVlan(Node node) throws Exception {
        Integer vlan=null;
        // Settings are read on every call. A null node passes a null VLAN to contains.
        SettingsDTO settings = settingsService.getSettings(true);
        HardphoneVlans hdVlans= HardphoneVlans.valueOf(settings.getHardphoneVlans());
        if(node!=null){
            vlan=node.segmentId().value();
        }
        if(hdVlans.contains(vlan)){
            return true;
        }
        return false;
    }

	protected FlowDTO updateSwitchInfo(FlowDTO dto, Pair<DataPathId, BigPortNumber> egressSwitch, Pair<DataPathId, BigPortNumber> ingressSwitch) {
        // The egress switch fills the source fields and the ingress switch the destination fields.
        // A null side leaves those fields unchanged. The same dto is mutated and returned.
        if (egressSwitch != null) {
            String dpid = egressSwitch.getFirst().toString();
            String ip = getIpAddressByDpid(dpid);
            dto.setSourceDpid(dpid);
            dto.setSourceSwitchIp(ip);
            dto.setSourcePhysicalPort(egressSwitch.getSecond().toLong());
        }
        if (ingressSwitch != null) {
            String dpid = ingressSwitch.getFirst().toString();
            String ip = getIpAddressByDpid(dpid);
            dto.setDestinationDpid(dpid);
            dto.setDestinationSwitchIp(ip);
            dto.setDestinationPhysicalPort(ingressSwitch.getSecond().toLong());
        }
        
        return dto;
    }
}
