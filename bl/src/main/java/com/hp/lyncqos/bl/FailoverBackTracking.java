/*
 * Reapplies QoS to sessions whose caller or callee DSCP status is not OK on datapaths this
 * controller masters in a teamed setup. Work enters from two places. Activate scans every datapath
 * the controller service knows and queues those this node is master for. The inner listener queues
 * a datapath whenever the device owner service reports OWNERSHIP_ACQUIRED. Both feed
 * addPendingSessionQueue, whose single worker thread runs the per-datapath scans one at a time in
 * submission order. The static ENABLED flag, read from component configuration and refreshed by
 * modified, gates the startup scan and each listener event.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.node.NodeService;
import com.hp.util.NamedThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * metatype exposes the backtracking.enabled property to configuration, and changes to it arrive
 * through modified.
 */
@Component(metatype = true)
public class FailoverBackTracking {

    private static Logger log = LoggerFactory.getLogger(FailoverBackTracking.class);

    /**
     * All references are dynamic and volatile, so the bind and unbind methods may replace or null
     * them on a framework thread while the worker thread reads them.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile DeviceOwnerService devOwnerService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile UserGroupService userGrpService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile SessionQueryService sessionQueryService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncSessionService lyncSessionService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile FlowQueryService flowQueryService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile ControllerService controllerService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService haSvc;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile NodeService nodeService;

    /**
     * Kept so deactivate removes the same instance that activate registered; stays null when no
     * device owner service was bound at activation.
     */
    private FailoverDeviceOwnerListener failoverDevOwnListener = null;

    /**
     * Created in activate and shut down in deactivate; addPendingSessionQueue needs activate to
     * have run first or it dereferences null.
     */
    private ExecutorService deviceOwnerListenerService = null;

    /**
     * Serves both as the advertised configuration default and as the fallback when the property is
     * absent.
     */
    public static final boolean DEAFULT_STATE = true;

    /**
     * Static, so every instance of this component shares one flag, and volatile so the listener
     * and worker threads see updates made by modified.
     */
    protected static volatile boolean ENABLED = DEAFULT_STATE;

    /**
     * The constant's value is the property key, and boolValue is the default published with it.
     */
    @Property(boolValue = DEAFULT_STATE)
    private static final String BT_ENABLED_FLAG_DESC = "backtracking.enabled";

    @Activate
    public void activate(Map<String, Object> properties) {
        log.info("Failover backtracking activated...");
        parseProps(properties);
        // The executor is created before the listener is registered, since an ownership event may
        // arrive at once and must find somewhere to queue its work.
        deviceOwnerListenerService = Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads(getName()));
        if (devOwnerService != null) {
            failoverDevOwnListener = new FailoverDeviceOwnerListener();
            devOwnerService.addListener(failoverDevOwnListener);
        }

        // On Startup process the pending sessions

