/*
 * Keeps one priority-2 IPv4 flow entry on each datapath this controller node is master of. The
 * entry rewrites DSCP, sets a queue or VLAN PCP, then outputs to the NORMAL port. DSCP settings
 * arrive through configureDscpValues and are remembered per media type. Those settings, app
 * lifecycle events and device-ownership events all lead to addOrRemoveEdgeBestEffortEntries, which
 * queues per-datapath work on a single-threaded executor. Each installed entry's match is recorded
 * locally in defaultBEFlows and, as JSON, in a cluster-wide distributed map; events for that map
 * coming from other nodes are copied back into defaultBEFlows. activate must run before any
 * listener or setter-driven call, because it creates the executor, the maps and the table
 * selector.
 */
package com.hp.lyncqos.bl;

import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.BEService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.bl.util.TableIdSelector;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.json.OfJsonFactory;
import com.hp.of.json.OfmFlowModCodec;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.app.Health;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.ip.EthernetType;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.tuple.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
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
 * Handles and keeps track of the default best effort flow entries on the edge
 * datapaths. The entries rewrite DSCP and apply PCP marking or queueing for IPv4
 * traffic at priority 2, and are removed again when the app is uninstalled,
 * upgraded or disabled.
 */
@Component(
    immediate = true,
    enabled = true,
    policy = ConfigurationPolicy.OPTIONAL
)
@Service
public class BEManager implements BEService {

    private static final Logger log = LoggerFactory.getLogger(BEManager.class);
    /**
     * Cookie placed on every add and delete flow mod built here, and on the JSON flow mod stored
     * in the distributed cache.
     */
    public static final int COOKIE = 0x9999;
    /**
     * In OpenFlow a zero hard or idle timeout means the entry never expires by itself, so entries
     * stay on the switch until an explicit delete.
     */
    private static final int HARD_TIMEOUT = 0;
    private static final int IDLE_TIMEOUT = 0;

    /**
     * Priority of the best-effort entry. Deletion uses DELETE_STRICT, which only removes an entry
     * whose priority and match are exactly equal, so the add and delete paths must both use this
     * value.
     */
    private static final int FLOW_ENTRY_VEGA_BE_PRIO = 2;
    /**
     * Used only in getJsonMatch, where it fills the priority of the carrier flow mod whose match
     * is stored as JSON; nothing reads this priority back.
     */
    private static final int FLOW_ENTRY_VEGA_PRIO = 35010;
    /**
     * SEND_FLOW_REM asks the switch to report to the controller when an entry carrying this flag
     * is removed.
     */
    private static final Set<FlowModFlag> FLAGS =  EnumSet.of(FlowModFlag.SEND_FLOW_REM);

    /**
     * Dynamic OSGi references are volatile so that a rebind done by the framework thread is seen
     * by the executor thread and by listener threads.
     */
    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY,
        policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService controllerService;

