package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;

import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NodeEventManager implements NodeListener {

    private static final Logger log = LoggerFactory.getLogger(NodeEventManager.class);

    /**
     * The references are volatile because dynamic policy lets the framework swap them on another
     * thread while events are being handled.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile NodeService nodeService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncSessionService sessionService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile SessionQueryService sessionQueryService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile FlowQueryService flowQueryService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncHAService haService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile ControllerService controllerService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile VegaNetworkService networkService;

    @Activate
    public void activate() {
        log.info("Activating Node Event Manager");
        nodeService.addListener(this);
    }

    @Deactivate
    public void deactivate() {
        log.info("Deactivating Node Event Manager");
        nodeService.removeListener(this);
    }

    @Override
    public void event(NodeEvent event) {

        // if node service doesn't provide any event - return
        if (event == null) {
            log.debug("No node event provided by NodeService, no-op");
            return;
        }
        // Events are logged first. Null events and null types stop before the switch.
        log.debug("Event details : {}", event.toString());

        // if event type is null - return
        if (event.type() == null) {
            log.debug("No node event type provided by NodeService, no-op");
            return;
        }

        // all node service events come here
        switch (event.type()) {
        case NODE_ADDED:
            handleNodeAddEvent(event);
            break;
        case NODE_MOVED:
            handleNodeMoveEvent(event);
            break;
        case NODE_REMOVED:
            handleNodeRemoveEvent(event);
            break;
        case NODE_UPDATED:
            handleNodeUpdateEvent(event);
            break;
        // Event types other than the four above are ignored.
        default:
            break;
        }
    }

    /**
     * Represents New node added event.
     */
    private void handleNodeAddEvent(NodeEvent event) {
        log.debug("Node ADD event received: {}", event.toString());
    }

    /**
     * Represents the situation when some node is moved from one place to
     * another.
     */
    private void handleNodeMoveEvent(NodeEvent event) {
        log.debug("Node MOVE event received: {}", event.toString());
    }

    /**
     * Represents existing node is removed.
     */
    private void handleNodeRemoveEvent(NodeEvent event) {
        log.debug("Node REMOVE event received: {}", event.toString());
    }

    /**
     * Represents existing node is updated.
     */
    private synchronized void handleNodeUpdateEvent(NodeEvent event) {
        log.debug("Node UPDATE event received: {}", event.toString());

        Node updatedNode = event.subject();

        // An update event with no subject node has nothing to process.
        if (updatedNode == null) {
            log.debug("Update node received is null, stop processing");
            return;
        }

        if (updatedNode.location() != null) {
            log.debug("Current location of updated node: {}",
                    updatedNode.location().toString());
        }

        List<NodeLocation> recentLocs = updatedNode.recentLocations();

        if (updatedNode.recentLocations() == null) {
            log.debug("Recent locations null. Cant proceed!");
            return;
        }

        // A previous and a current location are both needed. Fewer than two means there is no move
        // to compare.
        if (recentLocs.size() == 0 || recentLocs.size() == 1) {
            log.debug("No recent locations found or moved. Aborting processing!");
            return;
        }

        // assuming that the updated node will have more than one recent
        // location set if it moved.
        log.debug("Node has moved from one location to another - updated event");

        // get the previous and the current location
        int prevIdx = 1; // the updated node always has the 'new node' at idx 0 and
                     // 'prev node' at idx 1
        int newIdx = 0;
        // Index 0 holds the newest location and index 1 the one before it.
        NodeLocation prevNode = updatedNode.recentLocations().get(prevIdx);
        NodeLocation newNode = updatedNode.recentLocations().get(newIdx);
        if (prevNode == null || newNode == null) {
            log.debug("Nodes are null. Returning.");
            return;
        }
        String pDpid = prevNode.elementId().toString();
        String nDpid = newNode.elementId().toString();

        // The same datapath before and after means the client has not roamed, so its flows stay as
        // they are.
        if (pDpid.equals(nDpid)) {
            log.debug("No roaming since both datapaths are same!");
            return;
        }

        // check if this is the leader vega where new client location is
        DataPathId newDpid = DataPathId.valueOf(nDpid);
        // Only the controller that is master for the new datapath carries on, so a move is acted
        // on once. A datapath id that fails to parse also stops processing.
        if (newDpid == null || !haService.isMaster(newDpid))
            return;

        String roamingIp = updatedNode.ip().toString();

        log.debug("Client last seen on switch / LC : {}", pDpid);
        log.debug("Client now seen on switch / LC : {}", nDpid);
        log.debug("IP address of the moving client: {}", roamingIp);

        // get the list of sessions for this ip
        Set<String> sessions = sessionService.getSessionsForIP(roamingIp);
        // A client with no sessions has no flows to move.
        if (sessions == null || sessions.size() == 0)
            return;

        for (String id : sessions) {

            // get the session
            Session s = getSession(id);
            // Sessions whose lookup failed, or that returned nothing, are skipped.
            if (s == null)
                continue;

            // get a list of all flows associated with the session
            List<Flow> flows = getFlows(id);
            // Sessions with no flows are skipped. Only a non-empty list goes on to the pairing
            // below.
            if (flows == null || flows.size() == 0)
                continue;

            for (int i = 0; i < flows.size(); i++) {
                Flow flow = flows.get(i);
                // Only flows sourced from the roaming client's IP on the datapath it left, and
                // programmed there (a best-effort flow has no entry to move), are moved.
                if (flow.getSourceIp().equals(roamingIp)
                        && flow.getSourceDpid().equals(pDpid)
                        && flow.getResult() == DscpRemarkingResult.SUCCESS) {
                    // need to modify fwd and reverse flow with new dpid.
                    Flow rFlow = null;
                    // The pair rule: the reverse flow is taken as the other of the first two
                    // entries. A match at index 0 reads index 1 when the list holds it, else it
                    // has no reverse flow. A match at index 2 or later pairs with index 0.
                    if (i == 0) {
                        if (flows.size() > 1)
                            rFlow = flows.get(1);
                    } else
                        rFlow = flows.get(0);

                    // modify the dpid in flow
                    processFlowUpdate(flow, s, pDpid, nDpid,
                            flow.getDestinationDpid());
                    // The reverse flow keeps its source and gets the new datapath as its
                    // destination. The forward flow gets it as its source.
                    if (rFlow != null) {
                        Flow modRevFlow = getModifiedFlow(rFlow, nDpid, false);
                        updateReverseFlow(rFlow, modRevFlow);
                    }
                    // Only the first matching flow in each session is moved. The rest of that
                    // session's flows are left untouched.
                    break;
                }
            }
        }
    }

    private void updateReverseFlow(Flow oldFlow, Flow newFlow) {

        // delete the old reverse flow with old dpid
        try {
            // A failed delete is logged and does not stop the update of the new reverse flow.
            flowQueryService.createDeleteFlowQuery(oldFlow);
        } catch (Exception e) {
            log.error("Failed to delete flow - {} due to {}",
                    oldFlow.getFlowId(), e.getMessage());
        }

        // add the new reverse flow with new dpid in 'persistent' storage
        flowQueryService.createpUdateFlowQuery(newFlow);
    }

    private void processFlowUpdate(Flow flow, Session session,
            String preSrcDpid, String newSrcDpid, String dstDpid) {

        // to remove a flow, we assume the dstid is known
        // if any one of them is unknown, then it will be on the other node
        // (master)
        boolean remFlow = true;
        boolean addFlow = true;

        // A null or "UNKNOWN" destination leaves both flags true, so the flow is removed and
        // re-added. Example: previous source A, new source B, destination A gives remFlow false
        // and addFlow true.
        if (dstDpid != null && !dstDpid.equals("UNKNOWN")) {
            // both are known or my dpid is known
            // if dstDpid is same as the prev srcDpid, then the client is still
            // on this node
            if (preSrcDpid.equals(dstDpid))
                remFlow = false;

            // dstDpid is same as the new one on which the client is now
            // present!
            if (newSrcDpid.equals(dstDpid))
                addFlow = false;
        }

        // first remove the flow in the controller based on the dpid before it
        // moved - also, delete it in 'persistent' store!
        removeFlow(flow, remFlow);

        // get the modified flow with new src node dpid
        Flow modFlow = getModifiedFlow(flow, newSrcDpid, true);

        // then add this flow to the controller based on the new dpid - also add
        // it to the 'persistent' store as well
        addFlow(session, modFlow, newSrcDpid, addFlow);
    }

    private Flow getModifiedFlow(Flow flow, String datapathId, boolean isSrc) {
        // Only the source or destination dpid changes. All other fields pass through the DTO
        // unchanged.
        FlowDTO dto = flow.toFlowDTO();

        if (isSrc)
            dto.setSourceDpid(datapathId);
        else
            dto.setDestinationDpid(datapathId);

        return Flow.valueOf(dto);
    }

    /**
     * When addFlow is false the flow is not pushed to the network, but it is still recorded as
     * roaming.
     */
    private void addFlow(Session session, Flow flow, String dpId, boolean addFlow) {
        // add this as a new flow with current node as the new srcDpid
        DataPathId dpid = DataPathId.valueOf(dpId);

        Flow modFlow = flow;
        if (addFlow) {
            modFlow = networkService.addFlow(session, flow, dpid);
        }

        // Always called, even when addFlow is false. In that case the roaming flow is built from
        // the passed flow rather than from what networkService.addFlow returns.
        networkService.createRoamingFlow(modFlow.toFlowDTO());
    }

    private void removeFlow(Flow flow, boolean removeFlow) {
        // delete the flow from the controller
        if (removeFlow)
            networkService.removeFlow(flow);

        // delete the flow from the 'persistent' store
        try {
            // The stored flow is deleted even when removeFlow is false. A failure is logged and
            // the add still goes ahead.
            flowQueryService.createDeleteFlowQuery(flow);
        } catch (Exception e) {
            log.error("Failed to delete flow - {} due to {}",
                    flow.getFlowId(), e.getMessage());
        }
    }

    private Session getSession(String sessionId) {
        Session session = null;

        try {
            // Any lookup exception is logged and turned into a null return, which the caller
            // treats as a missing session.
            session = sessionQueryService.getSessionsbById(sessionId);
        } catch (Exception e) {
            log.error("Could not find session with ID {}", sessionId);
        }
        return session;
    }

    private List<Flow> getFlows(String sessionId) {
        // using sessionId to get all the flows associated with the session.
        return flowQueryService.createFindFlowsQuery(sessionId, 0L, 0L, 0);
    }

    /* -------------------- Setters ------------------- */
    protected void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void setSessionService(LyncSessionService sessionService) {
        this.sessionService = sessionService;
    }

    protected void setSessionQueryService(
            SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void setFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    protected void setHaService(LyncHAService haService) {
        this.haService = haService;
    }

    protected void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void setNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    /* ----------------- BIND ---------------------- */
    protected void bindNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void unbindNodeService(NodeService service) {
        // The field is cleared only when the departing service is the one held. A late unbind of
        // an old service then cannot wipe a replacement that was bound first.
        if (this.nodeService == service) {
            this.nodeService = null;
        }
    }

    protected void bindSessionService(LyncSessionService sessionService) {
        this.sessionService = sessionService;
    }

    protected void unbindSessionService(LyncSessionService service) {
        if (this.sessionService == service) {
            this.sessionService = null;
        }
    }

    protected void bindSessionQueryService(
            SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void unbindSessionQueryService(SessionQueryService service) {
        if (this.sessionQueryService == service) {
            this.sessionQueryService = null;
        }
    }

    protected void bindFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    protected void unbindFlowQueryService(FlowQueryService service) {
        if (this.flowQueryService == service) {
            this.flowQueryService = null;
        }
    }

    protected void bindHaService(LyncHAService haService) {
        this.haService = haService;
    }

    protected void unbindHaService(LyncHAService service) {
        if (this.haService == service) {
            this.haService = null;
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

    protected void bindNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    protected void unbindNetworkService(VegaNetworkService service) {
        if (this.networkService == service) {
            this.networkService = null;
        }
    }
}
