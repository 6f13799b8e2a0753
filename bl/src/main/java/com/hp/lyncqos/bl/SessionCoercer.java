/*
 * Once scheduled, this runs only on the HA leader and ends active sessions older than ten minutes
 * whose network flow is no longer installed on their source switch. It also deletes active-session
 * rows whose call status is null. startCoercePeriodically schedules the inner worker, which calls
 * deleteActiveStaleSessions and then terminateStalledSessions. That pass loads stale sessions with
 * their stored flows, builds one map of installed flow entries per datapath from the controller,
 * and matches each session by its IP/port four-tuple. Ending a session follows the status-map
 * steps SessionProcessor uses for end messages: mark end received, end the session, delete the
 * entry once all flags are set, and restore the flags on failure.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionMessageStatus;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.FlowEntry;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionCoercer {

    /**
     * The controller service supplies the datapath list and per-switch flow stats, the network
     * manager supplies stored flows and match-to-DTO conversion, the session manager owns session
     * queries and the status map, and the HA service gates each run.
     */
    @NonNull
    private volatile ControllerService controllerService;
    @NonNull
    private volatile VegaNetworkService networkManager;
    @NonNull
    private volatile LyncSessionManager sessionService;
    @NonNull
    private volatile LyncHAService haSvc;

    private static final Logger log = LoggerFactory.getLogger(SessionCoercer.class);
    /**
     * Null means nothing is scheduled; start and stop switch between null and a live single-thread
     * scheduler.
     */
    private ScheduledExecutorService executor = null;
    private SessionCoercerWorker coercerWorker = new SessionCoercerWorker();

    /**
     * This is compared with a difference of System.currentTimeMillis values, so it is 600,000 ms.
     */
    private static final int SKIP_RECENT = 10 * 60 * 1000;  // 10 minutes before now we do not process
    private static final int INITIAL_DELAY = 5;             // 5 minutes initial delay
    private static final int SCHEDULED_DELAY = 60;          // run every 60 minutes

    /**
     * Sessions whose code is ACTIVE are filtered to stale ones and mapped to their stored flows.
     * Any exception is passed up, and the caller then abandons the whole run.
     */
    protected Map<Session, List<Flow>> getActiveSessions() throws Exception{

        Map<Session, List<Flow>> sessions = new HashMap<>();
        List<Session> sessionList = sessionService.getSessionsByCallStatus(SessionStatus.ACTIVE.getCode());
        // Get Flows for each session and add to the result
        for (Session session: sessionList) {
            if(isStaleSession(session)) {
                List<Flow> flows = networkManager.getAllFlows(session.getSessionId());
                sessions.put(session, flows);
            }
        }

        return sessions;

    }

    // A flow becomes a candidate for processing if:
    // - it is not recent (10 minutes)
    private boolean isStaleSession(final Session session) {
        // For example, a call starting at 1,000,000 ms is stale at 1,600,000 ms, because 600,000
        // >= SKIP_RECENT. At 1,599,999 ms it is skipped until the next hourly run. The boundary is
        // inclusive.
        long sessionStartTime = session.getCallStart();
        long currentTime = System.currentTimeMillis();
        // if start time is at least 10 minutes older than current, then it needs to be processed
        if ((currentTime - sessionStartTime) >= SKIP_RECENT) {
            return true;
        }
        return false;
    }


    /**
     * The result maps dpid.toString() to entries holding only cookie and match. exceptionDpIds is
     * an output set that collects switches whose stats query threw, so the caller can skip their
     * sessions instead of treating them as flowless.
     */
    protected Map<String, List<FlowEntry>> getFlowMap(Set<String> exceptionDpIds) {

        Map<String, List<FlowEntry>> flowMap = new HashMap<>();

        // Get all data paths
        for (DataPathInfo dpinfo: controllerService.getAllDataPathInfo()) {
            List<FlowEntry> flowEntries = new ArrayList<>();
            DataPathId dpid = dpinfo.dpid();
            List<MBodyFlowStats> flowsOnDatapathId = null;
            try {
                flowsOnDatapathId = controllerService.getFlowStats(dpid, TableId.ALL);
            }
            catch(Exception e) {
                log.error("Not able to get flow stats from controller for data path id: {}", dpid);
                exceptionDpIds.add(dpid.toString());
                continue;
            }

            // A switch that returns null or no stats gets no key. flowMap.get then yields null,
            // flowExists returns false, and that switch's sessions are terminated.
            if (flowsOnDatapathId != null && flowsOnDatapathId.size() != 0) {
                for (MBodyFlowStats flow: flowsOnDatapathId) {
                    FlowEntry flowEntry = new FlowEntry();
                    flowEntry.setCookie(flow.getCookie());
                    flowEntry.setMatch(flow.getMatch());
                    flowEntries.add(flowEntry);
                }

                flowMap.put(dpid.toString(), flowEntries);
            }
        }

        return flowMap;
    }

    /**
     * Entries without match fields are skipped. Each remaining match is converted to a FlowDTO,
     * and the method returns true on the first one whose source IP, destination IP, source port
     * and destination port all equal the session's from/to values. A flow for the reverse
     * direction does not count, and a null list returns false.
     */
    protected boolean flowExists(Session session, List<FlowEntry> flowEntries) {
        if (flowEntries == null) {
            return false;
        }

        for (FlowEntry flowEntry: flowEntries) {
            Match match = flowEntry.getMatch();
            if (match == null || match.getMatchFields() == null) continue;
            FlowDTO flow = networkManager.fromMatchToFlowDTO(match);
            // equals is called on the DTO side after a null guard, so a null session field never
            // matches.
            if (flow.getSourceIp() != null &&  flow.getSourceIp().equals(session.getFromIP()) &&
                    flow.getDestinationIp() != null && flow.getDestinationIp().equals(session.getToIP()) &&
                    flow.getSourcePort() != null && flow.getSourcePort().equals(session.getFromPort()) &&
                    flow.getDestinationPort() != null && flow.getDestinationPort().equals(session.getToPort())) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each session, a missing stored flow or a flow missing on the switch ends the session
     * abnormally. Sessions on switches that failed to report are left alone.
     */
    public void terminateStalledSessions() {


        Map<Session, List<Flow>> sessions;
        Set<String> exceptionDpIds = new HashSet<>();


        // If loading fails, nothing is terminated and cleanStaleLicenseEntries is also skipped for
        // this run.
        try {
            sessions = getActiveSessions();
        }catch(Exception e){
            log.error(String.format("[Qos] Error retrieving sessions."));
            return;
        }

        // The flow map is built once per run, after the sessions are loaded, and shared across all
        // of them.
        Map<String, List<FlowEntry>> flowMap = getFlowMap(exceptionDpIds);
        for (Map.Entry<Session, List<Flow>> entry: sessions.entrySet()) {
            Session session = entry.getKey();
            List<Flow> flows = entry.getValue();
            // With no usable stored flow there is no source switch to check, so the session is
            // ended without querying switches.
            if(flows == null || flows.isEmpty() || flows.get(0)==null)
            {
                log.error("Session " + session.getSessionId() + " is terminated due to missing flow entry in database.");
                SessionMessageStatus status = sessionService.sessionsMapGet(session.getSessionId());
                try {
                    // A session is only ended when its start was received and its end was not.
                    // This keeps an already-ended session from being ended twice. The end flag is
                    // written before ending, and the catch writes back the flags read earlier.
                    if (status != null && status.isStartReceived() && !status.isEndReceived()) {
                        sessionService.sessionsMapUpdate(session.getSessionId(), status.isStartReceived(), true, status.isQuReceived());
                        sessionService.endSessionAbnormal(session.getSessionId());
                        SessionMessageStatus sts = sessionService.sessionsMapGet(session.getSessionId());
                        // The entry is kept while any flag is still unset, such as quality not yet
                        // received, so later messages can still update it.
                        if(sts != null && sts.allSet()) {
                            sessionService.sessionsMapDelete(session.getSessionId());
                        }
                    }
                }
                catch(Exception e) {
                    sessionService.sessionsMapUpdate(session.getSessionId(), status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
                    log.error("Error ending session {}:Exception [{}]", session.getSessionId(),e.getMessage());
                    e.printStackTrace();
                }
                continue;
            }
            // Only the first stored flow is consulted, and its source dpid selects which switch's
            // entries to search.
            Flow flow = entry.getValue().get(0);//Take only 1 flow which has source dpId
            String srcDatapathId = flow.getSourceDpid();
            // Skipping here keeps a controller error on one switch from ending live calls routed
            // through it.
            if (!exceptionDpIds.isEmpty() && exceptionDpIds.contains(srcDatapathId)) {
                continue;   // got exception when querying datapath, skip handling this session.
            }
            List<FlowEntry> flowEntries = flowMap.get(srcDatapathId);
            if (!flowExists(session,flowEntries)){
                log.error("Session " + session.getSessionId() + " is terminated due to missing flow entry");
                SessionMessageStatus status = sessionService.sessionsMapGet(session.getSessionId());
                try {
                    if (status != null && status.isStartReceived() && !status.isEndReceived()) {
                        log.info("Session Coercer starts terminating the session {}", session.getSessionId());
                        sessionService.sessionsMapUpdate(session.getSessionId(), status.isStartReceived(), true, status.isQuReceived());
                        sessionService.endSessionAbnormal(session.getSessionId());
                        SessionMessageStatus sts = sessionService.sessionsMapGet(session.getSessionId());
                        if(sts != null && sts.allSet()) {
                            sessionService.sessionsMapDelete(session.getSessionId());
                        }
                    }else {
                        log.info("Session Coercer didn't terminate the session {}", session.getSessionId());
                    }
                }
                catch(Exception e) {
                    sessionService.sessionsMapUpdate(session.getSessionId(), status.isStartReceived(), status.isEndReceived(), status.isQuReceived());
                    log.error("Error ending session {}:Exception [{}]", session.getSessionId(),e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        exceptionDpIds.clear();
        // This runs after every completed pass, even when no session was terminated.
        sessionService.cleanStaleLicenseEntries();
    }

    /**
     * Active-table sessions with a null call status are deleted one by one. Any exception stops
     * the remaining deletions and is only logged.
     */
    private void deleteActiveStaleSessions() {
        try {
            List<Session> sessions = sessionService.getAllActiveSessions();
            List<Session> staleSessions = new ArrayList<>();
            for (Session session: sessions) {
                if (session.getCallStatus() == null) {
                    staleSessions.add(session);
                }
            }

            int size = staleSessions.size();
            if (size > 0) {
                log.error("ActiveSession table has stale sessions {}", size);
                log.info("Started deleting active state sessions from ActiveSession table");
                for (Session s: staleSessions) {
                    sessionService.deleteActiveSession(s);
                }
                log.info("Completed deleting active state sessions from ActiveSession table");
            } else {
                log.info("No stale sessions found in ActiveSession table...");
            }
        } catch (Exception e) {
            log.error("Failed to deleteActiveStaleSessions from ActiveSession table {}", e.getMessage());
        }
    }

    /**
     * This runs on the scheduler thread, and follower nodes return at once. All exceptions are
     * caught because a ScheduledExecutorService stops repeating a task once a run throws.
     */
    private class SessionCoercerWorker implements Runnable {
        @Override
        public void run() {
            try {
                if (haSvc.getRole() != SystemRole.LEADER) {
                    return;
                }

                log.info("Node is LEADER and Session Coercer started...");

                deleteActiveStaleSessions();
                terminateStalledSessions();
            }catch (Exception e) {
                log.error("Exception running Session Coercer, will schedule for next run - {}", e);
            }
        }
    }

    /**
     * Repeated calls do nothing while an executor exists. The first run comes five minutes later,
     * then one every sixty minutes.
     */
    public void startCoercePeriodically() {
        if (executor == null) {
            log.info("Scheduling Session coercer for every {} minutes with initial delay {} minutes",
                    SCHEDULED_DELAY, INITIAL_DELAY);
            executor = Executors.newScheduledThreadPool(1, NamedThreadFactory.namedThreads("SessionCoercer"));
            executor.scheduleAtFixedRate(coercerWorker, INITIAL_DELAY, SCHEDULED_DELAY, TimeUnit.MINUTES);
        }
    }

    /**
     * shutdownNow interrupts a pass in progress. Resetting the field lets a later start create a
     * fresh scheduler.
     */
    public void stopCoercePeriodically() {
        if (executor != null) {
            try {
                executor.shutdownNow();
            }catch (Exception e) {
                log.error("Failed to shutdown session coercer {}", e.getMessage());
            }finally {
                executor=null;
            }
        }
    }

    /**
     * The arguments are checked in declaration order, and the first null one is named in the
     * NullPointerException message. ConstructorProperties exposes the parameter names to bean
     * tooling.
     */
    @ConstructorProperties({"controllerService", "networkManager", "sessionService", "haSvc"})
    public SessionCoercer(@NonNull ControllerService controllerService, @NonNull VegaNetworkService networkManager, @NonNull LyncSessionManager sessionService, @NonNull LyncHAService haSvc) {
        if (controllerService == null) {
            throw new NullPointerException("controllerService");
        } else if (networkManager == null) {
            throw new NullPointerException("networkManager");
        } else if (sessionService == null) {
            throw new NullPointerException("sessionService");
        } else if (haSvc == null) {
            throw new NullPointerException("haSvc");
        } else {
            this.controllerService = controllerService;
            this.networkManager = networkManager;
            this.sessionService = sessionService;
            this.haSvc = haSvc;
        }
    }

}