        if (ENABLED) {
            // Turning the flag on later through modified does not rerun this scan; only subsequent
            // ownership events are handled then.
            processPendingSessions();
        }
        else {
            log.info("Failover Backtracking feature is disabled");
        }
    }

    private void parseProps(final Map<String, Object> properties) {
        // A missing or unreadable property falls back to true.
        ENABLED = ConfigUtils.readBoolean(properties, BT_ENABLED_FLAG_DESC, DEAFULT_STATE);
        log.info("Backtracking feature is enabled: [{}]", ENABLED);
    }

    @Modified
    protected void modified(final Map<String, Object> properties) {
        parseProps(properties);
    }

    private void processPendingSessions() {
        try {
            // Returns at once unless the HA service reports a team, so a standalone controller
            // does no startup scan.
            if (!haSvc.isTeamed())
                return;
            // Get All datapath Info from controller Service
            final Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
            // Each datapath has its own try, so one failing lookup does not stop the rest; a null
            // dpid or one this node does not master is skipped.
            for (DataPathInfo dpInfo : dpInfos) {
                try {
                    final DataPathId dpid = dpInfo.dpid();
                    if (dpid == null) continue;
                    if (!haSvc.isMaster(dpid)) continue;
                    // Processing pending sessions for each Dpid
                    addPendingSessionQueue(dpid);

                }
                catch (Exception e) {
                    log.error("Failed to get dpid {}", e.getMessage());

                }
            }
        }
        catch (Exception e) {
            log.error("Failed to process pending sessions on startup {}", e.getMessage());

        }
    }

    @Deactivate
    public void deactivate() {
        log.info("Failover backtracking deactivated...");
        if (devOwnerService != null) {
            devOwnerService.removeListener(failoverDevOwnListener);
            failoverDevOwnListener = null;
        }
        if (deviceOwnerListenerService != null) {
            deviceOwnerListenerService.shutdown();
        }
    }

    /**
     * Once the executor is shut down, execute throws RejectedExecutionException, which both
     * callers catch and log.
     */
    private void addPendingSessionQueue(final DataPathId dpid) {

        // process in worker thread
        deviceOwnerListenerService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                  // Caught inside the task so a failure is logged with its datapath instead of
                  // escaping into the executor's thread.
                  processPendingSessions(dpid);
                } catch (final Exception e) {
                    log.error("Failed to process pending sessions for dpid {} e.getMessage {}", dpid, e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void processPendingSessions(final DataPathId dpid) {
        // Pending session ids are looked up by the datapath's string form.
        List<String> sessionIds = userGrpService.getPendingSessions(dpid.toString());
        for (String sessionId : sessionIds) {
            Session session = null;
            try {
                // A lookup failure or a missing session skips only that session and moves on to
                // the next id.
                session = sessionQueryService.getSessionsbById(sessionId);
            } catch (Exception e) {
                log.error("Failed to get the Session from database {}", e.getMessage());
                continue;
            }
            if (session == null)
                continue;

            log.info("session {} dpid {}", session.toString(), dpid);
            final SessionDSCPStatus callerDscpStatus = session.getCallerDscpStatus();
            final SessionDSCPStatus calleeDscpStatus = session.getCalleeDscpStatus();
            log.info("callerDscpStatus {}, calleeDscpStatus {}",  callerDscpStatus, calleeDscpStatus);

            // Only sessions with both sides OK are skipped; with caller OK and callee in any other
            // status, the session still falls through and is reapplied.
            if ((calleeDscpStatus == SessionDSCPStatus.OK) && (callerDscpStatus == SessionDSCPStatus.OK)) {
                log.info("No sessions are pending for datapath {}", dpid);
                continue;
            }
            // Reached when either side's DSCP status is not OK, after which the session is passed
            // to applyQoSLocal with the force argument set to true.
            log.info("Session id {} has pending/failed ", sessionId);

            // apply QOS for pending sessions in the list force = true
            lyncSessionService.applyQoSLocal(session, true);
        }
    }

    /**
     * The class name labels the worker thread, which makes its log lines and thread dumps easy to
     * match to this component.
     */
    private String getName() {
        return this.getClass().getName();
    }

    protected void setDevOwnerService(DeviceOwnerService devOwnerService) {
        this.devOwnerService = devOwnerService;
    }

    protected void setUserGrpService(UserGroupService userGrpService) {
        this.userGrpService = userGrpService;
    }

    protected void setSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void setLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    protected void setFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    protected void setControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Returns null before activate, after deactivate, or when no device owner service was bound at
     * activation.
     */
    protected FailoverDeviceOwnerListener getFailoverDevOwnListener() {
        return failoverDevOwnListener;
    }

    protected void bindDevOwnerService(DeviceOwnerService devOwnerService) {
        this.devOwnerService = devOwnerService;
    }

    /**
     * Each unbind clears its field only when the departing service is the one held, so a
     * replacement bound first survives.
     */
    protected void unbindDevOwnerService(DeviceOwnerService service) {
        if (this.devOwnerService == service) {
            this.devOwnerService = null;
        }
    }

    protected void bindUserGrpService(UserGroupService userGrpService) {
        this.userGrpService = userGrpService;
    }

    protected void unbindUserGrpService(UserGroupService service) {
        if (this.userGrpService == service) {
            this.userGrpService = null;
        }
    }

    protected void bindSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void unbindSessionQueryService(SessionQueryService service) {
        if (this.sessionQueryService == service) {
            this.sessionQueryService = null;
        }
    }

    protected void bindLyncSessionService(LyncSessionService lyncSessionService) {
        this.lyncSessionService = lyncSessionService;
    }

    protected void unbindLyncSessionService(LyncSessionService service) {
        if (this.lyncSessionService == service) {
            this.lyncSessionService = null;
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

    protected void bindControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    protected void unbindControllerService(ControllerService service) {
        if (this.controllerService == service) {
            this.controllerService = null;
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

    protected void bindNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void unbindNodeService(NodeService service) {
        if (this.nodeService == service) {
            this.nodeService = null;
        }
    }

    /**
     * An inner class, so it reads the outer component's current service references and queues work
     * on its executor.
     */
    class FailoverDeviceOwnerListener implements DeviceOwnerListener {

        public void ownerChanged(DeviceOwnerEvent devOwnerEvent) {
            // The flag is checked on every event, so a change made through modified takes effect
            // without re-registering the listener.
            if (!ENABLED) {
                log.info("Failover Backtracking feature is disabled");
                return;
            }
            if(!haSvc.isTeamed())
                return;
            try {
                final DataPathId dpid = devOwnerEvent.dataPathId();
                // Without a datapath id there is nothing to scan, so the event is logged with its
                // type and dropped.
                if (dpid == null) {
                    log.error("DataPathId is NULL returned from infrastructure device owner event type {}", devOwnerEvent.type());
                    return;
                }
                // Only OWNERSHIP_ACQUIRED queues a scan for the datapath; every other event type
                // is ignored.
                switch (devOwnerEvent.type()) {
                    case OWNERSHIP_ACQUIRED:
                        log.info("Device ownership acquired for dpid: [{}]", dpid);
                        addPendingSessionQueue(dpid);
                        break;
                    default:
                        break;
                }
            } catch (final Exception e) {
                log.error("Failed to process device owner event {}", e.getMessage());
            }
        }

    }

}
