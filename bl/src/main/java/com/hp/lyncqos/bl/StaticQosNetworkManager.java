/*
 * Programs and removes static QoS flows on OpenFlow switches for each configured policy. The work
 * is driven by policy settings events, license changes and calls for single datapaths. Most bulk
 * operations fan out one task per datapath that this node is master of onto a pooled executor,
 * while settings events and base-license grants run one at a time on a single-thread executor.
 * Each task turns a policy's traffic types into one flow-mod per port of each port range, or one
 * flow-mod without a port. Adds are sent as confirmed flow-mods whose switch reply is mapped to a
 * StaticQosFlowStatus, and deletes are sent unconfirmed as DELETE_STRICT. Progress goes to the
 * database service as a finished flag per policy and a row per policy and datapath carrying the
 * last status.
 */
package com.hp.lyncqos.bl;

import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.BAD_COMMAND;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.BAD_FLAGS;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.BAD_TABLE_ID;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.EPERM;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.EXCEPTION;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.IN_PROGRESS;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.SUCCESS;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.TABLE_FULL;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.TIMEOUT;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.UNKNOWN;
import static com.hp.lyncqos.model.dto.StaticQosFlowStatus.UNSUPPORTED_ACTION;
import static com.hp.of.lib.instr.ActionFactory.createAction;
import static com.hp.of.lib.instr.InstructionFactory.createMutableInstruction;
import static com.hp.of.lib.match.FieldFactory.createBasicField;
import static org.apache.felix.scr.annotations.ReferenceCardinality.MANDATORY_UNARY;
import static org.apache.felix.scr.annotations.ReferencePolicy.DYNAMIC;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.StaticQosNetworkService;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.api.StaticQosSettingsEventListener;
import com.hp.lyncqos.api.VegaLicenseChangeListener;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.bl.util.TableIdSelector;
import com.hp.lyncqos.dao.api.StaticQosDatabaseService;
import com.hp.lyncqos.model.dto.StaticQosFlowStatus;
import com.hp.lyncqos.model.dto.StaticQosIpAddress;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;
import com.hp.lyncqos.model.dto.StaticQosPortRange;
import com.hp.lyncqos.model.dto.StaticQosProtocol;
import com.hp.lyncqos.model.dto.StaticQosSettingsEvent;
import com.hp.lyncqos.model.dto.StaticQosTrafficType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.err.ECodeFlowModFailed;
import com.hp.of.lib.err.ErrorCode;
import com.hp.of.lib.err.ErrorType;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.DataPathMessageFuture;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageBatchFuture;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmError;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.SubnetMask;
import com.hp.util.ip.VlanId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class configures static QoS flow as per the infrastructure provider's qos policy specified.
 * 
 */
