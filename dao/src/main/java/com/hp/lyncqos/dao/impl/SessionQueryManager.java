/*
 * Stores and queries call sessions across three stores: the main session table, an index of
 * session ids grouped by 6-hour call-start buckets, and a separate table of active sessions.
 * Writes go to the main table first; the active table is then updated or cleared according to the
 * session's call status. Range queries walk the buckets, load each indexed id from the main table,
 * and filter and cap the results in memory. The DAO fields are set either by the keyspace
 * constructor or by activate(), and one of these must run before any other method.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.ActiveSessionDao;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Manager.
 */
@Component
@Service
public class SessionQueryManager implements SessionQueryService {

    private static final Logger log = LoggerFactory
            .getLogger(SessionQueryManager.class);
    //6 hours in millis
    private static final long GRANULARITY = 6 * 60 * 60 * 1000;
    //15 days in millis
    private static final long TTL = 15 * 24 * 60 * 60 * 1000;
    /**
     * These stay null after the no-argument constructor until activate() assigns them.
     */
    private SessionCassandraDao sessionCassandraDao;
    private SessionCallStartIndexDao callStartIndexDao;
    private ActiveSessionDao activeSessionDao;

    /**
     * Used when the component framework creates the instance; activate() then does the wiring.
     */
    public SessionQueryManager() {
    }

    /**
     * Wires the same DAOs as activate() but against a supplied keyspace; the active-session table
     * is created on this path as well.
     */
    SessionQueryManager(Keyspace ks) throws ConnectionException {
        this.sessionCassandraDao = new SessionCassandraDao(ks);
        this.callStartIndexDao = new SessionCallStartIndexDao(ks);
        this.activeSessionDao = new ActiveSessionDao();
        this.activeSessionDao.createTable();
    }

    @Activate
    public void activate() throws ConnectionException {
        this.sessionCassandraDao = new SessionCassandraDao(CQLKeyspaceProvider
                .KEYSPACE);
        this.callStartIndexDao = new SessionCallStartIndexDao(
                CQLKeyspaceProvider.KEYSPACE);
        this.activeSessionDao = new ActiveSessionDao();
        this.activeSessionDao.createTable();
        log.info("SessionQueryManager initialized...");
    }

    /**
     * Rewrites the main record but leaves the call-start index alone, so the session keeps the
     * bucket it was indexed under when it was added.
     */
    @Override
    public void createpUdateSessionQuery(Session updatedSession) throws Exception {
        sessionCassandraDao.addUpdateSession(updatedSession);

        //remove the session from the active sessions unless the call is still active
        if (updatedSession.getCallStatus().equals(SessionStatus.ACTIVE.getCode())) {
            activeSessionDao.addOrUpdate(updatedSession);
        } else {
            activeSessionDao.delete(updatedSession);
        }
    }

    /**
     * Only this path writes the call-start index, which range queries depend on; a session added
     * as non-active is never put into the active table here.
     */
    @Override
    public void createAddSessionQuery(Session session) throws Exception {
        sessionCassandraDao.addUpdateSession(session);
        callStartIndexDao.addUpdateSession(session, timeToTimeBucket(session.getCallStart()));
        if (session.getCallStatus().equals(SessionStatus.ACTIVE.getCode())) {
            activeSessionDao.addOrUpdate(session);
        }

    }

    /**
     * Update the caller DSCP status of the existing session.
     *
     * @param sessionId  - Session key
     * @param startTime  - session start time
     * @param dscpStatus - DSCPStatus to set
     * @throws Exception cassandra write error
     */
    @Override
    public void updateSessionCallerDSCPStatus(String sessionId, Long startTime,
                                              SessionDSCPStatus dscpStatus, String dpid, String ip) throws Exception {
        // Null switch id or address is stored as an empty string.
        sessionCassandraDao.updateCallerDscpStatus(sessionId, startTime, dscpStatus
                , dpid != null ? dpid : "", ip != null ? ip : "");
    }

    /**
     * Update the callee DSCP status of the existing session.
     *
     * @param sessionId  - Session key
     * @param startTime  - session start time
     * @param dscpStatus - DSCPStatus to set
     * @throws Exception cassandra write error
     */
    @Override
    public void updateSessionCalleeDSCPStatus(String sessionId, Long startTime,
                                              SessionDSCPStatus dscpStatus, String dpid, String ip) throws Exception {
        sessionCassandraDao.updateCalleeDscpStatus(sessionId, startTime, dscpStatus
                , dpid != null ? dpid : "", ip != null ? ip : "");
    }

    /**
     * Same as the non-active variants but writes to the active-session table.
     */
    @Override
    public void updateActiveSessionCallerDSCPStatus(String sessionId, Long startTime,
                                                    SessionDSCPStatus dscpStatus, String dpid, String ip) throws Exception {
        activeSessionDao.updateCallerDscpStatus(sessionId, startTime, dscpStatus,
                dpid != null ? dpid : "", ip != null ? ip : "");
    }

    @Override
    public void updateActiveSessionCalleeDSCPStatus(String sessionId, Long startTime,
                                                    SessionDSCPStatus dscpStatus, String dpid, String ip) throws Exception {
        activeSessionDao.updateCalleeDscpStatus(sessionId, startTime, dscpStatus,
                dpid != null ? dpid : "", ip != null ? ip : "");
    }

    @Override
    public List<Session> getSessionsIn(List<String> sessionIdList) throws ConnectionException {
        // An empty id list returns without querying the store.
        if (sessionIdList.isEmpty()) return Collections.emptyList();
        return sessionCassandraDao.getSessionsIn(sessionIdList);
    }

