/*
 * Stores active call sessions in a Cassandra CQL table, one row per session id and call start
 * time, and every write carries a 15-day TTL. addOrUpdate upserts a full Session, while the two
 * DSCP methods write only the caller or callee status columns for a key, so a session's row is
 * built from separate writes. Reads go through parseCqlResult, which maps each row back to a
 * Session, then sortAndRemoveDuplicates, which orders them and drops repeats.
 * getSessionsByCallStatusInRange pages through the whole table by token, whereas getAllSessions
 * and the media-type filter built on it see one query of at most LIMIT rows.
 */
package com.hp.lyncqos.dao;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.VPNType;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.retry.ExponentialBackoff;
import com.netflix.astyanax.retry.RetryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSessionDao extends AbstractDao <Session> {

    private static final Logger log = LoggerFactory.getLogger(ActiveSessionDao.class);
    /**
     * This name is used in every CQL statement below and in the existence check; the column family
     * name passed to the superclass is a separate value.
     */
    private static final String TABLE_NAME = "lyncqos_activesession";
    private static final String COL_FAMILY_NAME = "ActiveSessionFamily";

    /**
     * Attached only to the writes (addOrUpdate and the two DSCP updates); reads and deletes run
     * without an explicit retry policy.
     */
    private final static RetryPolicy RETRY_POLICY = new ExponentialBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    /**
     * session_id is the partition key and call_start the clustering column, so one session can
     * hold several rows that differ by start time. gc_grace_seconds of 0 lets tombstones from
     * expired TTL cells and deletes be purged at the first compaction after they appear. Leveled
     * compaction uses SSTABLE_SIZE_IN_MB as its table size.
     */
    private static final String CREATE_TABLE = String.format("create table %1$s (" +
                    "session_id text, " + //Index starts from 1

                    "type text, " +       //Index starts from 2
                    "from_uri text, " +   //Index starts from 3
                    "to_uri text, " +     //Index starts from 4
                    "from_ip text, " +    //Index starts from 5
                    "to_ip text, " +      //Index starts from 6
                    "from_port int, " +   //Index starts from 7
                    "to_port int, " +     //Index starts from 8
                    "from_vpn int, " +    //Index starts from 9
                    "to_vpn int, " +      //Index starts from 10
                    "from_connection int, " + //Index starts from 11
                    "to_connection int, " +   //Index starts from 12
                    "protocol text, " +       //Index starts from 13
                    "lowerbandwidth bigint, " + //Index starts from 14
                    "higherbandwidth bigint, " +//Index starts from 15
                    "jitter bigint, " +         //Index starts from 16
                    "packet_utilization bigint, " +//Index starts from 17
                    "overall_min_mos double, " +   //Index starts from 18
                    "overall_avg_mos double, " +   //Index starts from 19
                    "recv_listen_mos double, " +   //Index starts from 20
                    "recv_listen_mos_min double, " +//Index starts from 21
                    "conv_mos double, " +           //Index starts from 22
                    "send_listen_mos double, " +    //Index starts from 23
                    "send_listen_mos_min double, " +//Index starts from 24
                    "caller_dscp_status int, " +    //Index starts from 25
                    "callee_dscp_status int, " +    //Index starts from 26
                    "call_start bigint, " +         //Index starts from 27
                    "call_end bigint, " +           //Index starts from 28
                    "qoe int, " +                   //Index starts from 29
                    "call_status text, " +          //Index starts from 30
                    "streamquality text, " +        //Index starts from 31
                    "caller_device text, " +        //Index starts from 32
                    "caller_driver text, " +        //Index starts from 33
                    "callee_device text, " +        //Index starts from 34
                    "callee_driver text, " +        //Index starts from 35
                    "caller_dpid text, " +          //Index starts from 36
                    "callee_dpid text, " +          //Index starts from 37
                    "caller_switch_ip text, " +     //Index starts from 38
                    "callee_switch_ip text, " +     //Index starts from 39
                    "primary key(session_id, call_start)) " +
                    "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': " + SSTABLE_SIZE_IN_MB + "}",
                    TABLE_NAME);

    /**
     * A CQL UPDATE creates the row when the key is absent, so this serves as both insert and
     * update. The 35 SET placeholders come first and the two key values last, so bind order in
     * addOrUpdate must follow this text, not the table layout. The DSCP status columns are not
     * touched here, and each write restarts the TTL only on the columns it sets.
     */
    private static final String ADD_UPDATE = String.format("update %1$s using ttl %2$s " +
                    "set  " +
                    "type = ?, " +          //Index starts from 1
                    "from_uri = ?, " +      //Index starts from 2
                    "to_uri = ?, " +        //Index starts from 3
                    "from_ip = ?, " +       //Index starts from 4
                    "to_ip = ?, " +         //Index starts from 5
                    "from_port = ?, " +     //Index starts from 6
                    "to_port = ?, " +       //Index starts from 7
                    "from_vpn = ?, " +      //Index starts from 8
                    "to_vpn = ?, " +        //Index starts from 9
                    "from_connection = ?, " + //Index starts from 10
                    "to_connection = ?, " + //Index starts from 11
                    "protocol = ?, " +      //Index starts from 12
                    "lowerbandwidth = ?, " + //Index starts from 13
                    "higherbandwidth = ?, " + //Index starts from 14
                    "jitter = ?, " +        //Index starts from 15
                    "packet_utilization = ?, " +//Index starts from 16
                    "overall_min_mos = ?, " +   //Index starts from 17
                    "overall_avg_mos = ?, " +   //Index starts from 18
                    "recv_listen_mos = ?, " +   //Index starts from 19
                    "recv_listen_mos_min = ?, " +//Index starts from 20
                    "conv_mos = ?, " +          //Index starts from 21
                    "send_listen_mos = ?, " +   //Index starts from 22
                    "send_listen_mos_min = ?, " +//Index starts from 23
                    "call_end = ?, " +      //Index starts from 24
                    "qoe = ?, " +           //Index starts from 25
                    "call_status = ?, " +   //Index starts from 26
                    "streamquality = ?, " + //Index starts from 27
                    "caller_device = ?, " + //Index starts from 28
                    "caller_driver = ?, " + //Index starts from 29
                    "callee_device = ?, " + //Index starts from 30
                    "callee_driver = ?, " + //Index starts from 31
                    "caller_dpid = ?, " +   //Index starts from 32
                    "callee_dpid = ?, " +   //Index starts from 33
                    "caller_switch_ip = ?, " +//Index starts from 34
                    "callee_switch_ip = ? " + //Index starts from 35
                    "WHERE session_id = ? and call_start = ?",//Index starts from 36-37
                    TABLE_NAME, TTL);

    /**
     * Has no WHERE clause, so it returns whichever rows the scan reaches first, at most LIMIT of
     * them.
     */
    private static final String SELECT_SESSION = String.format("Select %1$s FROM %2$s LIMIT %3$s",
                    SELECT_FIELD_DELIMITER, TABLE_NAME, LIMIT);

    /**
     * Each DSCP update sets only the three columns for one side of the call, keyed by both primary
     * key parts, and restarts their TTL. If no row has that key, it creates one holding just these
     * columns and the key.
     */
    private static final String UPDATE_CALLER_DSCP_STATUS = String.format("UPDATE %1$s USING TTL %2$s SET caller_dscp_status = ?, caller_dpid = ?, caller_switch_ip = ? where session_id = ? and call_start = ?", TABLE_NAME, TTL);
    private static final String UPDATE_CALLEE_DSCP_STATUS = String.format("UPDATE %1$s USING TTL %2$s SET callee_dscp_status = ?, callee_dpid = ?, callee_switch_ip = ? where session_id = ? and call_start = ?", TABLE_NAME, TTL);

    /**
     * The call_start bounds are inclusive at both ends. ALLOW FILTERING is needed because no
     * partition key is given. The TOKEN condition lets a caller resume after the last partition of
     * the previous page.
     */
    private static final String SELECT_SESSIONS_WITH_CALL_STATUS_AND_TIME_RANGE = String.format("Select %1$s FROM %2$s WHERE call_start >= ? and call_start <= ? and TOKEN(session_id) > TOKEN(?) LIMIT %3$s ALLOW FILTERING",
                    SELECT_FIELD_DELIMITER, TABLE_NAME, LIMIT);

    /**
     * Gives only the partition key, so every call_start row of that session is deleted.
     */
    private static final String DELETE_SESSION = String.format("DELETE FROM %1$s WHERE session_id = ?", TABLE_NAME);
    
    private static final String DROP_TABLE = String.format("DROP TABLE %1$s", TABLE_NAME);
    
  /**
   * Both schema and data statements run at QUORUM.
   */
  public ActiveSessionDao() {
    super(COL_FAMILY_NAME, CONSISTENCY_LEVEL_QUORUM, CONSISTENCY_LEVEL_QUORUM);
  }

    @Override
    public void createTable() throws ConnectionException {
        // Checking first means a call against an existing schema logs a message instead of sending
        // a CREATE that Cassandra would reject.
        if (!isTableAlreadyExists(TABLE_NAME)) {
            createTable(CREATE_TABLE);
            log.info("Created ActiveSession table successfully.");
        } else {
          log.info("ActiveSession table already exists.");
        }
    }
    
    @Override
    public void dropTable() throws ConnectionException {
        // Unlike createTable, no existence check is made before the DROP is sent.
        dropTable(DROP_TABLE);
        log.info("Dropped ActiveSession table from cassandra database successfully");
    }

    public void addOrUpdate(final Session session) throws ConnectionException {

        log.debug("SessionDao::addSession() session = {}", session);
        // Uses the shared exponential backoff policy, so connection failures are retried before
        // the ConnectionException reaches the caller.
        CqlQuery<String, String> query = prepareCqlQuery(RETRY_POLICY, ADD_UPDATE);
        // Each with...Value call fills the next ? in ADD_UPDATE, so adding or moving a column
        // means changing both lists at the same position. Enum-typed fields are stored as their
        // getValue() integer codes, which parseCqlResult turns back with fromInt. The last two
        // values are session_id and call_start for the WHERE clause.
        query.asPreparedStatement().withStringValue(session.getType())
                 .withStringValue(session.getFromURI())
                 .withStringValue(session.getToURI())
                 .withStringValue(session.getFromIP())
                 .withStringValue(session.getToIP())
                 .withIntegerValue(session.getFromPort())
                 .withIntegerValue(session.getToPort())
                 .withIntegerValue((session.getFromVPN()).getValue())
                 .withIntegerValue((session.getToVPN()).getValue())
                 .withIntegerValue((session.getFromConnection()).getValue())
                 .withIntegerValue((session.getToConnection()).getValue())
                 .withStringValue(session.getProtocol())
                 .withLongValue(session.getLowerBandwidth())
                 .withLongValue(session.getHigherBandwidth())
                 .withLongValue(session.getJitter())
                 .withLongValue(session.getPacketUtilization())
                 .withDoubleValue(session.getOverallMinMOS())
                 .withDoubleValue(session.getOverallAvgMOS())
                 .withDoubleValue(session.getRecvListenMOS())
                 .withDoubleValue(session.getRecvListenMOSMin())
                 .withDoubleValue(session.getConversationalMOS())
                 .withDoubleValue(session.getSendListenMOS())
                 .withDoubleValue(session.getSendListenMOSMin())
                 .withLongValue(session.getCallEnd())
                 .withIntegerValue((session.getQoe()).getValue())
                 .withStringValue(session.getCallStatus())
                 .withStringValue(session.getStreamquality())
                 .withStringValue(session.getCallerDevice())
                 .withStringValue(session.getCallerDriver())
                 .withStringValue(session.getCalleeDevice())
                 .withStringValue(session.getCalleeDriver())
                 .withStringValue(session.getCallerDpid())
                 .withStringValue(session.getCalleeDpid())
                 .withStringValue(session.getCallerSwitchIp())
                 .withStringValue(session.getCalleeSwitchIp())
                 .withStringValue(session.getSessionId())
                 .withLongValue(session.getCallStart()).execute();
    }

    /**
     * Returns at most LIMIT rows' worth of sessions, sorted and without duplicates; an empty table
     * yields an empty list.
     */
    public List<Session> getAllSessions() throws ConnectionException {

        OperationResult<CqlResult<String, String>> res = null;
        // A single query with no token loop, so sessions beyond the first LIMIT rows are never
        // returned here.
        res = prepareCqlQuery(SELECT_SESSION).asPreparedStatement().execute();

        List<Session> list = parseCqlResult(res);
        // A session stored under several call_start values yields one Session per row; they
        // collapse only if Session.equals and hashCode treat them as equal.
        list = sortAndRemoveDuplicates(list);
        return list;
    }

    public List<Session> getSessionsByCallStatusAndMediaType( SessionMediaType mediaType) throws ConnectionException {

        log.info("::getSessionsByCallStatusAndMediaType():  mediaType: {}", mediaType);

        //Return empty list if the mediaType is not specified
        List<Session> list = new ArrayList<>();
        // A null media type returns before any database call is made.
        if (mediaType == null) {
            return list;
        }

        //Downselect from the list of all active sessions by media type.
        String filterMediaType = mediaType.getValue();
        // Filtering happens in memory, so the result is limited to what getAllSessions returns and
        // keeps its sorted order.
        List<Session> activeSessions = getAllSessions();
        for (Session s : activeSessions) {
            String smType = s.getType();
            // Sessions whose type column was missing are skipped rather than compared.
            if (smType != null) {
                if (filterMediaType.equals(smType)) {
                    list.add(s);
                }
            }
        }

        return list;
    }

    /**
     * Unlike getAllSessions, this walks the whole table page by page, so the result is not capped
     * at LIMIT.
     */
    public List<Session> getSessionsByCallStatusInRange(long startTime, long endTime) throws ConnectionException {

        log.debug("::getSessionsByCallStatusInRange(): startTime: {}, endTime: {}", startTime, endTime);
        List<Session> list = new ArrayList<>();
        OperationResult<CqlResult<String, String>> res = null;
        // The first page binds EMPTY_STRING as the token; each later page binds the session_id of
        // the previous page's last row.
        String token = EMPTY_STRING;//Initially send empty string as token
        int rowLoopCount = 0;

        // Example: with 2500 matching rows spread over many sessions, the first query returns 1000
        // rows and the last row's session_id becomes the token. The next query returns rows after
        // that session's token, and so on: 1000, then 500, then a fourth query returns 0 rows and
        // ends the loop.
        do {
            log.debug("SELECT_SESSIONS_WITH_CALL_STATUS_AND_TIME_RANGE : {}", SELECT_SESSIONS_WITH_CALL_STATUS_AND_TIME_RANGE);
            res = prepareCqlQuery(SELECT_SESSIONS_WITH_CALL_STATUS_AND_TIME_RANGE)
                    .asPreparedStatement()
                    .withLongValue(startTime)
                    .withLongValue(endTime)
                    .withStringValue(token)
                    .execute();

            //Stop loop if we get no rows back.
            rowLoopCount = ((CqlResult) res.getResult()).getRows().size();
            if (rowLoopCount != 0) {
                list.addAll(parseCqlResult(res));
                //Get last session id in the result set to be sent as a token for next iteration
                Row<String, String> row = ((CqlResult) res.getResult()).getRows().getRowByIndex(rowLoopCount - 1);
                ColumnList<String> columns = row.getColumns();
                // Read by column name, so it does not depend on where session_id falls in the
                // SELECT * column order.
                token = columns.getStringValue("session_id", null);
            }

        } while (rowLoopCount != 0);

        // Pages arrive in token order, so sorting here replaces that order with Session's natural
        // order before duplicates are dropped.
        list = sortAndRemoveDuplicates(list);
        return list;
    }

    /**
     * Binds in the order of UPDATE_CALLER_DSCP_STATUS: status code, dpid, switch ip, then session
     * id and call start as the key.
     */
    public void updateCallerDscpStatus(String sessionId, long startTime, SessionDSCPStatus callerStatus, String dpid, String ip) throws Exception {

        log.debug("::UpdateCallerDscpStatus():Query: {}", UPDATE_CALLER_DSCP_STATUS);
        prepareCqlQuery(RETRY_POLICY, UPDATE_CALLER_DSCP_STATUS)
                .asPreparedStatement()
                .withIntegerValue(callerStatus.getValue())
                .withStringValue(dpid)
                .withStringValue(ip)
                .withStringValue(sessionId)
                .withLongValue(startTime)
                .execute();

        // Logged only after execute returns, so it appears only for updates that did not throw.
        log.debug("::UpdateCallerDscpStatus():Query: {} {} {} {} {} {}", sessionId, callerStatus.toString(), callerStatus.getValue(), startTime, dpid, ip);
    }

    /**
     * Mirror of updateCallerDscpStatus for the callee columns, with the same bind order.
     */
    public void updateCalleeDscpStatus(String sessionId, long startTime, SessionDSCPStatus calleeStatus, String dpid, String ip) throws Exception {

        log.debug("::UpdateCalleeDscpStatus():Query: {}", UPDATE_CALLEE_DSCP_STATUS);
        prepareCqlQuery(RETRY_POLICY, UPDATE_CALLEE_DSCP_STATUS)
                .asPreparedStatement()
                .withIntegerValue(calleeStatus.getValue())
                .withStringValue(dpid)
                .withStringValue(ip)
                .withStringValue(sessionId)
                .withLongValue(startTime)
                .execute();

        log.debug("::UpdateCalleeDscpStatus():Query: {} {} {} {} {} {}", sessionId, calleeStatus.toString(), calleeStatus.getValue(), startTime, dpid, ip);
    }

    /**
     * Argument order follows the Session constructor, not the table: the from_uri, from_ip,
     * from_port group comes before the to_* group. Missing numeric columns become 0 or 0.0, and
     * missing enum codes pass 0 to fromInt. Missing ports and strings become null, except the
     * URIs: an anonymised URI is stored as "", which reads back as missing, so they become "".
     */
    private List<Session> parseCqlResult(final OperationResult<CqlResult<String, String>> res) {

        // Builds one Session per returned row, in the order the rows came back; an empty result
        // gives an empty list.
        List<Session> sessionList = new ArrayList<Session>();
        Rows<String, String> rows = res.getResult().getRows();
        Session session;
        for (Row<String, String> row : rows) {

            ColumnList<String> columns = row.getColumns();
            session = new Session(null,
                            columns.getStringValue("session_id", null),
                            columns.getStringValue("type", null),
                            columns.getStringValue("from_uri", ""),
                            columns.getStringValue("from_ip", null),
                            columns.getIntegerValue("from_port", null),
                            VPNType.fromInt(columns.getIntegerValue("from_vpn", 0)),
                            ConnectionType.fromInt(columns.getIntegerValue("from_connection", 0)),
                            columns.getStringValue("to_uri", ""),
                            columns.getStringValue("to_ip", null),
                            columns.getIntegerValue("to_port", null),
                            VPNType.fromInt(columns.getIntegerValue("to_vpn", 0)),
                            ConnectionType.fromInt(columns.getIntegerValue("to_connection", 0)),
                            columns.getStringValue("protocol", null),
                            columns.getLongValue("lowerbandwidth", 0L),
                            columns.getLongValue("higherbandwidth", 0L),
                            SessionDSCPStatus.fromInt(columns.getIntegerValue("caller_dscp_status", 0)),
                            SessionDSCPStatus.fromInt(columns.getIntegerValue("callee_dscp_status", 0)),
                            columns.getLongValue("call_start", 0L),
                            columns.getLongValue("call_end", 0L),
                            columns.getLongValue("jitter", 0L),
                            columns.getLongValue("packet_utilization", 0L),
                            columns.getDoubleValue("conv_mos", 0.0),
                            columns.getDoubleValue("recv_listen_mos", 0.0),
                            columns.getDoubleValue("send_listen_mos", 0.0),
                            columns.getDoubleValue("recv_listen_mos_min", 0.0),
                            columns.getDoubleValue("send_listen_mos_min", 0.0),
                            columns.getDoubleValue("overall_min_mos", 0.0),
                            columns.getDoubleValue("overall_avg_mos", 0.0),
                            SessionQoe.fromInt(columns.getIntegerValue("qoe", 0)),
                            columns.getStringValue("streamquality", null),
                            columns.getStringValue("caller_device", null),
                            columns.getStringValue("caller_driver", null),
                            columns.getStringValue("callee_device", null),
                            columns.getStringValue("callee_driver", null),
                            columns.getStringValue("caller_dpid", null),
                            columns.getStringValue("callee_dpid", null),
                            columns.getStringValue("caller_switch_ip", null),
                            columns.getStringValue("callee_switch_ip", null));
            //CallStatus is not available on construction. Explicit set needed. 
            session.setCallStatus(columns.getStringValue("call_status", null));
            sessionList.add(session);
        }

        return sessionList;
    }

    /**
     * Expects a mutable list, since Collections.sort reorders it in place; an empty list is
     * returned as the same object.
     */
    private List<Session> sortAndRemoveDuplicates(List<Session> list) {

        if (list.isEmpty()) {
            return list;
        }
        
        // Uses Session's natural ordering from its compareTo.
        Collections.sort(list);

        /* Eliminating duplicates of session object, keeping the sorted order*/
        LinkedHashSet<Session> set = new LinkedHashSet<Session>();
        // The set keeps the first of each group of sessions that are equal under equals and
        // hashCode, in sorted order. For example, sorted [A, B, B'] where B equals B' becomes [A,
        // B].
        set.addAll(list);
        return new ArrayList<Session>(set);
    }

    /**
     * Deletes by session id alone and ignores every other field of the session passed in; no retry
     * policy is attached.
     */
    @Override
    public void delete(Session session) throws ConnectionException {
        
        log.info("::delete() session: {} ", session);
        CqlQuery<String, String> query = prepareCqlQuery(DELETE_SESSION);
        query.asPreparedStatement()
             .withStringValue(session.getSessionId())
             .execute();        
    }
    
}