@Component
@Service
public class StaticQosNetworkManager implements StaticQosNetworkService,
                                         StaticQosSettingsEventListener,
                                         VegaLicenseChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosNetworkManager.class);

    /**
     * Dynamic references can be rebound on another thread while tasks are running, which is why
     * each reference field is volatile. The bind and unbind methods at the end of the class keep
     * these fields current.
     */
    @Reference(name = "ControllerService", cardinality = MANDATORY_UNARY, policy = DYNAMIC)
    private volatile ControllerService controllerService;

    @Reference(name = "VegaFlowClass", cardinality = MANDATORY_UNARY, policy = DYNAMIC)
    private volatile VegaFlowClass vegaFlowClass;

    @Reference(policy = DYNAMIC, cardinality = MANDATORY_UNARY)
    private volatile StaticQosService staticQosService;

    @Reference(policy = DYNAMIC, cardinality = MANDATORY_UNARY)
    private volatile LyncHAService lyncHAService;

    @Reference(policy = DYNAMIC, cardinality = MANDATORY_UNARY)
    private volatile StaticQosDatabaseService staticQosDatabaseService;

    @Reference(policy = DYNAMIC, cardinality = MANDATORY_UNARY)
    private volatile VegaLicensingService licensingService;

    /**
     * Created in activate and cleared in deactivate. The per-datapath addStaticQosFlows reads it
     * through getTableIdSelector to choose how the VLAN priority is rewritten, so that method
     * depends on the component being active.
     */
    private TableIdSelector tableIdSelector;

    /**
     * Log message texts. The [{}] placeholders are filled by SLF4J from the arguments, in order.
     */
    private static final String ACTIVATION_MSG = "Activating Static QOS NetworkManager";

    private static final String DEACTIVATION_MSG = "Deactivating Static QOS NetworkManager";

    private static final String CONTROLLER_SVC_NOT_AVAILABLE = "Controller service is not available";

    private static final String DATAPATH_INFO_NOT_FOUND = "Information not available for data path: [{}] from controller";

    private static final String FLOW_PUSH_FAILURE = "Failed to add static QOS flow. app name: [{}], traffic type: [{}], datapath: [{}]";

    private static final String FLOW_DELETE_ERROR = "Error while deleting static QOS flow. app name: [{}], traffic type: [{}], datapath: [{}]";

    private static final String STATIC_QOS_SETTTINGS_EVENT_INFO = "static QOS settings change event recieved, evt type: [{}], app name: [{}]";

    private static final String UNABLE_TO_GET_ALL_STATIC_QOS_POLICIES = "Unable to get all static QOS policies";

    private static final String DATAPATH_READY_FLOW_ADD_MSG = "Data path: [{}] connected, adding static QOS policy flows";

    private static final String APP_NOT_LICENSED = "App is not licensed. Static QOS flows will not be programmed";

    private static final String APP_BASE_LICENSE_ADDED = "App base license added. Adding static flows for configured static QOS policies (if any)";

    private static final String LICENSE_DEACTIVATED = "App license deactivated. Deleting static flows for configured static QOS policies (if any)";

    private static final String LICENSE_EXPIRED ="license deactivated. Deleting static flows for configured static QOS policies (if any)";

    private static final String CLIENT_OPTIONS = "Either client details (IP address or port) specified or bi-directional is enabled";

    private static final String SERVER_OPTIONS = "Either server details (IP address or port) specified or bi-directional is enabled";

    private static final String NO_OPTIONS_GIVEN = "No details specified (server or client)";

    /**
     * Names handed to NamedThreadFactory for the pooled threads and for the single event thread.
     */
    private static final String THREAD_POOL_FACTORY_NAME = "VegaStaticQosThreadPool";

    private static final String SINGLE_THREAD_FACTORY_NAME= "VegaStaticQosSingleThread";

    /**
     * Pool sizing is 4 core threads, at most 16, with idle threads above the core count reclaimed
     * after 60 seconds. The pool's queue is an unbounded LinkedBlockingQueue. ThreadPoolExecutor
     * starts threads beyond the core count only when the queue refuses a task, and this queue
     * never refuses one, so at most 4 pool threads run and extra tasks wait in the queue.
     */
    private static final int CORE_THREAD_POOL_SIZE = 4;

    private static final int MAX_THREAD_POOL_SIZE = 16;

    private static final int KEEP_ALIVE_TIME = 60;

    /**
     * Single-thread executor that runs settings events and base-license grants one at a time, in
     * arrival order. It is null while shut down.
     */
    private ExecutorService executorService = null;

    /**
     * Pool that runs flow programming tasks in parallel, one per datapath or one per policy. It is
     * null while shut down.
     */
    private ExecutorService executorServicePool = null;

    /**
     * activate component.
     */
    @Activate
    public void activate() {
        LOGGER.info(ACTIVATION_MSG);
        // A new selector is created on each activation, and deactivate drops it.
        tableIdSelector = new TableIdSelector();
        // Only the leader asks the database service to delete everything except the configured
        // policies, and it does so before any work starts. Followers leave the stored rows alone.
        // lyncHAService is used here without a null check, so it must already be bound.
        if (lyncHAService.getRole() == SystemRole.LEADER) {
            deleteAllStaticQosPolicyExceptConfig();
        }
        // The executors are created before the listeners are registered, because a listener
        // callback may arrive at once and submit work to them.
        initExecutorServices();
        if (staticQosService != null) {
            staticQosService.addListener(this);
        }
        if (licensingService != null) {
            licensingService.addListener(this);
        }
    }

    /**
     * deactivate component.
     */
    @Deactivate
    public void deactivate() {
        LOGGER.info(DEACTIVATION_MSG);
        // Listeners are removed before the executors are shut down, so no new callback tries to
        // submit to an executor that is being discarded.
        if (staticQosService != null) {
            staticQosService.removeListener(this);
        }
        if (licensingService != null) {
            licensingService.removeListener(this);
        }
        // shutdownNow interrupts running tasks and drops queued ones, and nothing here waits for
        // them to end.
        shutdownExecutorServices();
        tableIdSelector = null;
    }

    /**
     * Each executor is created only when its field is null. Calling this after
     * shutdownExecutorServices recreates both executors, and calling it while they exist changes
     * nothing.
     */
    private void initExecutorServices() {
        if (executorServicePool == null) {
            executorServicePool = new ThreadPoolExecutor(
                    CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    NamedThreadFactory.namedThreads(THREAD_POOL_FACTORY_NAME));
        }

        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor (
                    NamedThreadFactory.namedThreads(SINGLE_THREAD_FACTORY_NAME));
        }
    }

    /**
     * Both executors are stopped with shutdownNow and their fields set to null. Any work submitted
     * later needs initExecutorServices first. Running tasks notice the interrupt only where the
     * code they run checks for it, for example in blocking waits.
     */
    private void shutdownExecutorServices() {
        if (executorService != null) {
            executorService.shutdownNow();
        }

        if (executorServicePool != null) {
            executorServicePool.shutdownNow();
        }
        executorService = null;
        executorServicePool = null;
    }

    /**
     * Asks all the data paths to add Qos flows configured for a Provider.
     * 
     * @param policy The QoS policy
     */
    public void addStaticQosFlows(final StaticQosPolicy policy) {
        // Without a license nothing is pushed, and the policy's finished flag is left untouched.
        if(noLicense()) {
            return;
        }
        Set<DataPathInfo> datapaths = getAllDataPaths();
        // With no datapaths the method returns before any status is written, so the finished flag
        // stays as the caller left it.
        if (datapaths.isEmpty()) {
            return;
        }

        List<Future<?>> tasks = new ArrayList<Future<?>>();

        for (DataPathInfo dpInfo : datapaths) {
            // Only datapaths this controller is master of get flows. If the HA service is unbound,
            // every datapath is treated as mastered.
            if (lyncHAService != null && !lyncHAService.isMaster(dpInfo.dpid())) {
                continue;
            }
            final DataPathInfo dpInfoFinal = dpInfo;
            // One pooled task runs per datapath. Each task writes IN_PROGRESS for its datapath,
            // pushes every traffic type, then overwrites the row with the final status. For
            // example, the row ends as TABLE_FULL if the switch rejected a flow for lack of room.
            tasks.add(executorServicePool.submit(new Runnable() {
                @Override
                public void run() {
                    updateStaticQosPolicyForDpid(policy, dpInfoFinal, IN_PROGRESS);

                    StaticQosFlowStatus status = addStaticQosFlows(dpInfoFinal, policy);

                    updateStaticQosPolicyForDpid(policy, dpInfoFinal, status);
                }
            }));
        }

        // Blocks the calling thread until every datapath task has ended. This ensures the finished
        // flag below is written only after each datapath holds its final status.
        wait(tasks);

        setQosPolicyStatus(policy.getAppName(), true);
    }

    /**
     * Asks all the data paths to delete Qos flows configured for a Provider.
     * 
     * @param policy The QoS policy
     */
    public void deleteStaticQosFlows(final StaticQosPolicy policy) {

        // Unlike the add path, no license check is made here, so deletion goes ahead even when
        // unlicensed.
        Set<DataPathInfo> datapaths = getAllDataPaths();
        if (datapaths.isEmpty()) {
            return;
        }

        List<Future<?>> tasks = new ArrayList<Future<?>>();

        for (DataPathInfo dpInfo : datapaths) {
            if (lyncHAService != null && !lyncHAService.isMaster(dpInfo.dpid())) {
                continue;
            }

            final DataPathInfo dpInfoFinal = dpInfo;

            tasks.add(executorServicePool.submit(new Runnable() {
                @Override
                public void run() {
                    // Per-datapath deletion logs its own errors and returns no status, so deletes
                    // write nothing to the per-datapath rows.
                    deleteStaticQosFlows(dpInfoFinal, policy);
                }
            }));
        }

        // Blocks until every deletion task has ended, so the caller can rely on all flow-mods
        // having been handed over.
        wait(tasks);
    }

    /**
     * Asks all the data paths to add Qos flows configured for all the Providers.
     */
    @Override
    public void addStaticQosFlows() {
        if(noLicense()) {
            return;
        }
        // Returns an empty list when the policy service throws, so a read failure ends here like
        // having no policies.
        final List<StaticQosPolicy> staticQosPolicyList = getAllStaticQosPolicies();
        if (staticQosPolicyList.isEmpty()) {
            return;
        }

        Set<DataPathInfo> datapaths = getAllDataPaths();
        // With no connected datapaths there is nothing to program, so each policy is marked
        // finished straight away.
        if (datapaths.isEmpty()) {
            for (StaticQosPolicy policy : staticQosPolicyList) {
                setQosPolicyStatus(policy.getAppName(), true);
            }
            return;
        }

        // All policies are marked unfinished before any task starts. They are marked finished
        // again only after every task has ended.
        for (StaticQosPolicy policy : staticQosPolicyList) {
            setQosPolicyStatus(policy.getAppName(), false);
        }

        List<Future<?>> tasks = new ArrayList<Future<?>>();

        final List<StaticQosPolicy> staticQosPolicyListFinal = staticQosPolicyList;

        for (DataPathInfo dpInfo : datapaths) {
            if (lyncHAService != null && !lyncHAService.isMaster(dpInfo.dpid())) {
                continue;
            }

            final DataPathInfo dpInfoFinal = dpInfo;

            // One task runs per datapath and handles the policies in list order. Policies for the
            // same datapath are programmed one after another, while different datapaths proceed in
            // parallel. A failure in one policy does not stop the next; it is only recorded in
            // that policy's row for the datapath.
            tasks.add(executorServicePool.submit(new Runnable() {
                @Override
                public void run() {
                    for (StaticQosPolicy policy : staticQosPolicyListFinal) {
                        updateStaticQosPolicyForDpid(policy, dpInfoFinal, IN_PROGRESS);

                        StaticQosFlowStatus status =
                                addStaticQosFlows(dpInfoFinal, policy);

                        updateStaticQosPolicyForDpid(policy, dpInfoFinal, status);
                    }
                }
            }));
        }

        wait(tasks);

        for (StaticQosPolicy policy : staticQosPolicyListFinal) {
            setQosPolicyStatus(policy.getAppName(), true);
        }
    }

    /**
     * Asks all the data paths to delete Qos flows configured for all the Providers.
     */
    @Override
    public void deleteStaticQosFlows() {
        // Order matters here. Both executors are shut down first, which interrupts queued or
        // running add tasks before flows are removed. They are still null when this method
        // returns, and the license callbacks recreate them afterwards.
        shutdownExecutorServices();
        // The database is cleared of everything except the configured policies before any flow is
        // deleted.
        deleteAllStaticQosPolicyExceptConfig();
        List<StaticQosPolicy> staticQosPolicyList = null;
        try {
            // The policies are read straight from the service rather than through
            // getAllStaticQosPolicies. A read failure therefore returns at once, and a null result
            // is also handled below.
            staticQosPolicyList = staticQosService.getAllStaticQosPolicy();
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
            LOGGER.error(UNABLE_TO_GET_ALL_STATIC_QOS_POLICIES);
            return;
        }

        if (staticQosPolicyList == null || staticQosPolicyList.isEmpty()) {
            return;
        }
        Set<DataPathInfo> datapaths = getAllDataPaths();
        if (datapaths.isEmpty()) {
            return;
        }

        // Deletes run one after another on the calling thread, because the pool has just been shut
        // down. Policy is the outer loop, so each policy is removed from every mastered datapath
        // before the next policy starts.
        for (StaticQosPolicy policy : staticQosPolicyList) {
            for (DataPathInfo dpInfo : datapaths) {
                if (lyncHAService != null && !lyncHAService.isMaster(dpInfo.dpid())) {
                    continue;
                }
                deleteStaticQosFlows(dpInfo, policy);
            }
        }
    }

    /**
     * Pushes flows for every traffic type of the policy to one datapath and returns the status
     * described above its return. Every traffic type needs non-null client and server port-range
     * lists and a protocol, because size() and getValue() are called on them without checks.
     */
    StaticQosFlowStatus addStaticQosFlows(DataPathInfo dpInfo, StaticQosPolicy policy) {
        StaticQosFlowStatus status = SUCCESS;
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
        // True when the selector reports either of these datapath kinds. In that case
        // addStaticQosFlow rewrites VLAN_PCP directly instead of choosing an output queue.
        final boolean arubaDataPath = getTableIdSelector().isProvisionDatapath(dpInfo)
                || getTableIdSelector().isArubaLC(dpInfo) ;

        String appName = policy.getAppName();
        String trafficTypeName;
        Integer dscp;
        Integer vlanPcp;
        StaticQosProtocol protocol;
        List<StaticQosPortRange> clientPortRanges;
        List<StaticQosPortRange> serverPortRanges;
        StaticQosIpAddress clientAddress;
        StaticQosIpAddress serverAddress;
        Integer vlanId;
        boolean biDirectional = false;

        for (StaticQosTrafficType trafficType : policy.getTrafficTypes()) {
            trafficTypeName = trafficType.getName();
            dscp = trafficType.getDscp();
            vlanPcp = trafficType.getVlanPcp();
            protocol = trafficType.getProtocol();
            clientPortRanges = trafficType.getClientPortRanges();
            serverPortRanges = trafficType.getServerPortRanges();
            clientAddress = trafficType.getClientAddress();
            serverAddress = trafficType.getServerAddress();
            vlanId = trafficType.getVlanId();
            biDirectional = trafficType.getBiDirectional();

            // An address whose toString is empty counts as absent. When neither side has an
            // address or a port range, a single flow is pushed that matches only the protocol,
            // plus the VLAN if one is set. For example, UDP with DSCP 46 marks all IPv4 UDP
            // traffic.
            if (((serverAddress == null) || (serverAddress.toString().equals(""))) &&
                    ((clientAddress == null) || (clientAddress.toString().equals(""))) &&
                        serverPortRanges.size() == 0 && clientPortRanges.size() == 0) {
                LOGGER.debug(NO_OPTIONS_GIVEN);
                status =
                        addStaticQosFlowsForPortRange(dpInfo.dpid(),
                                                      ofProtocolVersion, arubaDataPath,
                                                      appName, trafficTypeName, null, null,
                                                      protocol.getValue(), null,
                                                      dscp, vlanPcp, vlanId);
            } else {
                // Server-side flows are built when a server address or server port range is given,
                // or when bi-directional is on, even if the server side is empty. The server is
                // the source and the client the destination, and each port is matched as a source
                // port. These flows therefore catch traffic sent from the server's ports.
                if ((serverAddress != null && !serverAddress.toString().equals("")) ||
                        (serverPortRanges.size() != 0) || biDirectional) {
                    LOGGER.info(SERVER_OPTIONS);
                    // Empty addresses become null here, so addStaticQosFlowsForPortRange leaves
                    // that IP field out of the match.
                    if (serverAddress != null && serverAddress.toString().equals("")) {
                        serverAddress = null;
                    }
                    if (clientAddress != null && clientAddress.toString().equals("")) {
                        clientAddress = null;
                    }
                    // Ranges are pushed in turn, and the loop stops at the first range that fails.
                    // For example, ranges 5060-5061 and 5070-5070 produce three flows when all
                    // succeed.
                    if (serverPortRanges.size() != 0) {
                        for (StaticQosPortRange serverPortRange : serverPortRanges) {
                            status =
                                    addStaticQosFlowsForPortRange(dpInfo.dpid(),
                                                                  ofProtocolVersion, arubaDataPath,
                                                                  appName, trafficTypeName,
                                                                  serverAddress, clientAddress, protocol.getValue(),
                                                                  serverPortRange,
                                                                  dscp, vlanPcp, vlanId);
                            if (status.isFailure()) {
                                break;
                            }
                        }
                    } else {
                        status =
                                addStaticQosFlowsForPortRange(dpInfo.dpid(),
                                                              ofProtocolVersion, arubaDataPath,
                                                              appName, trafficTypeName,
                                                              serverAddress, clientAddress, protocol.getValue(), null,
                                                              dscp, vlanPcp, vlanId);
                    }
                }
                // A server-side failure returns before any client-side flow is tried.
                if (status.isFailure()) {
                    return status;
                }
                // Client-side flows swap the roles: client as source, server as destination,
                // client ports as source ports. With bi-directional on and only a server address
                // given, this still adds a flow whose destination is the server and which has no
                // port match.
                if (((clientAddress != null && !clientAddress.toString().equals("")) ||
                        (clientPortRanges.size() != 0)) || biDirectional) {
                    LOGGER.info(CLIENT_OPTIONS);
                    if (clientAddress != null && clientAddress.toString().equals("")) {
                        clientAddress = null;
                    }
                    if (serverAddress != null && serverAddress.toString().equals("")) {
                        serverAddress = null;
                    }

                    if (clientPortRanges.size() != 0) {
                        for (StaticQosPortRange clientPortRange : clientPortRanges) {
                            status =
                                    addStaticQosFlowsForPortRange(dpInfo.dpid(),
                                                                  ofProtocolVersion, arubaDataPath,
                                                                  appName, trafficTypeName,
                                                                  clientAddress, serverAddress, protocol.getValue(),
                                                                  clientPortRange,
                                                                  dscp, vlanPcp, vlanId);
                            if (status.isFailure()) {
                                break;
                            }
                        }
                    } else {
                        status =
                                addStaticQosFlowsForPortRange(dpInfo.dpid(),
                                                              ofProtocolVersion, arubaDataPath,
                                                              appName, trafficTypeName,
                                                              clientAddress, serverAddress,protocol.getValue(), null,
                                                              dscp, vlanPcp, vlanId);
                    }
                }
            }
            // Stops at the first traffic type that fails, and later traffic types are not
            // attempted. Flows already pushed for earlier traffic types stay on the switch.
            if (status.isFailure()) {
                return status;
            }
        }

        // The returned status is that of the first failed flow push, or of the last push when all
        // traffic types of the policy succeeded.
        return status;
    }


    /**
     * Pushes one flow per port in the range, or a single flow without a port when portRange is
     * null. The protocol string is compared exactly with "TCP", so any other value, including
     * "tcp", is treated as UDP. A null vlanId leaves VLAN out of the match.
     */
    private StaticQosFlowStatus
        addStaticQosFlowsForPortRange(
            DataPathId dpId, ProtocolVersion openflowVersion,
                    boolean provisionDataPath, String appName, String trafficTypeName,
                              StaticQosIpAddress srcAddress,
                              StaticQosIpAddress destAddress,
                              String protocol,
                              StaticQosPortRange portRange,
                              Integer dscp, Integer vlanPcp, Integer vlanId) {
        StaticQosFlowStatus status = SUCCESS;
        IpAddress srcIp = null;
        IpAddress destIp = null;
        SubnetMask srcIpMask = null;
        SubnetMask destIpMask = null;
        VlanId vlanID = null;
        IpProtocol ipProtocol = protocol.equals("TCP")? IpProtocol.TCP : IpProtocol.UDP;


        if (vlanId != null) {
            vlanID = VlanId.valueOf(vlanId);
        }

        if (srcAddress != null) {
            srcIp = srcAddress.getIp();
            srcIpMask = srcAddress.getMask();
        }

        if (destAddress != null) {
            destIp = destAddress.getIp();
            destIpMask = destAddress.getMask();
        }

        if (portRange != null) {
            // The range is inclusive at both ends. Start 16384 and end 16387 send four flow-mods
            // in sequence, each waiting for its reply before the next. If start is greater than
            // end, no flow is sent and SUCCESS is returned.
            for (int port = portRange.getStart(); port <= portRange.getEnd(); port++) {
                try {
                    status = addStaticQosFlow(dpId, openflowVersion, provisionDataPath,
                                srcIp, srcIpMask, destIp, destIpMask, ipProtocol, port,
                                dscp, vlanPcp, vlanID);
                    // Returns at the first port that fails. Flows already added for earlier ports
                    // of the range stay on the switch.
                    if (status.isFailure()) {
                        LOGGER.info("Flow push failure status: {}",status.toString());
                        LOGGER.error(FLOW_PUSH_FAILURE, appName, trafficTypeName, dpId.toString());
                        return status;
                    }
                } catch (Exception e) {
                    LOGGER.info("Exception: {}",e.getMessage());
                    LOGGER.error(FLOW_PUSH_FAILURE, appName, trafficTypeName, dpId.toString());
                    // An exception thrown while building or sending the flow is turned into
                    // EXCEPTION rather than propagated, so callers only have to handle status
                    // values.
                    status = EXCEPTION;
                    LOGGER.info("Flow push failure status: {}",status.toString());
                    return status;
                }
            }
        } else {
            try {
                // The value -1 tells addStaticQosFlow to add no source-port field, so the flow
                // covers every port of the protocol.
                status = addStaticQosFlow(dpId, openflowVersion, provisionDataPath,
                            srcIp, srcIpMask, destIp, destIpMask, ipProtocol, -1,
                            dscp, vlanPcp, vlanID);
                if (status.isFailure()) {
                    LOGGER.info("Flow push failure status: {}",status.toString());
                    LOGGER.error(FLOW_PUSH_FAILURE, appName, trafficTypeName, dpId.toString());
                }
            } catch (Exception e) {
                LOGGER.info("Exception: {}", e.getMessage());
                LOGGER.error(FLOW_PUSH_FAILURE, appName, trafficTypeName, dpId.toString());
                status = EXCEPTION;
                LOGGER.info("Flow push failure status: {}",status.toString());
            }
        }

        return status;
    }

    /**
     * Removes the flows of each traffic type of the policy from one datapath. Unlike the add path,
     * it handles the client side before the server side, keeps going after errors and returns
     * nothing.
     */
    void deleteStaticQosFlows(DataPathInfo dpInfo, StaticQosPolicy policy) {
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();

        String appName = policy.getAppName();
        String trafficTypeName;
        StaticQosProtocol protocol;
        List<StaticQosPortRange> clientPortRanges;
        List<StaticQosPortRange> serverPortRanges;
        StaticQosIpAddress clientAddress;
        StaticQosIpAddress serverAddress;
        Integer vlanId;
        boolean biDirectional = false;

        for (StaticQosTrafficType trafficType : policy.getTrafficTypes()) {
            trafficTypeName = trafficType.getName();
            protocol = trafficType.getProtocol();
            clientPortRanges = trafficType.getClientPortRanges();
            serverPortRanges = trafficType.getServerPortRanges();
            clientAddress = trafficType.getClientAddress();
            serverAddress = trafficType.getServerAddress();
            vlanId = trafficType.getVlanId();
            biDirectional = trafficType.getBiDirectional();

            // An empty address counts as absent. With no address and no port range on either side,
            // one flow matching only the protocol and the optional VLAN is deleted.
            if (((serverAddress == null) || (serverAddress.toString().equals(""))) &&
                    ((clientAddress == null) || (clientAddress.toString().equals(""))) &&
                        serverPortRanges.size() == 0 && clientPortRanges.size() == 0) {
                deleteStaticQosFlowsForPortRange(dpInfo.dpid(), ofProtocolVersion, appName,
                                trafficTypeName, null, null, protocol.getValue(),
                                null, vlanId);
            } else {
                // The sides are chosen by the same tests as on the add side. Here an empty address
                // is set to null only in the branch without port ranges.
                if (((clientAddress != null && !clientAddress.toString().equals("")) ||
                        (clientPortRanges.size() != 0)) || biDirectional) {
                    if (clientPortRanges.size() != 0) {
                        for (StaticQosPortRange clientPortRange : clientPortRanges) {
                            deleteStaticQosFlowsForPortRange(dpInfo.dpid(), ofProtocolVersion,
                                            appName, trafficTypeName, clientAddress, serverAddress,
                                            protocol.getValue(), clientPortRange, vlanId);
                        }
                    } else {
                        if (clientAddress != null && clientAddress.toString().equals("")) {
                            clientAddress = null;
                        }
                        deleteStaticQosFlowsForPortRange(dpInfo.dpid(), ofProtocolVersion,
                                        appName, trafficTypeName, clientAddress, serverAddress,
                                        protocol.getValue(), null, vlanId);
                    }
                }
                if ((serverAddress != null && !serverAddress.toString().equals("")) ||
                        (serverPortRanges.size() != 0) || biDirectional) {
                    if (serverPortRanges.size() != 0) {
                        for (StaticQosPortRange serverPortRange : serverPortRanges) {
                            deleteStaticQosFlowsForPortRange(dpInfo.dpid(), ofProtocolVersion,
                                            appName, trafficTypeName, serverAddress, clientAddress,
                                            protocol.getValue(), serverPortRange, vlanId);
                        }
                    } else {
                        if (serverAddress != null && serverAddress.toString().equals("")) {
                            serverAddress = null;
                        }
                        deleteStaticQosFlowsForPortRange(dpInfo.dpid(), ofProtocolVersion,
                                        appName, trafficTypeName, serverAddress, clientAddress,
                                        protocol.getValue(), null, vlanId);
                    }
                }
            }
        }
    }

    /**
     * Sends one DELETE_STRICT flow-mod per port in the inclusive range, or one without a port
     * match when portRange is null. An exception for one port is logged, and the remaining ports
     * are still tried.
     */
    private void deleteStaticQosFlowsForPortRange(DataPathId dpId, ProtocolVersion ofProtocolVersion,
                    String appName, String trafficTypeName,
                    StaticQosIpAddress srcAddress, StaticQosIpAddress destAddress, String protocol,
                    StaticQosPortRange portRange, Integer vlanId) {

        IpAddress srcIp = null;
        IpAddress destIp = null;
        SubnetMask srcIpMask = null;
        SubnetMask destIpMask = null;
        VlanId vlanID = null;
        // Same mapping as the add path: only the exact string "TCP" selects TCP, and anything else
        // selects UDP.
        IpProtocol ipProtocol = protocol.equals("TCP")? IpProtocol.TCP : IpProtocol.UDP;

        if (vlanId != null) {
            vlanID = VlanId.valueOf(vlanId);
        }

        if (srcAddress != null) {
            srcIp = srcAddress.getIp();
            srcIpMask = srcAddress.getMask();
        }

        if (destAddress != null) {
            destIp = destAddress.getIp();
            destIpMask = destAddress.getMask();
        }

        if (portRange != null) {
            for (int port = portRange.getStart(); port <= portRange.getEnd(); port++) {
                try {
                    deleteStaticQosFlow(dpId, ofProtocolVersion, srcIp, srcIpMask,
                                    destIp, destIpMask, ipProtocol, port, vlanID);
                } catch (Exception e) {
                    LOGGER.info("Exception: {}", e.getMessage());
                    LOGGER.error(FLOW_DELETE_ERROR, appName, trafficTypeName, dpId.toString());
                }
            }
        } else {
            try {
                deleteStaticQosFlow(dpId, ofProtocolVersion, srcIp, srcIpMask,
                                            destIp, destIpMask, ipProtocol, -1, vlanID);
            } catch (Exception e) {
                LOGGER.info("Exception: {}", e.getMessage());
                LOGGER.error(FLOW_DELETE_ERROR, appName, trafficTypeName, dpId.toString());
            }
        }
    }

    /**
     * Adds Qos flows configured for a Provider given it's policy to a Data Path.
     *
     * @param dpId The datapath ID
     * @param openflowVersion The openflow version of the datapath
     * @param arubaDataPath true if HC device in DP
     * @param srcIp source IP address
     * @param srcIpMask source IP address mask
     * @param destIp destination IP address
     * @param destIpMask destination IP address mask
     * @param srcPort source port
     * @param dscp dscp value
     * @param vlanPcp vlanPcp value
     *
     * @return Enum of the status of the flow add operation.
     * @throws Exception If unable to add the Qos flow
     */
    public StaticQosFlowStatus addStaticQosFlow(DataPathId dpId,
                           ProtocolVersion openflowVersion, boolean arubaDataPath,
                           IpAddress srcIp, SubnetMask srcIpMask,
                           IpAddress destIp, SubnetMask destIpMask,
                           IpProtocol ipProtocol, Integer srcPort,
                           Integer dscp, Integer vlanPcp,
                           VlanId vlanId) throws Exception {

        // Stays SUCCESS unless the confirmed send reports a failure or the wait runs out.
        StaticQosFlowStatus status = SUCCESS;

        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(
                                            openflowVersion, MessageType.FLOW_MOD, FlowModCommand.ADD);

        // OpenFlow match prerequisites shape this order. IP_PROTO and the IPv4 address fields
        // require ETH_TYPE IPv4 in the match, and the TCP or UDP port fields require the matching
        // IP_PROTO, so these fields are added first.
        MutableMatch match = MatchFactory.createMatch(openflowVersion)
                .addField(createBasicField(openflowVersion, OxmBasicFieldType.ETH_TYPE,
                        EthernetType.IPv4));

        if (vlanId != null) {
            match.addField(createBasicField(openflowVersion,
                    OxmBasicFieldType.VLAN_VID, vlanId));
        }

        match.addField(createBasicField(openflowVersion, OxmBasicFieldType.IP_PROTO,
                        ipProtocol));

        // The value -1 means no port. Otherwise the port goes into TCP_SRC or UDP_SRC according to
        // the protocol, so UDP port 5004 matches packets whose UDP source port is 5004.
        if (srcPort != -1) {
            OxmBasicFieldType srcPortType = ipProtocol.equals(IpProtocol.TCP) ?
                                OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;

            match.addField(createBasicField(openflowVersion,
                            srcPortType, PortNumber.valueOf(srcPort)));
        }

        if (srcIp != null) {
            // With a mask, the address is matched as a prefix, and the mask is passed in its
            // IpAddress form. Without a mask, the address must match exactly.
            if (srcIpMask != null) {
                match.addField(createBasicField(openflowVersion,
                                OxmBasicFieldType.IPV4_SRC, srcIp, srcIpMask.toIpAddress()));
            } else {
                match.addField(createBasicField(openflowVersion,
                                OxmBasicFieldType.IPV4_SRC, srcIp));
            }
        }

        if (destIp != null) {
            if (destIpMask != null) {
                match.addField(createBasicField(openflowVersion,
                                OxmBasicFieldType.IPV4_DST, destIp, destIpMask.toIpAddress()));
            } else {
                match.addField(createBasicField(openflowVersion,
                                OxmBasicFieldType.IPV4_DST, destIp));
            }
        }

        final Match immutableMatch = match.toImmutable();

        // The actions run in this order: rewrite DSCP, then set the VLAN priority or the queue,
        // then output to the NORMAL port. NORMAL hands the packet to the switch's ordinary
        // forwarding.
        final Action outputNormal = createAction(openflowVersion, ActionType.OUTPUT, Port.NORMAL);
        final Action rewriteDSCP = createAction(openflowVersion, ActionType.SET_FIELD,
                                            createBasicField(openflowVersion, OxmBasicFieldType.IP_DSCP, dscp));
        Action rewiteVlanPcp;

        // For the selected datapath kinds, and for OpenFlow 1.0, the VLAN PCP field is rewritten.
        // On other datapaths with later versions, the vlanPcp number is used as the queue id
        // instead, so vlanPcp 5 selects queue 5.
        if (arubaDataPath || openflowVersion.le(ProtocolVersion.V_1_0)) {
            rewiteVlanPcp = createAction(openflowVersion, ActionType.SET_FIELD,
                                                createBasicField(openflowVersion, OxmBasicFieldType.VLAN_PCP, vlanPcp));
        } else {
            rewiteVlanPcp = createAction(openflowVersion, ActionType.SET_QUEUE,
                                      QueueId.valueOf(vlanPcp));
        }

        getDataPathInfo(dpId);
        // OpenFlow 1.1 and later carry the actions inside an APPLY_ACTIONS instruction, while 1.0
        // flow-mods hold the action list directly.
        if (openflowVersion.gt(ProtocolVersion.V_1_0)) {

            InstrMutableAction actionSet = createMutableInstruction(openflowVersion,
                    InstructionType.APPLY_ACTIONS)
                    .addAction(rewriteDSCP);

            actionSet.addAction(rewiteVlanPcp);
            actionSet.addAction(outputNormal);

            // Flows never time out and use the shared cookie and priority. The strict delete must
            // repeat the same priority to find the flow.
            flowMod.idleTimeout(NO_TIMEOUT).hardTimeout(NO_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
                    .priority(VEGA_STATIC_FLOW_PRIO).match(immutableMatch)
                    .outGroup(GroupId.ANY)
                    .addInstruction(actionSet.toImmutable());

        } else {
            flowMod.idleTimeout(NO_TIMEOUT).hardTimeout(NO_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
                    .priority(VEGA_STATIC_FLOW_PRIO).match(immutableMatch)
                    .addAction(rewriteDSCP);

            flowMod.addAction(rewiteVlanPcp);
            flowMod.addAction(outputNormal);
        }

        // The future of the confirmed send is cast to MessageBatchFuture so that the failed
        // per-datapath futures can be read when the result is a failure.
        MessageBatchFuture future = (MessageBatchFuture) controllerService
                                        .sendConfirmedFlowMod((OfmFlowMod) flowMod.toImmutable(), dpId,
                                               vegaFlowClass.getFlowClass(controllerService, flowMod));

        // Waits a bounded time (BARRIER_TIMEOUT) for the switch's reply.
        boolean replied = future.await(BARRIER_TIMEOUT);
        // Getting no reply within the wait is reported as TIMEOUT, the same status as a TIMEOUT
        // result.
        if (replied) {
            MessageFuture.Result result = future.result();
            if (result.isFailure()) {
                // Only the first failed future is examined to choose the status.
                List<DataPathMessageFuture> allFailed = future.getFailedFutures();
                MessageFuture failed = allFailed.get(0);
                if (result == MessageFuture.Result.OFM_ERROR) {
                    OfmError error = ((OfmError)failed.reply());
                    LOGGER.error("Error Message: {}", error.toString());
                    LOGGER.error("Error Message: {}", error.getErrorMessage());
                    ErrorType errorType = error.getErrorType();
                    ErrorCode errorCode = error.getErrorCode();

                    // Only FLOW_MOD_FAILED errors map to specific statuses. Any other error type,
                    // or a flow-mod code not listed here, becomes UNKNOWN.
                    if (errorType == ErrorType.FLOW_MOD_FAILED) {
                        if (errorCode == ECodeFlowModFailed.TABLE_FULL) {
                            status = TABLE_FULL;
                        } else if (errorCode == ECodeFlowModFailed.BAD_COMMAND) {
                            status = BAD_COMMAND;
                        }  else if (errorCode == ECodeFlowModFailed.BAD_FLAGS) {
                            status = BAD_FLAGS;
                        } else if (errorCode == ECodeFlowModFailed.BAD_TABLE_ID) {
                            status = BAD_TABLE_ID;
                        } else if (errorCode == ECodeFlowModFailed.EPERM) {
                            status = EPERM;
                        } else if (errorCode == ECodeFlowModFailed.UNSUPPORTED_ACTION_LIST) {
                            status = UNSUPPORTED_ACTION;
                        } else {
                            status = UNKNOWN;
                        }
                    } else {
                        status = UNKNOWN;
                    }
                }else if  (result == MessageFuture.Result.EXCEPTION) {
                    // The cause is logged only when present, and the status is EXCEPTION either
                    // way.
                    if (failed.cause() != null) {
                        LOGGER.error("Flow add exception: {}", failed.cause().getMessage());
                    }
                    status = EXCEPTION;
                }  else if (result == MessageFuture.Result.TIMEOUT) {
                    status = TIMEOUT;
                }
            }
        } else {
            status = TIMEOUT;
        }
        return status;
    }

    /**
     * Deletes Qos flows configured for a Provider given it's policy from a Data Path.
     *
     * @param dpId The datapath ID
     * @param openflowVersion The openflow version of the datapath
     * @param srcIp source IP address
     * @param srcIpMask source IP address mask
     * @param destIp destination IP address
     * @param destIpMask destination IP address mask
     * @param srcPort source port
     *
     * @throws Exception If the flow cannot be removed
     */
    public void deleteStaticQosFlow(DataPathId dpId,
                                 ProtocolVersion openflowVersion,
                                 IpAddress srcIp, SubnetMask srcIpMask,
                                 IpAddress destIp, SubnetMask destIpMask,
                                 IpProtocol ipProtocol, Integer srcPort,
                                 VlanId vlanId) throws Exception {

        // DELETE_STRICT removes only a flow whose match and priority equal those given. The match
        // is therefore built by the same rules as in addStaticQosFlow, and the same priority is
        // set below.
        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(
                openflowVersion, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);

         MutableMatch match = MatchFactory.createMatch(openflowVersion)
                        .addField(createBasicField(openflowVersion, OxmBasicFieldType.ETH_TYPE,
                                EthernetType.IPv4));

        if (vlanId != null) {
            match.addField(createBasicField(openflowVersion,
                    OxmBasicFieldType.VLAN_VID, vlanId));
        }

        match.addField(createBasicField(openflowVersion, OxmBasicFieldType.IP_PROTO,
                    ipProtocol));

        // As on the add side, -1 leaves the source port out of the match.
        if (srcPort != -1) {

            OxmBasicFieldType srcPortType = ipProtocol.equals(IpProtocol.TCP) ?
                    OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;

            match.addField(createBasicField(openflowVersion,
                            srcPortType, PortNumber.valueOf(srcPort)));
        }

        if (srcIp != null) {
            if (srcIpMask != null) {
                match.addField(createBasicField(openflowVersion,
                        OxmBasicFieldType.IPV4_SRC, srcIp, srcIpMask.toIpAddress()));
            } else {
                match.addField(createBasicField(openflowVersion,
                        OxmBasicFieldType.IPV4_SRC, srcIp));
            }
        }

        if (destIp != null) {
            if (destIpMask != null) {
                match.addField(createBasicField(openflowVersion,
                        OxmBasicFieldType.IPV4_DST, destIp, destIpMask.toIpAddress()));
            } else {
                match.addField(createBasicField(openflowVersion,
                        OxmBasicFieldType.IPV4_DST, destIp));
            }
        }

        final Match immutableMatch = match.toImmutable();

        if (openflowVersion.gt(ProtocolVersion.V_1_0)) {
            flowMod.idleTimeout(NO_TIMEOUT).hardTimeout(NO_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
                    .priority(VEGA_STATIC_FLOW_PRIO).match(immutableMatch);
        } else {
            flowMod.idleTimeout(NO_TIMEOUT).hardTimeout(NO_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
                    .priority(VEGA_STATIC_FLOW_PRIO)
                    .match(immutableMatch);
        }

        // Sent without confirmation, so the method returns once the message is handed to the
        // controller and never sees a switch error reply. Only exceptions raised by the send
        // itself reach the caller.
        controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpId,
                vegaFlowClass.getFlowClass(controllerService, flowMod));
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void handleStaticQosEvent(StaticQosSettingsEvent evtType, final StaticQosPolicy policy) {
        // The event is logged even when unlicensed, but without a license nothing more happens.
        LOGGER.info(STATIC_QOS_SETTTINGS_EVENT_INFO, evtType.name(), policy.getAppName());
        if(noLicense()) {
            return;
        }
        switch (evtType) {
        case ADD:
            // Runs on the single-thread executor, so settings events are handled one at a time in
            // arrival order. A DELETE queued after an ADD for the same policy starts only when the
            // ADD has finished, including its wait on every datapath task.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The finished flag is set false before the push and true after it. When
                    // datapaths exist, addStaticQosFlows(policy) also sets it true itself.
                    setQosPolicyStatus(policy.getAppName(), false);
                    LOGGER.info("Flow addition started for static QOS policy app: [{}]", policy.getAppName());
                    addStaticQosFlows(policy);
                    LOGGER.info("Flow addition ended for static QOS policy app: [{}]", policy.getAppName());
                    setQosPolicyStatus(policy.getAppName(), true);
                }
            });
            break;
        case DELETE:
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    deleteStaticQosFlows(policy);
                }
            });
            break;
        // Other event types are ignored.
        default:
            break;
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void addStaticQosFlowsOnDataPath(DataPathId dpId) {
        // Called for one datapath. Flows are pushed only when licensed and when this node is
        // master of that datapath.
        if(noLicense()) {
            return;
        }
        if (lyncHAService != null && !lyncHAService.isMaster(dpId)) {
            return;
        }
        // Null when the controller lookup throws or returns null, and in that case nothing is
        // done.
        final DataPathInfo dpInfo = getDataPathInfo(dpId);
        if (dpInfo == null) {
            return;
        }

        final List<StaticQosPolicy> staticQosPolicyList = getAllStaticQosPolicies();
        if (staticQosPolicyList.isEmpty()) {
            return;
        }

        LOGGER.info(DATAPATH_READY_FLOW_ADD_MSG, dpId.toString());

        for (final StaticQosPolicy policy : staticQosPolicyList) {

            // Each policy is marked unfinished on the calling thread before its task is queued.
            setQosPolicyStatus(policy.getAppName(), false);

            final StaticQosPolicy policyFinal = policy;

            // Tasks are queued without waiting, so this method returns at once and the policies
            // for this datapath run in parallel on the pool. Each task marks its policy finished
            // when its own push ends, even if another datapath's push for the same policy is still
            // running.
            executorServicePool.execute(new Runnable() {
                @Override
                public void run() {

                    updateStaticQosPolicyForDpid(policyFinal, dpInfo, IN_PROGRESS);

                    StaticQosFlowStatus status =
                            addStaticQosFlows(dpInfo, policyFinal);

                    updateStaticQosPolicyForDpid(policyFinal, dpInfo, status);

                    setQosPolicyStatus(policyFinal.getAppName(), true);
                }
            });
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void deleteDpidFromAllStaticQosPolicies(DataPathId dpId) {
        // Only removes the datapath from the stored status of every policy. No flow-mod is sent,
        // so nothing is removed from the switch here.
        if(noLicense()) {
            return;
        }
        if (lyncHAService != null && !lyncHAService.isMaster(dpId)) {
            return;
        }
        final List<StaticQosPolicy> staticQosPolicyList = getAllStaticQosPolicies();
        if (staticQosPolicyList.isEmpty()) {
            return;
        }

        deleteDpidForAllStaticQosPolicies(staticQosPolicyList, dpId);
    }

    @Override
    public void licenseAdded(boolean isBaseLicense) {
        // Only a base license triggers programming. The work runs on the single event thread, so
        // it is ordered with settings events.
        if (isBaseLicense) {
            LOGGER.info(APP_BASE_LICENSE_ADDED);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    addStaticQosFlows();
                }
            });
        }
    }

    @Override
    public void licenseDeavtivated() {
        // Runs the deletion on the caller's thread, then recreates the executors that
        // deleteStaticQosFlows shut down so that later events can be queued again.
        LOGGER.info(LICENSE_DEACTIVATED);
        deleteStaticQosFlows();

        initExecutorServices();
    }

    @Override
    public void licenseExpired() {
        // Handled the same way as deactivation: delete on the caller's thread, then recreate the
        // executors.
        LOGGER.info(LICENSE_EXPIRED);
        deleteStaticQosFlows();

        initExecutorServices();
    }

    /**
     * Blocks on each future in list order until every task has ended. A failed task, a
     * cancellation or an interrupt is logged at debug level and skipped, so one failed datapath
     * does not stop the wait for the rest. Its List parameter makes it an overload separate from
     * Object.wait.
     */
    private void wait(List<Future<?>> tasks) {
        for (Future<?> task: tasks) {
            try {
                task.get();
            } catch (Exception e) {
                LOGGER.debug("Exception while waiting for static QOS flow add task completion");
            }
        }
    }

    /**
     * licensingService is used without a null check, so it must be bound. Each unlicensed call
     * logs a warning.
     */
    private boolean noLicense() {
        if (licensingService.isLicensed()) {
            return false;
        }
        LOGGER.warn(APP_NOT_LICENSED);
        return true;
    }

    /**
     * Logs an error every time the controller service is missing.
     */
    private boolean noControllerService() {
        if (controllerService == null) {
            LOGGER.error(CONTROLLER_SVC_NOT_AVAILABLE);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the lookup throws, after logging the datapath id.
     */
    private DataPathInfo getDataPathInfo(DataPathId dpId) {
        DataPathInfo dpInfo = null;
        try {
            dpInfo = controllerService.getDataPathInfo(dpId);
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
            LOGGER.error(DATAPATH_INFO_NOT_FOUND, dpId.toString());
        }

        return dpInfo;
    }

    /**
     * Starts from an empty list and keeps it when the service throws, so callers treat a failure
     * like having no policies.
     */
    private List<StaticQosPolicy> getAllStaticQosPolicies() {
        List<StaticQosPolicy> staticQosPolicyList = new ArrayList<StaticQosPolicy>();
        try {
            staticQosPolicyList = staticQosService.getAllStaticQosPolicy();
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
            LOGGER.error(UNABLE_TO_GET_ALL_STATIC_QOS_POLICIES);
        }

        return staticQosPolicyList;
    }

    /**
     * Returns an empty set when the controller service is unbound, so callers' isEmpty checks end
     * the operation.
     */
    private Set<DataPathInfo> getAllDataPaths() {
        Set<DataPathInfo> datapaths = new TreeSet<DataPathInfo>();
        if (!noControllerService()) {
            datapaths = controllerService.getAllDataPathInfo();
        }

        return datapaths;
    }

    /**
     * Records, for this policy and datapath, the app name, device type name, dpid, remote address
     * and status text. A database error is logged and swallowed, so flow programming goes on.
     */
    private void updateStaticQosPolicyForDpid(StaticQosPolicy policy,
                                          DataPathInfo dpInfo, StaticQosFlowStatus status) {
        try {
            staticQosDatabaseService.addStaticQosPolicyPerDpid(
                    new StaticQosPolicyPerDpidDTO(policy.getAppName(),
                    dpInfo.deviceTypeName(), dpInfo.dpid().toString(),
                    dpInfo.remoteAddress().toString(), status.toString()));
        } catch (Exception e) {
            LOGGER.error("Failed to insert in lyncqos_staticqospolicyperdpid table : {}", e.getMessage());
        }
    }

    /**
     * Stores whether programming of the named policy has finished. Errors are logged, not thrown.
     */
    private void setQosPolicyStatus(String appName, boolean finished) {
        try {
            staticQosDatabaseService.addUpdateStaticQosPolicyStatus(
                    new StaticQosPolicyStatusDTO(appName, finished));
        } catch (Exception e) {
            LOGGER.error("Unable to update Status in lyncqos_staticqospolicystatus table : {}", e.getMessage());
        }
    }

    /**
     * Database errors are logged and not rethrown, so activation and deletion continue.
     */
    private void deleteAllStaticQosPolicyExceptConfig() {
        try {
            staticQosDatabaseService.deleteAllStaticQosPolicyExceptConfig();
        } catch (Exception e) {
            LOGGER.error("Unable to delete all static QoS policy status : {}", e.getMessage());
        }
    }

    /**
     * A failure is logged with the datapath id and otherwise ignored.
     */
    private void deleteDpidForAllStaticQosPolicies(List<StaticQosPolicy> policies, DataPathId dpid) {
        try {
            staticQosDatabaseService.deleteDpidFromAllPolicies(policies, dpid.toString());
        } catch (Exception e) {
            LOGGER.error("Unable to remove dpid [{}] from staticQosStatusTable"
                    + " or StaticQosPolicyPerDpidTable : {}", dpid.toString(), e.getMessage());
        }
    }

    /**
     * These setters assign the reference fields directly, with no checks, in the same way as the
     * bind methods below.
     */
    protected void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void setVegaFlowClass(VegaFlowClass vegaFlowClass) {
        this.vegaFlowClass = vegaFlowClass;
    }

    protected void setStaticQosService(StaticQosService staticQosService) {
        this.staticQosService = staticQosService;
    }

    protected void setLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void setStaticQosDatabaseService(StaticQosDatabaseService staticQosDatabaseService) {
        this.staticQosDatabaseService = staticQosDatabaseService;
    }

    protected void setLicensingService(VegaLicensingService licensingService) {
        this.licensingService = licensingService;
    }

    /**
     * Returns null before activate and after deactivate.
     */
    protected TableIdSelector getTableIdSelector() {
        return tableIdSelector;
    }

    /**
     * Bind methods overwrite the field with the newly bound service.
     */
    protected void bindControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    /**
     * Unbind clears the field only when the departing service is the one held. With a dynamic
     * reference, a replacement bound before the old service is unbound is therefore kept.
     */
    protected void unbindControllerService(ControllerService service) {
        if (controllerService == service) {
            controllerService = null;
        }
    }

    protected void bindVegaFlowClass(VegaFlowClass vegaFlowClass) {
        this.vegaFlowClass = vegaFlowClass;
    }

    protected void unbindVegaFlowClass(VegaFlowClass vfc) {
        if (vegaFlowClass == vfc) {
            vegaFlowClass = null;
        }
    }

    protected void bindStaticQosService(StaticQosService staticQosService) {
        this.staticQosService = staticQosService;
    }

    protected void unbindStaticQosService(StaticQosService service) {
        if (staticQosService == service) {
            staticQosService = null;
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

    protected void bindStaticQosDatabaseService(StaticQosDatabaseService staticQosDatabaseService) {
        this.staticQosDatabaseService = staticQosDatabaseService;
    }

    protected void unbindStaticQosDatabaseService(StaticQosDatabaseService service) {
        if (staticQosDatabaseService == service) {
            staticQosDatabaseService = null;
        }
    }

    protected void bindLicensingService(VegaLicensingService licensingService) {
        this.licensingService = licensingService;
    }

    protected void unbindLicensingService(VegaLicensingService service) {
        if (licensingService == service) {
            licensingService = null;
        }
    }
}