    @Override
    public List<Session> getSessionsByCallStatus(String callStatus) throws Exception {
        // Only the active status is answered, from the active table; any other status yields an
        // empty list.
        if (callStatus.equals(SessionStatus.ACTIVE.getCode()))
            return activeSessionDao.getAllSessions();
        else
            return new ArrayList<Session>();
    }

    @Override
    public List<Session> getSessionsInRangeWithCriteria(SessionCriteriaDTO criteria) throws Exception {

        long startTime = criteria.getBeginAt();
        long endTime = criteria.getEndAt();
        int limit = criteria.getLimit();
        boolean desc = true;
        //a limited query from a given start time is read in ascending order
        if (limit <= 1000 && startTime != 0L) {
            desc = false;
        }
        // LinkedHashSet keeps the order sessions are found in and drops any equal to one already
        // added.
        Set<Session> sessions = new LinkedHashSet<Session>();
        long startBucket, endBucket;
        // Both bounds are clamped to at most 15 days back, so a begin time of 0 scans from 15 days
        // ago.
        startBucket = timeToTimeBucket(startTime);
        endBucket = timeToTimeBucket(endTime);
        if (desc) {
            Set<String> ids;
            Session session;
            for (long bucket = endBucket; bucket >= startBucket; bucket -= GRANULARITY) {
                // Inner buckets are read whole (start 0, end at the next boundary); only the first
                // and last buckets are narrowed to the requested times.
                long start = 0;
                long end = bucket + GRANULARITY;
                if (bucket == timeToTimeBucket(startTime)) {
                    start = startTime;
                }
                if (bucket == timeToTimeBucket(endTime)) {
                    end = endTime;
                }
                ids = callStartIndexDao.getSessionsInRangeDesc(bucket, start, end);
                for (String id : ids) {
                    session = getSessionsbById(id);
                    // An indexed id whose session is no longer found is skipped.
                    if (session == null) {
                        continue;
                    }
                    if (satisfiesCriteria(session, criteria)) {
                        sessions.add(session);
                    }
                    // The cap counts matched sessions only; with a limit of 0 or less the check
                    // after the first id ends the scan.
                    if (sessions.size() >= limit) {
                        break;
                    }
                }
                if (sessions.size() >= limit) {
                    break;
                }
            }
        } else {
            Set<String> ids;
            Session session;
            // Same steps as the descending branch, walking buckets from oldest to newest.
            for (long bucket = startBucket; bucket <= endBucket; bucket += GRANULARITY) {
                long start = 0;
                long end = bucket + GRANULARITY;
                if (bucket == timeToTimeBucket(startTime)) {
                    start = startTime;
                }
                if (bucket == timeToTimeBucket(endTime)) {
                    end = endTime;
                }
                ids = callStartIndexDao.getSessionsInRangeAsc(bucket, start, end);
                for (String id : ids) {
                    session = getSessionsbById(id);
                    if (session == null) {
                        continue;
                    }
                    if (satisfiesCriteria(session, criteria)) {
                        sessions.add(session);
                    }
                    if (sessions.size() >= limit) {
                        break;
                    }
                }
                if (sessions.size() >= limit) {
                    break;
                }
            }
        }
        return new ArrayList<Session>(sessions);
    }

    /**
     * Every filter that is set must pass; an unset filter passes. A non-null but empty session-id
     * set or QoE set rejects every session.
     */
    private boolean satisfiesCriteria(Session session, SessionCriteriaDTO criteria) {
        boolean result = true;
        // A null or empty media-type list means any type matches.
        if (criteria.getMediaTypes() != null && criteria.getMediaTypes().size() > 0) {
            if (!criteria.getMediaTypes().contains(session.getType())) {
                result = false;
            }
        }
        if (criteria.getState() != null) {
            if (!session.getCallStatus().equals(criteria.getState())) {
                result = false;
            }
        }
        if (criteria.getSessionIds() != null) {
            if (!criteria.getSessionIds().contains(session.getSessionId())) {
                result = false;
            }
        }
        if (criteria.getSessionId() != null) {
            if (!session.getSessionId().equals(criteria.getSessionId())) {
                result = false;
            }
        }
        if (criteria.getQoeStatus() != null) {
            if (!criteria.getQoeStatus().contains(session.getQoe())) {
                result = false;
            }
        }
        return result;
    }

    public Session getSessionsbById(String sessionId) throws Exception {
        return sessionCassandraDao.getSessionsbById(sessionId);
    }

    public List<Session> getAllSessions() throws Exception {
        return sessionCassandraDao.getAllSessions();
    }

    public List<Session> getAllActiveSessions() throws Exception {
        return activeSessionDao.getAllSessions();
    }

    public void deleteActiveSession(Session session) throws Exception {
        activeSessionDao.delete(session);
    }

    public int anonymizeData() throws Exception {
        return sessionCassandraDao.anonymizeData();
    }

    /**
     * Times older than now minus TTL are raised to that point, then rounded down to a multiple of
     * 6 hours; e.g. a time 1 hour past a boundary maps to that boundary.
     */
    private long timeToTimeBucket(long t) {
        long time = t;
        if (time < (System.currentTimeMillis() - TTL)) {
            time = System.currentTimeMillis() - TTL;
        }
        return (time / GRANULARITY) * GRANULARITY;
    }

    /**
     * Reads straight from the main table with no bucket walk or criteria filtering.
     */
    public List<Session> getSessionsInTimeRange(long startTime, long endTime, int limit) throws Exception {
        return sessionCassandraDao.getSessionsInRange(startTime, endTime, limit);
    }

    @Override
    public void dropIndexes() {
        sessionCassandraDao.dropSessionTableIndexes();
    }
}
