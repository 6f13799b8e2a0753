/*
 * Receives team session events published by other controller nodes and turns each one into a task
 * that calls the session, QoE metrics or HA services. The subscriber's onMessage reads the event
 * type and calls one of five private dispatch methods. Each dispatch method submits a task to the
 * ordered executor, keyed by the session ID. activate must build the executor before subscribing,
 * and deactivate unsubscribes before tearing the executor down. QoS apply and disable events pass
 * two filters. First, onMessage's precondition requires that the app be active and the event come
 * from a remote node. Second, the task itself checks switch mastership through
 * processSessionCheck.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.bl.util.OrderedExecutor;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.TeamSessionEvent;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;
import com.hp.util.ip.IpAddress;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class is registered as a subscriber with the coordination
 * service to receive team session events sent from other controller nodes.
 * QoS events are only acted on when this controller is master for the
 * switch of the caller or the callee.
 *
 */
@Component
public class TeamSessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(TeamSessionEventHandler.class);

    /**
     * Dynamic references are volatile because the bind and unbind methods below can swap or clear
     * them on another thread while tasks are reading them.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncSessionService lyncSessionService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile CoordinationService coordinationService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appSvc;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile QoeMetricsService qoeMetricsSvc;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncHAService haSvc;

    @Reference(name = "NodeManagerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile NodeService nodeService;

    /**
     * Obtained from the coordination service in activate; deactivate uses it to unsubscribe.
     */
    private PublishSubscribeService pubSubSvc;
    /**
     * Backing thread pool for the ordered executor; null before activate and after deactivate, and
     * initExecutorServices only builds a new one while this is null.
     */
    private ExecutorService executorService = null;
    /**
     * Single subscriber instance; the same reference is needed to unsubscribe in deactivate, which
     * then nulls it.
     */
    private Subscriber<TeamSessionEvent> teamSessionEventSubscriber = new
            TeamSessionEventSubscriber();

    private static final String THREAD_POOL_FACTORY_NAME = "TeamSessionThreadPool";
    /**
     * Pool sizing passed to the ThreadPoolExecutor built in initExecutorServices.
     */
    private static final int CORE_THREAD_POOL_SIZE = 8;
    private static final int MAX_THREAD_POOL_SIZE = 24;
    /**
     * Idle time, in seconds, before a thread above the core count is released.
     */
    private static final int KEEP_ALIVE_TIME = 180;

    /**
     * Application ID whose state preConditionCheck queries from the app service.
     */
    final static String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * Null whenever the pool is down; every dispatch method checks this through isNullOrderExector
     * before submitting.
     */
    private OrderedExecutor<String> orderExecutor = null;

    /**
     * Deserializes an incoming event by reading exactly one object and casting it; a stream
     * holding another type fails with ClassCastException.
     */
    private static final StandardSerializer.ReadStrategy<TeamSessionEvent> SessionStatergy =
            new StandardSerializer.ReadStrategy<TeamSessionEvent>() {
                @Override
                public TeamSessionEvent read(ObjectInputStream sessionEvent) throws
                        ClassNotFoundException, IOException {
                    return (TeamSessionEvent) sessionEvent.readObject();
                }
            };

    /**
     * Registered with the coordination service in activate so TeamSessionEvent messages can be
     * read with the strategy above.
     */
    private final Serializer<TeamSessionEvent> teamSessionSerializer =
            StandardSerializer.getInstance(SessionStatergy);

    @Activate
    public void activate() {
        log.info("Activating HASessionEventHandler");

        // The executor is created before subscribing so that a message arriving right after
        // subscribe finds a non-null ordered executor.
        initExecutorServices();

        pubSubSvc = coordinationService.getPublishSubscribeService();
        pubSubSvc.subscribe(teamSessionEventSubscriber, TeamSessionEvent.class);

        coordinationService.registerSerializer(teamSessionSerializer, TeamSessionEvent.class);
        log.info("HASessionEventHandler activated");
    }

    @Deactivate
    public void deactivate() {
        log.info("Deactivating HASessionEventHandler");

        // Unsubscribing first stops new messages before the executor they would be submitted to is
        // shut down.
        pubSubSvc.unsubscribe(teamSessionEventSubscriber);
        // Nulls the ordered executor and calls shutdownNow, which interrupts running tasks and
        // discards queued ones.
        shutdownExecutorServices();

        coordinationService.unregisterSerializer(TeamSessionEvent.class);

        teamSessionEventSubscriber = null;

        log.info("HASessionEventHandler deactivated");
    }

    /**
     * Queues the end of a session. Only the LEADER node removes the concurrent-user license entry,
     * but every node that receives the event ends the south-side QoE session. No mastership or
     * app-state check is applied.
     */
    private void endQoeSession(final Session session) {
        if (isNullOrderExector()) {
            return;
        }

        orderExecutor.submit(session.getSessionId(), new Runnable() {
            @Override
            public void run() {
                try {
                    if (haSvc.getRole() == SystemRole.LEADER) {
                        lyncSessionService.updateConcurrentUser(session,
                                LyncSessionService.LicenseChangeEvent.DELETE);
                    }
                    // Runs whether or not this node is leader; an exception from the license
                    // update above skips this call and is only logged.
                    qoeMetricsSvc.endSouthSession(session);
                } catch (Exception e) {
                    log.error("Exception while processing session endQoeSession event", e);
                }
            }
        });
    }

    /**
     * Queues an update of the callee's active session with no precondition or mastership check;
     * failures inside the task are logged and swallowed.
     */
    private void updateCalleeActiveSession(final Session session) {
        if (isNullOrderExector()) {
            return;
        }

        orderExecutor.submit(session.getSessionId(), new Runnable() {
            @Override
            public void run() {
                try {
                    lyncSessionService.updateCalleeActiveSession(session);
                } catch (Exception e) {
                    log.error("Exception while processing session updateCalleeActiveSession event",
                            e);
                }
            }
        });
    }

    /**
     * Queues an update of the caller's active session with no precondition or mastership check;
     * failures inside the task are logged and swallowed.
     */
    private void updateCallerActiveSession(final Session session) {
        if (isNullOrderExector()) {
            return;
        }

        orderExecutor.submit(session.getSessionId(), new Runnable() {
            @Override
            public void run() {
                try {
                    lyncSessionService.updateCallerActiveSession(session);
                } catch (Exception e) {
                    log.error("Exception while processing session updateCallerActiveSession event",
                            e);
                }
            }
        });
    }

    /**
     * Returns true, after logging a warning, when the executor is down, meaning before activate or
     * after deactivate; callers then drop the event.
     */
    private boolean isNullOrderExector() {
        if (null == orderExecutor) {
            log.warn("Aruba Optimizer App Team session event processing "
                    + "executor service is down.");
            return true;
        }

        return false;
    }

    /**
     * Queues QoS application for the session, using the session's own bandwidth and passing false
     * as the third argument.
     */
    private void applyQos(final Session session) {

        if (isNullOrderExector()) {
            return;
        }

        orderExecutor.submit(session.getSessionId(), new Runnable() {
            @Override
            public void run() {
                try {
                    // The mastership check runs inside the task, on a pool thread, so node lookups
                    // do not block the coordination callback.
                    if (processSessionCheck(session)) {
                        lyncSessionService.applyQos(session, session.getSessionBandwidth(), false);
                    }
                } catch (Exception e) {
                    log.error("Exception while processing session apply QoS event", e);
                }
            }
        });
    }

    /**
     * Queues QoS removal, gated by the same caller-or-callee mastership check as applyQos.
     */
    private void disableQos(final Session session) {
        if (isNullOrderExector()) {
            return;
        }

        orderExecutor.submit(session.getSessionId(), new Runnable() {
            @Override
            public void run() {
                try {
                    if (processSessionCheck(session)) {
                        lyncSessionService.disableQos(session);
                    }
                } catch (Exception e) {
                    log.error("Exception while processing session disable QoS event", e);
                }
            }
        });
    }

    /**
     * Idempotent: it only builds the pool and ordered executor while executorService is null, so a
     * second call keeps the existing ones.
     */
    private void initExecutorServices() {
        if (null == executorService) {
            final RejectedExecutionHandlerImpl rejectedExecutionHandler =
                    new RejectedExecutionHandlerImpl();
            // Uses the named-thread factory and a rejection handler that logs and drops the task
            // rather than throwing.
            executorService = new ThreadPoolExecutor(
                    CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.namedThreads(
                    THREAD_POOL_FACTORY_NAME), rejectedExecutionHandler);
            orderExecutor = new OrderedExecutor<>(executorService);
        }
    }

    /**
     * Clears the ordered executor before shutting the pool down, so concurrent dispatch calls see
     * null and return instead of submitting to a dying pool.
     */
    private void shutdownExecutorServices() {
        orderExecutor = null;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        executorService = null;
    }

    /**
     * Handles tasks the pool refuses, such as after shutdown, by logging their toString; the task
     * is not run or retried.
     */
    private static class RejectedExecutionHandlerImpl implements
            RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable worker,
                                      ThreadPoolExecutor executor) {

            log.warn("Task [{}] is Rejected", worker.toString());
        }
    }

    /**
     * Gates only APPLY_QOS and DISABLE_QOS events. It returns false when the app is not ACTIVE, or
     * when the event came from this node, since the local node has already acted on its own
     * events.
     */
    private boolean preConditionCheck(MessageEvent<TeamSessionEvent> messageEvent) {
        if (appSvc.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
            log.warn("Aruba Optimizer App is not active.");
            return false;
        }

        if (messageEvent.getSource().isLocal()) {
            log.debug("no need to handle since local node.");
            return false;
        }

        return true;
    }

    /**
     * Maps a host IP string to the string form of the element ID of the switch the host is
     * attached to. It returns null for a null or empty IP and when no node's IP equals the parsed
     * address.
     */
    private String getSwitchByIpAddress(String ipStr) {
        if (null == ipStr || ipStr.isEmpty()) {
            log.error("IP Address specified is null");
            return null;
        }

        String dpId = null;

        // A malformed string makes IpAddress.valueOf throw; callers inside tasks catch and log
        // that.
        IpAddress ipAddress = IpAddress.valueOf(ipStr);

        Node host = null;

        // The returned set is filtered below, so only a node whose ip() equals the address exactly
        // is used, and the first such node wins.
        Set<Node> nodes = nodeService.getNodes(ipAddress);

        Iterator<Node> nodeIterator = nodes.iterator();

        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.next();

            if (node.ip().equals(ipAddress)) {
                host = node;
                break;
            }
        }

        // A found node's location element ID becomes the dpid string, which processSessionCheck
        // parses back with DataPathId.valueOf.
        if (host != null) {
            NodeLocation location = host.location();
            dpId = location.elementId().toString();
        }

        log.info("For IP Address: [{}], dpid is: [{}]", ipStr, dpId);
        return dpId;
    }

    /**
     * Returns true if this controller is master for the caller's switch or for the callee's
     * switch. The caller is checked first and the callee lookup is skipped when the caller
     * matches. An unresolved IP counts as not master for that side.
     */
    private boolean processSessionCheck(Session session) {
        String callerIp = session.getFromIP();
        String calleeIp = session.getToIP();

        String callerDpid = null;
        String calleeDpid = null;

        callerDpid = getSwitchByIpAddress(callerIp);

        // For example, if the caller resolves to a switch this node masters, the result is true
        // without looking up the callee at all.
        if (callerDpid != null && haSvc.isMaster(DataPathId.valueOf(callerDpid))) {
            return true;
        }

        calleeDpid = getSwitchByIpAddress(calleeIp);

        if (calleeDpid != null && haSvc.isMaster(DataPathId.valueOf(calleeDpid))) {
            return true;
        }

        return false;
    }

    /**
     * Entry point for messages from the coordination service; any exception, including one from a
     * null session or null type, is caught and logged with only its message.
     */
    public class TeamSessionEventSubscriber implements Subscriber<TeamSessionEvent> {

        @Override
        public void onMessage(MessageEvent<TeamSessionEvent> messageEvent) {
            try {

                TeamSessionEvent sessionEvent = messageEvent.getMessage();
                if (sessionEvent != null) {
                    Session session = sessionEvent.getSession();
                    TeamSessionEvent.Type type = sessionEvent.getType();
                    log.info("Session id: [{}]", session.getSessionId());
                    log.info("Session event type: [{}]", type);

                    // Only APPLY_QOS and DISABLE_QOS pass through preConditionCheck; the update
                    // and end events are queued even when the app is inactive or the event is
                    // local.
                    switch (type) {
                        case APPLY_QOS:
                            if (preConditionCheck(messageEvent)) {
                                applyQos(session);
                            }
                            break;
                        case DISABLE_QOS:
                            if (preConditionCheck(messageEvent)) {
                                disableQos(session);
                            }
                            break;
                        case UPDATE_CALLER_ACTIVE_SESSION:
                            updateCallerActiveSession(session);
                            break;
                        case UPDATE_CALLEE_ACTIVE_SESSION:
                            updateCalleeActiveSession(session);
                            break;
                        case QOE_END_SESSION:
                            endQoeSession(session);
                            break;
                        // Any other event type is ignored silently.
                        default:
                    }
                } else {
                    log.error("Session Event object is null");
                }
            } catch (Exception e) {
                log.error("Failed to process onMessage callback {}", e.getMessage());
            }
        }
    }

    /**
     * The set methods assign the fields directly, the same as the matching bind methods.
     */
    protected void setLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    protected void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setAppSvc(AppService appSvc) {
        this.appSvc = appSvc;
    }

    protected void setQoeMetricsSvc(QoeMetricsService qoeMetricsSvc) {
        this.qoeMetricsSvc = qoeMetricsSvc;
    }

    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void bindLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    /**
     * Clears the field only when the departing service is the one currently held, so a replacement
     * bound before the old one is unbound is kept.
     */
    protected void unbindLyncSessionService(LyncSessionService service) {
        if (this.lyncSessionService == service) {
            this.lyncSessionService = null;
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

    protected void bindAppSvc(AppService appSvc) {
        this.appSvc = appSvc;
    }

    protected void unbindAppSvc(AppService service) {
        if (this.appSvc == service) {
            this.appSvc = null;
        }
    }

    protected void bindQoeMetricsSvc(QoeMetricsService qoeMetricsSvc) {
        this.qoeMetricsSvc = qoeMetricsSvc;
    }

    protected void unbindQoeMetricsSvc(QoeMetricsService service) {
        if (this.qoeMetricsSvc == service) {
            this.qoeMetricsSvc = null;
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

    protected void bindNodeManagerService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void unbindNodeManagerService(NodeService service) {
        if (this.nodeService == service) {
            this.nodeService = null;
        }
    }
}