    @Reference(name = "VegaFlowClass", cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    private volatile VegaFlowClass vegaFlowClass;

    @Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY,
        policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

    /**
     * Starts as null; activate only uses the coordination service when the reference has been
     * bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY,
        policy = ReferencePolicy.DYNAMIC)
    private volatile CoordinationService coordinationService = null;

    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private volatile LyncHAService haSvc;

    @Reference(
        policy = ReferencePolicy.DYNAMIC,
        cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile DeviceOwnerService devOwnerService;

    @Reference(name = "HealthService", policy = ReferencePolicy.DYNAMIC,
        cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;

    /**
     * Registered with the health service in activate and removed by its id (APP_ID) in deactivate.
     */
    final HealthMonitor healthMonitor = new HealthMonitor();
    /**
     * Created in activate and shut down in deactivate. Because it has one thread, per-datapath
     * pushes and ownership events run one at a time, in the order they were submitted.
     */
    private ExecutorService singleThreadExecutorService = null;

    static final String BE_MGR_SERVICE_ERROR = "BE manager service is in unhealthy state.";
    /**
     * The class's canonical name is used as the health monitor id, and as the key for updateHealth
     * and removeHealthMonitor.
     */
    private static final String APP_ID = BEManager.class.getCanonicalName();

    /**
     * Read strategy used by the serializer registered for DSCP values.
     */
    private static final StandardSerializer.ReadStrategy<DscpDTO> dscpStrategy =
            new StandardSerializer.ReadStrategy<DscpDTO>() {
        @Override
        public DscpDTO read(ObjectInputStream in) throws ClassNotFoundException, IOException {
            // Deserializes a DscpDTO by casting Java object-stream output; the value must have
            // been written as a serialized DscpDTO.
            return (DscpDTO) in.readObject();
        }
    };

    /**
     * Registered with the coordination service for DscpDTO in activate and unregistered in
     * deactivate.
     */
    final Serializer<DscpDTO> dscpSerializer = StandardSerializer.getInstance(dscpStrategy);

    private static final String GETTING_DISTRIBUTED_MAPS =
            "BE Manager - Initializing distributed maps failed.";

    /**
     * Mapping between datapath id and the match of its best effort entry.
     */
    private Map<String, Pair<DataPathId, Match>> defaultBEFlows = null;
    /**
     * Mapping between media type value and DSCP.
     */
    private Map<String, DscpDTO> previousDSCPValues = null;
    /**
     * Namespace under which every controller instance opens the same distributed map of
     * best-effort entries.
     */
    static final Namespace DEF_BE_FLOWS_NAME_SPACE = Namespace.valueOf("defaultBEFlowsDistCache");
    /**
     * Setting dscp best effort value to 64 serves as deactivating the best effort entries
     */
    protected static final int BE_TURN_OFF = 64;
    /**
     * Distributed coordination cache clustered among all Ctrl instances.
     */
    private DistributedMap<String, Pair<String, String>> defaultBEFlowsDistCache = null;
    /**
     * Listens to the distributed map. Events that originate on this node are ignored, because
     * addStaticBEMatchForLaterFlowDeletion has already written them to the local map.
     */
    private EntryListener<String, Pair<String, String>> defaultBEFlowsListener =
            new DefaultBEFlowsListener();
    DevOwnerListener devOwnerListener = new DevOwnerListener();
    AppEvtListener appEvtListener = new AppEvtListener();
    /**
     * Assigned in activate; the entry builders consult it to choose between a queue action and
     * VLAN PCP marking.
     */
    private TableIdSelector tableIdSelector;

    @Activate
    public void activate() {
        log.info("Activating BE Manager...");
        // Created first, since any entry pushed later depends on it.
        tableIdSelector = new TableIdSelector();

        //Initialize the <dpid, match> mapping
        if (defaultBEFlows == null) {
            // The local map is created only when absent, so a map passed to setDefaultBEFlows, or
            // the fresh one left by deactivate, is kept.
            defaultBEFlows = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
        }
        //Initialize media type value to various mark/s
        if (previousDSCPValues == null) {
            // Synchronized because configureDscpValues, app-event threads and the executor thread
            // all read and write it.
            previousDSCPValues = Collections.synchronizedMap(
                    new HashMap<String, DscpDTO>());
        }
        // The thread factory names the executor's threads after this class.
        singleThreadExecutorService = Executors
                .newSingleThreadExecutor(NamedThreadFactory.namedThreads(this.getClass().getName()));
        //register health monitor
        if (healthService != null) {
            healthService.addHealthMonitor(healthMonitor);
        }
        //register application event listener
        if (appService != null) {
            appService.addAppEventListener(appEvtListener);
        }
        //register device ownership event
        if (devOwnerService != null) {
            devOwnerService.addListener(devOwnerListener);
        }
        //Initialize Distributed hash map to keep default BE entries
        if (coordinationService != null) {
            // The serializer is registered before the distributed map is fetched.
            coordinationService.registerSerializer(dscpSerializer, DscpDTO.class);
            defaultBEFlowsDistCache = coordinationService.getMap(DEF_BE_FLOWS_NAME_SPACE);
            // When the map cannot be obtained, an error event is logged and no entry listener is
            // registered.
            if (defaultBEFlowsDistCache == null) {
                EventLogUtils.logErrorEvent(
                        String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE
                );
            } else {
                defaultBEFlowsDistCache.register(defaultBEFlowsListener);
            }
            // Clearing runs on every activation, but clearDistributedCache only acts when this
            // node is the cluster leader.
            clearDistributedCache();
        }
    }

    @Deactivate
    public void deactivate() {
        log.info("Deactivate BEManager");
        try {
            if (singleThreadExecutorService != null) {
                // shutdown lets tasks that are already queued finish. Any execute call made after
                // this point is rejected by the executor.
                singleThreadExecutorService.shutdown();
            }
        } catch (Exception e) {
            log.error("Failed to shutdown device owner listener {}",e.getMessage());
        }

        if (appService != null) {
            // Reads the application's state by its id. If the app is still ACTIVE while this
            // component is going down, health is reported as critical with BE_MGR_SERVICE_ERROR.
            Application.State state = appService.state("com.hp.lyncqos");
            log.info("APP status: {}", state);
            if (Application.State.ACTIVE == state) {
                healthService.updateHealth(APP_ID, Health.critical(BEManager.BE_MGR_SERVICE_ERROR));
            }
            appService.removeAppEventListener(appEvtListener);
        }
        if (healthService != null) {
            healthService.removeHealthMonitor(APP_ID);
        }
        if (devOwnerService != null) {
            devOwnerService.removeListener(devOwnerListener);
        }
        if (defaultBEFlows != null) {
            // Only the local record is dropped; the flow entries stay on the switches.
            defaultBEFlows.clear();
            // A fresh map replaces it here, so tasks still queued and late cache events can record
            // into it; activate reuses it.
            defaultBEFlows = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
        }
        if (coordinationService != null) {
            // The serializer and the listener are detached, but the distributed map's contents are
            // left in place for the other controller instances.
            coordinationService.unregisterSerializer(DscpDTO.class);
            if (defaultBEFlowsDistCache != null) {
                defaultBEFlowsDistCache.unregister(defaultBEFlowsListener);
            }
        }
    }

    /**
     * Only the leader clears the shared map, so a single node wipes it rather than every instance
     * at startup. A ServiceNotAvailableException is logged as a warning and any other exception as
     * an error; none of them propagates to activate.
     */
    private void clearDistributedCache() {
        //since defaultBEFlowsDistCache is distributed among Ctrl instances,
        //then let the Leader node request clearing of it
        if (haSvc.getRole() == SystemRole.LEADER) {
            try {
                defaultBEFlowsDistCache.clear();
            } catch (Exception ex) {
                if (ex instanceof ServiceNotAvailableException) {
                    log.warn("clearDistributedCache::ServiceNotAvailableException[{}]", ex.getMessage());
                } else {
                    log.error("clearDistributedCache failed", ex);
                }
            }

        }
    }

    /**
     * Removes the best effort entry from a single datapath.
     * @param dpid Data path id
     */
    private void deleteStaticBEEntry(DataPathId dpid) {
        // Fetches the datapath's current info so the delete is built for the version it
        // negotiated.
        DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
        deleteBEEntry(dpInfo);
    }
    /**
     * Removes the best effort entries from all datapaths; called when the app is
     * uninstalled, upgraded or disabled.
     */
    private void deleteStaticBEEntries() {
        // One exception ends the whole loop: it is logged, and the datapaths that come after it
        // are not processed.
        try {
            Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
            for (DataPathInfo dpInfo : dpInfos) {
                deleteBEEntry(dpInfo);
            }
        } catch(Exception e) {
            log.error("Failed to delete static BE FlowMods {}",e.getMessage());
        }
    }

    /**
     * Remove the best effort entry, if this node is master of the datapath.
     * @param dpInfo Datapath information
     */
    private void deleteBEEntry(DataPathInfo dpInfo) {
        // Only the master node for the datapath sends the delete, which keeps controller instances
        // from acting on the same switch at once.
        if (!haSvc.isMaster(dpInfo.dpid())) {
            return;
        }
        // The match is rebuilt from the datapath rather than read from defaultBEFlows, so deletion
        // also works when the local map holds no record for this datapath.
        deleteStaticEntry(dpInfo, FLOW_ENTRY_VEGA_BE_PRIO, createBEMatch(dpInfo.dpid()));
    }

    /**
     * Create the match of the best effort entry
     * @param datapathId Data path id
     * @return match of the best effort entry
     */
    private Match createBEMatch(DataPathId datapathId) {
        // The returned value is the match alone: EtherType IPv4 for the datapath's negotiated
        // version. This is the same match configureEdgeDSCPRemarkingToBE installs, so together
        // with priority FLOW_ENTRY_VEGA_BE_PRIO it identifies that entry for DELETE_STRICT.
        DataPathInfo dpInfo = controllerService.getDataPathInfo(datapathId);
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();

        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion,
                MessageType.FLOW_MOD, FlowModCommand.ADD);
        /**
         * DSCP rewriting (e.g, 0x00)
         */
        Action actionRewriteDSCP = ActionFactory.createAction(dpInfo.negotiated(),
                ActionType.SET_FIELD,
                FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_DSCP,
                        DefaultDSCP.BEST_EFFORT));
        //best effort queue or vlan PCP marking
        Action prioritizationAction = null;
        if (!tableIdSelector.isProvisionDatapath(dpInfo) && !tableIdSelector.isArubaLC(dpInfo) &&
                dpInfo.negotiated().gt(ProtocolVersion.V_1_0)) {
            //Set the queue on non provision, non Aruba LC switches above OF 1.0
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(),
                    ActionType.SET_QUEUE, QueueId.valueOf(DefaultVlanPcp.BEST_EFFORT));
        } else {
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(),
                    ActionType.SET_FIELD,
                    FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.VLAN_PCP,
                            DefaultVlanPcp.BEST_EFFORT));
        }
        //For 1.2 flow entries configuration, match on EtherType is mandatory
        MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE,
                                EthernetType.IPv4));
        Match immutableMatch = match.toImmutable();

        Action outputNormal =  ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT,
                Port.NORMAL);

        if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
            InstrMutableAction instr = InstructionFactory.createMutableInstruction(
                    ofProtocolVersion, InstructionType.APPLY_ACTIONS)
                    .addAction(actionRewriteDSCP)
                    .addAction(prioritizationAction)
                    .addAction(outputNormal);
            instr.addAction(outputNormal);

            flowMod.idleTimeout(IDLE_TIMEOUT)
                .hardTimeout(HARD_TIMEOUT)
                .bufferId(BufferId.NO_BUFFER)
                .cookie(COOKIE)
                .priority(FLOW_ENTRY_VEGA_BE_PRIO)
                .match(immutableMatch)
                .outGroup(GroupId.ANY)
                .flowModFlags(FLAGS)
                .addInstruction(instr.toImmutable());
        } else {
            flowMod.idleTimeout(IDLE_TIMEOUT)
                .hardTimeout(HARD_TIMEOUT)
                .bufferId(BufferId.NO_BUFFER)
                .cookie(COOKIE)
                .priority(FLOW_ENTRY_VEGA_BE_PRIO)
                .match(immutableMatch)
                .addAction(actionRewriteDSCP)
                .addAction(prioritizationAction)
                .flowModFlags(FLAGS)
                .addAction(outputNormal);
        }
        return immutableMatch;
    }

    /**
     * Remove static OF entry
     * @param dpInfo Datapath information
     * @param priority priority level of the entry to remove
     * @param match Match criteria for removing flow entry
     */
    protected void deleteStaticEntry(DataPathInfo dpInfo, int priority, Match match) {
        // With no controller service bound, nothing is sent and no error is raised.
        if(controllerService == null) {
            return;
        }
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
        // DELETE_STRICT removes only the entry whose match and priority are exactly equal. Other
        // entries that also match IPv4 at other priorities remain on the switch.
        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion,
                MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
        if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
            flowMod.idleTimeout(IDLE_TIMEOUT)
                    .hardTimeout(HARD_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(priority)
                    .match(match)
                    .flowModFlags(FLAGS);
        } else {
            flowMod.idleTimeout(IDLE_TIMEOUT)
                    .hardTimeout(HARD_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(priority)
                    .match(match)
                    .flowModFlags(FLAGS);
        }
        try {
            // The flow class comes from vegaFlowClass for this mutable flow mod. A failure to send
            // is logged and not rethrown, so callers cannot tell whether the delete went out.
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpInfo.dpid(),
                    vegaFlowClass.getFlowClass(controllerService, flowMod));
        } catch(OpenflowException e) {
            log.error("Cannot delete flow entry!");
        }
    }

    /**
     * Adds the best effort entries, or removes them when the DSCP value is BE_TURN_OFF.
     * @param dpId Datapath id to push the best effort or null for all OF datapaths
     * @param value DSCP mark value of the session
     * @param vlanPcp VLAN Priority Code Point
     */
    private void addOrRemoveEdgeBestEffortEntries(DataPathId dpId, Integer value, Integer vlanPcp) {
        log.info("Invoked addEdgeBestEffortEntries dpid {}, dscp {}, pcp {}",
                new Object[]{dpId, value, vlanPcp});

        // A TreeSet removes duplicate datapath ids and processes them in sorted order.
        Set<DataPathId> datapaths = new TreeSet<DataPathId>();
        // With no controller service bound, the method returns before any datapath is looked at.
        if(controllerService == null) {
            return;
        }

        // A non-null dpId limits the work to that one datapath; a null dpId covers every datapath
        // the controller currently knows.
        if (dpId != null) {
            datapaths.add(dpId);
        } else {
            Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
            for (DataPathInfo dpInfo : dpInfos) {
                datapaths.add(dpInfo.dpid());
            }
        }

        // Datapaths this node is not master of are skipped before anything is queued; the master
        // check is not repeated inside the task.
        for (final DataPathId dp : datapaths) {
            //Check if current node is Active node or not for the datapath
            if (!haSvc.isMaster(dp)) {
                continue;
            }

            // Each datapath gets its own task on the single-thread executor, so an exception
            // thrown for one datapath does not stop the tasks of the others.
            singleThreadExecutorService.execute(new Runnable(){
                public void run() {
                    // The Integer value is unboxed and compared with 64. For example, a
                    // best-effort setting with DSCP 64 deletes the entry on each master datapath,
                    // while DSCP 0 with PCP 1 installs an entry that rewrites DSCP to 0 and uses
                    // queue or PCP 1.
                    if (value != BE_TURN_OFF) {
                        configureEdgeDSCPRemarkingToBE(dp, value, vlanPcp);
                    } else {
                        deleteStaticBEEntry(dp);
                    }
                }
            });
        }
    }

    /**
     * Configure edge DSCP rewriting (i.e, mark all external edges to best effort) and PCP marking.
     * @param datapathId Datapath id to push the entry to
     * @param value DSCP mark value of the session (e.g, default best effort 0x00)
     * @param vlanPcp VLAN Priority Code Point
     * @return true if the flow entry was sent
     */
    private boolean configureEdgeDSCPRemarkingToBE(DataPathId datapathId, Integer value, Integer vlanPcp) {
        // Uses the datapath's negotiated protocol version to build every message, action and
        // field.
        DataPathInfo dpInfo = controllerService.getDataPathInfo(datapathId);
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();

        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion,
                MessageType.FLOW_MOD, FlowModCommand.ADD);
        // A null DSCP falls back to DefaultDSCP.BEST_EFFORT.
        Action actionRewriteDSCP = ActionFactory.createAction(dpInfo.negotiated(),
                ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion,
                        OxmBasicFieldType.IP_DSCP,
                        value == null ? DefaultDSCP.BEST_EFFORT : value));
        // A SET_QUEUE action is used only when the datapath is above OpenFlow 1.0 and both
        // TableIdSelector checks are false; otherwise VLAN_PCP is set. A null PCP falls back to
        // DefaultVlanPcp.BEST_EFFORT. Example: with PCP 5, a datapath on 1.3 where both checks are
        // false gets queue 5, and a 1.0 datapath gets PCP 5.
        Action prioritizationAction = null;
        //queue on non provision, non Aruba LC switches above OF 1.0, vlan PCP marking otherwise
        if (!tableIdSelector.isProvisionDatapath(dpInfo) && !tableIdSelector.isArubaLC(dpInfo) &&
                dpInfo.negotiated().gt(ProtocolVersion.V_1_0)) {
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(),
                    ActionType.SET_QUEUE, QueueId.valueOf(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp));
        } else {
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(),
                    ActionType.SET_FIELD,
                    FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.VLAN_PCP,
                            vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp));
        }
        //For 1.2 flow entries configuration, match on EtherType is mandatory
        MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE,
                        EthernetType.IPv4));
        // createBEMatch rebuilds this same IPv4 EtherType match for deletion, so the two must be
        // changed together or DELETE_STRICT will no longer find the entry.
        Match immutableMatch = match.toImmutable();

        Action outputNormal =  ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT,
                Port.NORMAL);
        // Above 1.0 the actions are wrapped in an APPLY_ACTIONS instruction and outGroup is set to
        // ANY; on 1.0 the actions are attached directly to the flow mod. Output comes last so the
        // packet leaves the switch with its rewritten fields.
        if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
            InstrMutableAction instr = InstructionFactory.createMutableInstruction(
                    ofProtocolVersion, InstructionType.APPLY_ACTIONS)
                    .addAction(actionRewriteDSCP)
                    .addAction(prioritizationAction)
                    .addAction(outputNormal);
            flowMod.idleTimeout(IDLE_TIMEOUT)
                .hardTimeout(HARD_TIMEOUT)
                .bufferId(BufferId.NO_BUFFER)
                .cookie(COOKIE)
                .priority(FLOW_ENTRY_VEGA_BE_PRIO)
                .match(immutableMatch)
                .outGroup(GroupId.ANY)
                .flowModFlags(FLAGS)
                .addInstruction(instr.toImmutable());
        } else {
            flowMod.idleTimeout(IDLE_TIMEOUT)
                .hardTimeout(HARD_TIMEOUT)
                .bufferId(BufferId.NO_BUFFER)
                .cookie(COOKIE)
                .priority(FLOW_ENTRY_VEGA_BE_PRIO)
                .match(immutableMatch)
                .addAction(actionRewriteDSCP)
                .addAction(prioritizationAction)
                .flowModFlags(FLAGS)
                .addAction(outputNormal);
        }
        try {
            // The match is recorded only after the send succeeds, so a send that fails leaves no
            // record in either map.
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), datapathId,
                    vegaFlowClass.getFlowClass(controllerService, flowMod));
            addStaticBEMatchForLaterFlowDeletion(datapathId, immutableMatch);
            return true;
        } catch(OpenflowException e) {
            log.error("Cannot add flow entry for edge DSCP rewritting.");
            return false;
        }
    }

    /**
     * Keep the best effort entry match, locally and in the distributed cache, for later
     * deletion of the flow entry.
     * @param datapathId Datapath id of the entry
     * @param match Match of the entry
     */
    protected void addStaticBEMatchForLaterFlowDeletion(DataPathId datapathId, Match match) {
        // One record is kept per datapath, keyed by the dpid string; a later push for the same
        // datapath replaces the earlier record. Holding the local map's lock keeps the local put
        // and the distributed put together relative to the listener's updates.
        String key = "";
        synchronized(defaultBEFlows) {
            key = datapathId.toString();
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            defaultBEFlows.put(key, flowEntryInfo);
            // When the match cannot be converted to JSON, only the local map is updated.
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
               defaultBEFlowsDistCache.put(key, entry);
            }
        }
    }

    /**
     * Pairs the dpid string with the JSON form of the match; returns null when encoding throws.
     */
    private Pair<String, String> getDpidMatchPair(DataPathId dpid, Match match) {
        try {
            String flowmod = getJsonMatch(match);
            return Pair.valueOf(dpid.toString(), flowmod);
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * An event with no source node counts as remote, so its change is applied to the local map.
     */
    boolean isLocal(EntryEvent<?, ?> entry) {
        Node source = entry.getSource();
        if (source == null) {
            return false;
        }
        return source.isLocal();
    }

    /**
     * Reverses getDpidMatchPair(DataPathId, Match): the JSON is decoded back into a Match and the
     * string back into a DataPathId. A failure is logged and returns null.
     */
    Pair<DataPathId, Match> getDpidMatchPair(Pair<String, String> val) {
        try {
            String match = val.getSecond();
            Match m = getMatchJson(match);
            DataPathId dpid = DataPathId.valueOf(val.getFirst());
            return Pair.valueOf(dpid, m);
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private Match getMatchJson(String match) {
        try {
            // Decodes the full flow mod JSON and keeps only its match; every other field is
            // discarded.
            OfmFlowModCodec codec =
                    (OfmFlowModCodec)OfJsonFactory.instance().codec(OfmFlowMod.class);
            return codec.decode(match).getMatch();
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private String getJsonMatch(Match match) {
        try {
            // The codec encodes flow mods, not matches, so the match is wrapped in an ADD flow
            // mod. Its table id, priority and other fields are only fillers there, because
            // getMatchJson reads back nothing but the match.
            OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(match.getVersion(),
                    MessageType.FLOW_MOD);
            TableId tableId = TableId.valueOf(100);
            // The match's own version picks the branch: only versions above 1.0 get a table id and
            // outGroup.
            if (match.getVersion().gt(ProtocolVersion.V_1_0)) {
                flowMod.idleTimeout(IDLE_TIMEOUT)
                    .hardTimeout(HARD_TIMEOUT)
                    .tableId(tableId)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(FLOW_ENTRY_VEGA_PRIO)
                    .match(match)
                    .outGroup(GroupId.ANY)
                    .flowModFlags(FLAGS)
                    .command(FlowModCommand.ADD);
            } else {
                flowMod.idleTimeout(IDLE_TIMEOUT)
                    .hardTimeout(HARD_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(FLOW_ENTRY_VEGA_PRIO)
                    .match(match)
                    .flowModFlags(FLAGS)
                    .command(FlowModCommand.ADD);
            }
            OfmFlowModCodec codec = (OfmFlowModCodec) OfJsonFactory.instance().codec(OfmFlowMod.class);
            return codec.encode(flowMod, true);
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Specify DSCP and PCP values for a media type. Control and best effort changes
     * re-apply the best effort entries.
     * @param dscp DSCP mark/s for requested media
     */
    @Override
    public void configureDscpValues(DscpDTO dscp) {
        log.info("Invoked configureDscpValues {}", dscp);
        // A null setting is ignored.
        if (dscp == null) {
            return;
        }

        // Stored settings are keyed by the media type's value, so a new setting replaces the
        // earlier one for the same type.
        DscpDTO prevDSCP = previousDSCPValues.get(dscp.getMediaType().getValue());
        Integer previousValue = null;
        Integer previousVlanPcp = null;
        if (prevDSCP != null) {
            previousValue = prevDSCP.getDscpValue();
            previousVlanPcp = prevDSCP.getVlanPcp();
        }
        Integer value = dscp.getDscpValue();
        Integer vlanPcp = dscp.getVlanPcp();
        SessionMediaType mediaType = dscp.getMediaType();

        // An unchanged setting is skipped. Null PCPs count as equal, so a previous (DSCP 0, PCP
        // null) followed by a new (0, null) returns here, while a new (0, 3) carries on.
        if (value.equals(previousValue)
                && (vlanPcp == null ? previousVlanPcp == null : vlanPcp.equals(previousVlanPcp))) {
            //Input DSCP and PCP values are the same as the previously saved ones
            return;
        }
        switch(mediaType) {
            // A CONTROL change is stored but does not push its own values. Instead the stored
            // BEST_EFFORT values are re-applied to every datapath, and nothing is pushed if no
            // best-effort setting has been stored yet.
            case CONTROL:
                previousDSCPValues.put(mediaType.getValue(), dscp);
                //re-apply the best effort entries
                DscpDTO beDSCP = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
                if (beDSCP != null) {
                    this.addOrRemoveEdgeBestEffortEntries(null, beDSCP.getDscpValue(),
                            beDSCP.getVlanPcp());
                }
                break;
            // A BEST_EFFORT setting is stored, then pushed to every master datapath; a DSCP of
            // BE_TURN_OFF removes the entries instead.
            case BEST_EFFORT:
                previousDSCPValues.put(mediaType.getValue(), dscp);
                this.addOrRemoveEdgeBestEffortEntries(null, value, vlanPcp);
                break;
            // Settings for other media types are neither stored nor applied, so repeating one of
            // them never reaches the unchanged-value shortcut.
            default:
                break;
        }
    }

    /**
     * Returns the error message if any of the four listed references is unbound; null means
     * healthy.
     */
    private String areServicesHealthy() {
        String healthy = null;

        if(controllerService == null || appService == null
                || coordinationService == null || devOwnerService == null) {
            healthy = BEManager.BE_MGR_SERVICE_ERROR;
        }

        return healthy;
    }

    private void processDeviceOwnerEvent(DeviceOwnerEvent dataPathEvent) {
        DataPathId dpid = dataPathEvent.dataPathId();
        // An event without a datapath id is logged and dropped.
        if (dpid == null) {
            log.error("DataPathId is NULL returned from infrastructure device owner event type {}",
                    dataPathEvent.type());
            return;
        }
        switch (dataPathEvent.type()) {
            // On gaining ownership, only that datapath gets the stored best-effort setting. If
            // none has been stored, nothing is pushed; this differs from app events, which fall
            // back to default values.
            case OWNERSHIP_ACQUIRED:
                log.info("[QoS] Device ownership acquired {} ", dpid);
                DscpDTO beDSCP = previousDSCPValues.get(SessionMediaType.BEST_EFFORT
                        .getValue());
                Integer dscpValue = null;
                Integer beVlanPcp = null;
                if (beDSCP != null) {
                    dscpValue = beDSCP.getDscpValue();
                    beVlanPcp = beDSCP.getVlanPcp();
                    addOrRemoveEdgeBestEffortEntries(dpid, dscpValue, beVlanPcp);
                }
                break;
            // Losing ownership only logs: the entry stays on the switch and its records stay in
            // both maps.
            case OWNERSHIP_LOST:
                log.info("[QoS] Device ownership lost {} ", dpid);
                break;
            default:
                break;
        }
    }

    protected void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }
    protected void setVegaFlowClass(VegaFlowClass vegaFlowClass) {
        this.vegaFlowClass = vegaFlowClass;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }

    protected void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void setDevOwnerService(DeviceOwnerService devOwnerService) {
        this.devOwnerService = devOwnerService;
    }

    protected void setHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected ExecutorService getSingleThreadExecutorService() {
        return singleThreadExecutorService;
    }

    /**
     * Returns the live map itself, so changes made by callers affect this manager's state.
     */
    public Map<String, Pair<DataPathId, Match>> getDefaultBEFlows() {
        return defaultBEFlows;
    }

    /**
     * A map set before activation is kept, because activate creates one only when the field is
     * null.
     */
    public void setDefaultBEFlows(Map<String, Pair<DataPathId, Match>> defaultBEFlows) {
        this.defaultBEFlows = defaultBEFlows;
    }

    public void setPreviousDSCPValues(Map<String, DscpDTO> previousDSCPValues) {
        this.previousDSCPValues = previousDSCPValues;
    }

    protected DevOwnerListener getDevOwnerListener() {
        return devOwnerListener;
    }

    class AppEvtListener implements AppEventListener {
        @Override
        public void handleAppEvent(ApplicationEventType eventType, Application app) {
            // Events for other applications are ignored; the id comparison ignores case.
            if (!app.id().equalsIgnoreCase("com.hp.lyncqos")) {
                return;
            }
            DscpDTO beDSCP = previousDSCPValues.get(SessionMediaType.BEST_EFFORT
                    .getValue());
            Integer dscpValue = null;
            Integer beVlanPcp = null;
            log.info("App event: {}", eventType);
            if (beDSCP != null) {
                dscpValue = beDSCP.getDscpValue();
                beVlanPcp = beDSCP.getVlanPcp();
            }
            //specify best effort if not specified
            if (dscpValue == null) {
                // When no best-effort setting is stored, the defaults are used:
                // DefaultDSCP.BEST_EFFORT and DefaultVlanPcp.BEST_EFFORT. A stored DSCP of
                // BE_TURN_OFF passes through unchanged, so INSTALLING or STARTED then removes
                // entries rather than adding them.
                dscpValue = DefaultDSCP.BEST_EFFORT;
            }
            if (beVlanPcp == null) {
                beVlanPcp = DefaultVlanPcp.BEST_EFFORT;
            }

            switch(eventType) {
                // INSTALLING and STARTED push the entry to every datapath this node is master of,
                // through the executor.
                case INSTALLING:
                    log.info("[QoS] App is being installed");
                    addOrRemoveEdgeBestEffortEntries(null, dscpValue, beVlanPcp);
                    break;
                case STARTED:
                    log.info("[QoS] App is being started");
                    addOrRemoveEdgeBestEffortEntries(null, dscpValue, beVlanPcp);
                    break;
                // UNINSTALLING, UPGRADING and DISABLING delete on the event thread, not through
                // the executor, and only on master datapaths. The stored settings and the recorded
                // matches are left as they are.
                case UNINSTALLING:
                    log.info("[QoS] App is uninstalling");
                    deleteStaticBEEntries();
                    break;
                case UPGRADING:
                    log.info("[QoS] App is upgrading");
                    deleteStaticBEEntries();
                    break;
                case DISABLING:
                    log.info("[QoS] App is disabled");
                    deleteStaticBEEntries();
                    break;
                default:
                    break;
            }
        }
    }

    class DevOwnerListener implements DeviceOwnerListener {
        @Override
        public void ownerChanged(final DeviceOwnerEvent event) {
            // Handled on the single-thread executor so that ownership changes run in order with
            // pending pushes. Any exception is caught and logged, so the task ends normally.
            singleThreadExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        processDeviceOwnerEvent(event);
                    } catch(Exception e) {
                        log.error("Failed to process device ownership event", e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    class HealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return BEManager.APP_ID;
        }

        @Override
        public Health health() {
            // A non-empty message logs an error event and reports critical health. Each poll made
            // while a reference is unbound logs the event again.
            String healthMsg = areServicesHealthy();
            if (healthMsg != null && healthMsg.length() != 0) {
                EventLogUtils.logErrorEvent(
                        String.format(BE_MGR_SERVICE_ERROR), EventLogArea.LYNCSERVICE
                );
                return Health.critical(healthMsg);
            } else {
                return Health.healthy();
            }
        }
    }

    /**
     * Copies best-effort records written to the distributed map by other controller instances into
     * the local map, under the same lock that addStaticBEMatchForLaterFlowDeletion uses.
     */
    class DefaultBEFlowsListener implements EntryListener<String, Pair<String, String>> {

        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry)) {
                return;
            }
            addOrUpdate(entry);
        }

        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry)) {
                return;
            }
            addOrUpdate(entry);
        }
        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();

            // Events with a null key or value, and values that fail to decode, leave the local map
            // untouched.
            if (key == null || val == null) {
                return;
            }

            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if (e != null) {
                synchronized(defaultBEFlows) {
                    defaultBEFlows.put(key, e);
                }
            }
        }

        /**
         * A removal made by another node deletes the local record under the same key; removals
         * made on this node are skipped.
         */
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry)) {
                return;
            }
            String key = entry.getKey();
            if (key != null) {
                synchronized(defaultBEFlows) {
                    defaultBEFlows.remove(key);
                }
            }
        }
    }
}
