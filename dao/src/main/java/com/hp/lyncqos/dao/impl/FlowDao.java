/*
 * Persists network flow records in a Cassandra CQL table keyed by session, creation time and flow
 * id, and reads them back as Flow objects. The constructor creates the table when it is absent.
 * Adds, updates and deletes each run one prepared statement at CL_QUORUM, and rows expire after
 * the 15-day TTL. getAllFlows picks single-session reads or token-paged scans across sessions,
 * depending on which of session id, start time and end time are set. Every read passes its rows
 * through getOperationResult, which appends them to a list supplied by the caller.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.retry.ExponentialBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlowDao {

    private static final Logger log = LoggerFactory.getLogger(FlowDao.class);
    private static final String FLOW_TABLE = "lyncqos_flow";
    private static final String SELECT_FIELDS = "*";
    private Keyspace ks;

    private static final int days = 15;
    /**
     * 15 * 86400 = 1,296,000 seconds. Every add or update rewrites the row's cells with this TTL,
     * so an update also restarts the expiry.
     */
    private static final int ttl = days * 86400; // 15 days the amount of seconds we keep the data
    /**
     * Row cap for every select. getAllFlows also uses it to tell that a page is full, and then
     * re-reads the last session on that page.
     */
    private static final int COUNT_LIMIT = 1000;
    private static final String INDEX_FIELD = "result";
    /**
     * Evaluates to lyncqos_flow_result_idx, the index that dropFlowTableIndexes drops.
     */
    private static final String INDEX_NAME = FLOW_TABLE + "_" + INDEX_FIELD + "_idx";
    /**
     * Start point of each paged scan. getAllFlows copies it into a local variable, so every call
     * begins a fresh scan and concurrent calls share no paging state.
     */
    private String initialToken = "";

    private static final int PAGE_SIZE = 1000;

    private static final ConsistencyLevel consistencyQuorum = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel consistencyAll = ConsistencyLevel.CL_ALL;
    private ColumnFamily<String, String> FLOW_CF = ColumnFamily.newColumnFamily(
            "FlowFamily",
            StringSerializer.get(),
            StringSerializer.get());

    /**
     * session_id is the partition key, so all flows of one session sit together and the paged
     * scans advance by its token. creation_time and flow_id order and tell apart the rows within a
     * session.
     */
    private static final String CREATE_FLOW_TABLE = String.format(
            "create table %1$s ( "
                    + "session_id text, flow_id text, protocol text, "
                    + "source_dpid text, destination_dpid text, "
                    + "source_ip text, destination_ip text, source_port int, destination_port int, reverse boolean, "
                    + "source_physical_port bigint, destination_physical_port bigint, "
                    + "desired_dscp int, configured_dscp int, result int, " + "creation_time bigint, "
                    + "configured_vlan_pcp int, desired_vlan_pcp int, "
                    + "primary key(session_id, creation_time, flow_id)) "
                    + "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
            FLOW_TABLE);

    /**
     * A CQL UPDATE is an upsert, so one statement serves both add and update. Its 18 markers bind
     * the 15 set columns in listed order, then session_id, creation_time and flow_id.
     */
    private static final String ADD_UPDATE_FLOW = String.format(
                                                           "update %1$s using ttl %2$s set protocol = ?, source_dpid = ?, destination_dpid = ?, "
                                                                   + "source_ip = ?, destination_ip = ?, source_port = ?, destination_port = ?, reverse = ?, "
                                                                   + "source_physical_port = ?, destination_physical_port = ?, "
                                                                   + "desired_dscp = ?, configured_dscp = ?, result = ?, "
                                                                   + "configured_vlan_pcp = ?, desired_vlan_pcp = ? "
                                                                   + "WHERE session_id = ? and creation_time = ? and flow_id = ?",
                                                           FLOW_TABLE, ttl);
    
    private static final String DELETE_FLOW = String.format("DELETE FROM %1$s WHERE session_id = ? AND creation_time = ? AND flow_id = ?",
                                                       FLOW_TABLE);
    private static final String SELECT_FLOWS_WHERE_SESSION_ID = String.format("Select %1$s FROM %2$s WHERE session_id = ? LIMIT %3$s",
                                                                         SELECT_FIELDS, FLOW_TABLE, COUNT_LIMIT);
    // Pages through the rows with TOKEN and LIMIT, filtering on the result column.
    private static final String SELECT_ALL_FLOWS = String.format("Select %1$s FROM %2$s WHERE result = ? and TOKEN(session_id) > TOKEN(?) "
                                                                     + "LIMIT %3$s", SELECT_FIELDS, FLOW_TABLE, COUNT_LIMIT);
    // Pages through the rows with TOKEN and LIMIT, filtering on the result column and the creation_time range.
    private static final String SELECT_FLOWS_IN_RANGE = String.format("Select %1$s FROM %2$s WHERE result = ? and creation_time >= ? and creation_time <= ? "
                                                                          + "and TOKEN(session_id) > TOKEN(?) "
                                                                          + "LIMIT %3$s", SELECT_FIELDS, FLOW_TABLE, COUNT_LIMIT);
    // Pages through the rows with TOKEN and LIMIT; "allow filtering" is needed to filter on creation_time
    private static final String SELECT_FLOWS_GREATHER_THAN = String.format(
            "Select %1$s FROM %2$s WHERE creation_time > ? and TOKEN(session_id) > TOKEN(?) LIMIT %3$s "
                    + "allow filtering",
            SELECT_FIELDS, FLOW_TABLE, COUNT_LIMIT);

    private static final String DROP_FLOW_TABLE = String.format("DROP TABLE %1$s", FLOW_TABLE);

    private static final String DROP_INDEX = String.format("DROP INDEX %1$s", INDEX_NAME);
    // Not paged. Restricts to one session and the creation_time range; the result is filtered after the read.
    private static final String SELECT_FLOWS_IN_RANGE_WHERE_SESSION_ID = String.format(
            "Select %1$s FROM %2$s WHERE session_id = ? and creation_time >= ? and creation_time <= ? LIMIT %3$s",
            SELECT_FIELDS, FLOW_TABLE, COUNT_LIMIT);
    private static final int BASE_SLEEP_MS = 1000;
    private static final int NUM_RETRIES = 3;
    /**
     * Backoff starts at BASE_SLEEP_MS and is bounded by NUM_RETRIES. Only addFlow attaches this
     * policy; every other statement runs without it.
     */
    private static final RetryPolicy RETRY_POLICY = new ExponentialBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    /**
     * A ConnectionException from the existence check or the create escapes, so no DAO exists
     * without its table.
     */
    public FlowDao(Keyspace ks) throws ConnectionException {
        this.ks = ks;

        if(!CassandraUtils.columnFamilyExists(ks, FLOW_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        log.info("Initializing Flow table");

        log.debug("Create Table :{}", CREATE_FLOW_TABLE);
        ks.prepareQuery(FLOW_CF).setConsistencyLevel(consistencyAll).withCql(CREATE_FLOW_TABLE).execute();
    }

    /**
     * The flow_id is a fresh random UUID, so each call writes a new row even for an identical
     * flow. The result enum is stored by its ordinal, and the timestamp becomes creation_time.
     */
    public void addFlow(FlowDTO flow) throws ConnectionException {
        log.debug("FlowDao::addFlow() flow = {}", flow);
        log.debug("ADD_UPDATE_FLOW = {}", ADD_UPDATE_FLOW);

        CqlQuery<String, String> query = ks
                .prepareQuery(FLOW_CF)
                .setConsistencyLevel(consistencyQuorum)
                .withRetryPolicy(RETRY_POLICY)
                .withCql(ADD_UPDATE_FLOW);

        query.asPreparedStatement()
                .withStringValue(flow.getProtocol()).withStringValue(flow.getSourceDpid())
                .withStringValue(flow.getDestinationDpid()).withStringValue(flow.getSourceIp())
                .withStringValue(flow.getDestinationIp()).withIntegerValue(flow.getSourcePort())
                .withIntegerValue(flow.getDestinationPort()).withBooleanValue(flow.isReverse())
                .withLongValue(flow.getSourcePhysicalPort()).withLongValue(flow.getDestinationPhysicalPort())
                .withIntegerValue(flow.getDesiredDscp()).withIntegerValue(flow.getConfiguredDscp())
                .withIntegerValue(flow.getResult().ordinal()).withIntegerValue(flow.getConfiguredVlanPcp())
                .withIntegerValue(flow.getDesiredVlanPcp()).withStringValue(flow.getSessionId())
                .withLongValue(flow.getTimestamp()).withStringValue(UUID.randomUUID().toString()).execute();
    }

    /**
     * The key is session id, timestamp and flow id. If the timestamp differs from the stored
     * creation_time, a separate row is written and the old one stays. No retry policy is attached
     * here.
     */
    public void updateFlow(FlowDTO flow) throws ConnectionException {
        log.info("FlowDao::updateFlow() flow = {}", flow);
        // Writes under the flow's stored flow_id, so the existing row is replaced.
        ks.prepareQuery(FLOW_CF)
                .setConsistencyLevel(consistencyQuorum)
                .withCql(ADD_UPDATE_FLOW)
                .asPreparedStatement()
                .withStringValue(flow.getProtocol()).withStringValue(flow.getSourceDpid())
                .withStringValue(flow.getDestinationDpid()).withStringValue(flow.getSourceIp())
                .withStringValue(flow.getDestinationIp()).withIntegerValue(flow.getSourcePort())
                .withIntegerValue(flow.getDestinationPort()).withBooleanValue(flow.isReverse())
                .withLongValue(flow.getSourcePhysicalPort()).withLongValue(flow.getDestinationPhysicalPort())
                .withIntegerValue(flow.getDesiredDscp()).withIntegerValue(flow.getConfiguredDscp())
                .withIntegerValue(flow.getResult().ordinal()).withIntegerValue(flow.getConfiguredVlanPcp())
                .withIntegerValue(flow.getDesiredVlanPcp()).withStringValue(flow.getSessionId())
                .withLongValue(flow.getTimestamp()).withStringValue(flow.getFlowId()).execute();
    }

    /**
     * A row is removed only when all three primary key parts match it, so the timestamp must equal
     * the row's creation_time.
     */
    public void deleteFlow(FlowDTO flow) throws ConnectionException {
        log.info("FlowDao::deleteFlow() flow: {} ", flow);

        CqlQuery<String, String> query = ks
                                             .prepareQuery(FLOW_CF)
                                             .setConsistencyLevel(consistencyQuorum)
                                             .withCql(DELETE_FLOW);

        query.asPreparedStatement()
             .withStringValue(flow.getSessionId())
             .withLongValue(flow.getTimestamp())
             .withStringValue(flow.getFlowId())
             .execute();
    }

    /**
     * Branches on which filters are set. A session with no times reads that whole session and
     * ignores result. A session with both times reads its window, then drops rows whose result
     * ordinal differs. Every other combination goes to the paged scan. startTime and endTime are
     * unboxed for the comparisons, so they must not be null.
     */
    public List<Flow> getAllFlows(String sessionId, Long startTime, Long endTime, int result)
            throws ConnectionException {
        log.info(
                "FlowDao::getAllFlows: sessionId: {}, result: {}, startTime: {}, endTime: {}",
                sessionId, result, startTime, endTime);

        OperationResult<CqlResult<String, String>> res = null;
        List<Flow> list = new ArrayList<>();
        String token = initialToken;        

        if ((startTime == 0) && (endTime == 0) && (sessionId != null)) {
            log.debug("QUERY: {}", SELECT_FLOWS_WHERE_SESSION_ID);
            res = ks.prepareQuery(FLOW_CF)
                    .setConsistencyLevel(consistencyQuorum)
                    .withCql(SELECT_FLOWS_WHERE_SESSION_ID)
                    .asPreparedStatement()
                    .withStringValue(sessionId)
                    .execute();

            getOperationResult(res, list);
        } else if ((sessionId != null) && (startTime != 0) && (endTime != 0)) {
            log.debug("QUERY: {}", SELECT_FLOWS_IN_RANGE_WHERE_SESSION_ID);
            res = ks.prepareQuery(FLOW_CF)
                    .setConsistencyLevel(consistencyQuorum)
                    .withCql(SELECT_FLOWS_IN_RANGE_WHERE_SESSION_ID)
                    .asPreparedStatement()
                    .withStringValue(sessionId)
                    .withLongValue(startTime)
                    .withLongValue(endTime)
                    .execute();

            getOperationResult(res, list);
            // Filtered in memory because the session query has no result condition; for example,
            // with result = 1 a row stored with ordinal 0 is removed.
            list.removeIf(flow -> flow.getResult().ordinal() != result);
        } else {
            // Reads one page per pass until a page comes back empty. Only token changes between
            // passes, so the branch chosen on the first pass is chosen on every pass.
            do {
                if ((startTime == 0) && (endTime == 0) && (sessionId == null)) {
                    // Return all the flows since the beggining
                    log.debug("QUERY: {}", SELECT_ALL_FLOWS);
                    res = ks.prepareQuery(FLOW_CF)
                            .setConsistencyLevel(consistencyQuorum)
                            .withCql(SELECT_ALL_FLOWS)
                            .asPreparedStatement()
                            .withIntegerValue(result)
                            .withStringValue(token)
                            .execute();
                } else if ((startTime != 0) && (endTime != 0)) {
                    // Reached only when sessionId is null, because a non-null session with both
                    // times took the earlier branch.
                    log.debug("QUERY: {}", SELECT_FLOWS_IN_RANGE);
                    // Return all the flows whithin the range
                    res = ks.prepareQuery(FLOW_CF)
                            .setConsistencyLevel(consistencyQuorum)
                            .withCql(SELECT_FLOWS_IN_RANGE)
                            .asPreparedStatement()
                            .withIntegerValue(result)
                            .withLongValue(startTime)
                            .withLongValue(endTime)
                            .withStringValue(token)
                            .execute();
                } else
                    // looking for greather than startTime
                    if ((sessionId == null) && (startTime != 0) && (endTime == 0) && (result == 0)) {
                    // This query ignores result, so the path is taken only when the caller asks
                    // for result 0. Combinations that match no query, such as a session with only
                    // one time set, return an empty list.
                    log.debug("QUERY: {}", SELECT_FLOWS_GREATHER_THAN);
                    res = ks.prepareQuery(FLOW_CF)
                            .setConsistencyLevel(consistencyQuorum)
                            .withCql(SELECT_FLOWS_GREATHER_THAN)
                            .asPreparedStatement()
                            .withLongValue(startTime)
                            .withStringValue(token)
                            .execute();
                }
                // res can be null only on the first pass, when no branch matched; the list is then
                // returned empty.
                if (res == null) {
                    break;
                }
                getOperationResult(res, list);
                int rowLoopCount = res.getResult().getRows().size();
                if (rowLoopCount != 0) {
                    Row<String, String> row = res.getResult().getRows().getRowByIndex(rowLoopCount - 1);
                    ColumnList<String> columns = row.getColumns();
                    // The last row's session id becomes the token, so the next page begins with
                    // the partitions whose token follows it. For example, a page ending in session
                    // s7 leads to TOKEN(session_id) > TOKEN('s7').
                    token = columns.getStringValue("session_id", null);
                }
                // A full page may end inside the token's session, whose later rows the next page
                // skips: that session's rows are read whole and filtered as the page query does.
                if (rowLoopCount == COUNT_LIMIT) {
                    // The page's rows for this session are removed before the full re-read, so
                    // none appear twice. getFlowsForSession is itself capped at COUNT_LIMIT rows.
                    final String cutSessionId = token;
                    list.removeIf(flow -> cutSessionId.equals(flow.getSessionId()));
                    for (Flow flow : getFlowsForSession(cutSessionId)) {
                        long time = flow.getTimestamp();
                        // The start-only case keeps time > startTime whatever the result. The
                        // other cases keep the requested result and, when startTime is set, times
                        // within [startTime, endTime]. For example, with startTime = 100, endTime
                        // = 200 and result = 2, a flow at 150 with ordinal 2 is kept and one at
                        // 250 is dropped.
                        if ((startTime != 0 && endTime == 0) ? time > startTime
                                : flow.getResult().ordinal() == result && (startTime == 0 || (time >= startTime && time <= endTime))) {
                            list.add(flow);
                        }
                    }
                }
            } while (res.getResult().getRows().size() != 0);
        }

        return list;
    }

    /**
     * Returns an immutable empty list for a null id. Otherwise it returns a mutable list of at
     * most COUNT_LIMIT flows, with no result or time filter.
     */
    public List<Flow> getFlowsForSession(String sessionId) throws ConnectionException{
        log.debug("getFlowsForSession()::sessionId: {}", sessionId);

        if(null == sessionId) {
            return Collections.emptyList();
        }

        log.debug("getFlowsIn()::quey: {}", SELECT_FLOWS_WHERE_SESSION_ID);

        OperationResult<CqlResult<String, String>> res = null;
        List<Flow> list = new ArrayList<>();

        res = ks
                  .prepareQuery(FLOW_CF)
                  .setConsistencyLevel(consistencyQuorum)
                  .withCql(SELECT_FLOWS_WHERE_SESSION_ID)
                  .asPreparedStatement()
                  .withStringValue(sessionId)
                  .execute();

        return getOperationResult(res, list);
    }

    /**
     * Appends one Flow per row to the given list and returns that same list, so callers may pass a
     * list that accumulates across pages. The second argument of each column getter is the value
     * used when the row lacks that column.
     */
    private List<Flow> getOperationResult(OperationResult<CqlResult<String, String>> res, List<Flow> list) {

        for (Row<String, String> row : res.getResult().getRows()) {
            ColumnList<String> columns = row.getColumns();
            Flow flow = new Flow(
                               columns.getStringValue("flow_id", null), columns.getStringValue("protocol", null),
                               columns.getStringValue("source_dpid", null), columns.getStringValue("destination_dpid", null),

                               // Missing names set to ""
                               "", "",
                               columns.getStringValue("source_ip", null), columns.getStringValue("destination_ip", null),
                               columns.getIntegerValue("source_port", 0), columns.getIntegerValue("destination_port", 0),
                               columns.getBooleanValue("reverse", false), columns.getBooleanValue("rtcp", false),

                               columns.getLongValue("source_physical_port", 0l), columns.getLongValue("destination_physical_port", 0l),
                               columns.getIntegerValue("desired_dscp", 0), columns.getIntegerValue("desired_vlan_pcp", 0));
            flow.setSessionId(columns.getStringValue("session_id", null));
            // The stored result ordinal is converted back through DscpRemarkingResult.fromInt; a
            // row without a result passes 0.
            flow.setResult(DscpRemarkingResult.fromInt(columns.getIntegerValue("result", 0)));
            flow.setConfiguredDscp(columns.getIntegerValue("configured_dscp", 0));
            flow.setConfiguredVlanPcp(columns.getIntegerValue("configured_vlan_pcp", 0));
            // creation_time, the clustering key, becomes the timestamp that updateFlow and
            // deleteFlow later bind back as creation_time.
            flow.setTimestamp(columns.getLongValue("creation_time", 0l));

            list.add(flow);
        }
        return list;
    }

    /**
     * Runs at CL_ALL. Afterwards, queries against the table fail until a new instance's
     * constructor recreates it.
     */
    public void dropFlowTable() throws ConnectionException {
        log.info("FlowDao::dropFlowTable()");
        CqlQuery<String, String> query = ks.prepareQuery(FLOW_CF).setConsistencyLevel(consistencyAll)
                .withCql(DROP_FLOW_TABLE);
        query.asPreparedStatement().execute();
    }

    /**
     * Logs and swallows every failure, so a caller never learns whether the index was dropped.
     */
    public void dropFlowTableIndexes() {
        log.info("FlowDao::dropFlowTableIndexes()");
        try {
            CqlQuery<String, String> query = ks.prepareQuery(FLOW_CF)
                                                 .setConsistencyLevel(consistencyAll)
                                                 .withCql(DROP_INDEX);

            query.asPreparedStatement().execute();
        } catch (ConnectionException e) {
            log.error("Unable to drop Flow table result index:ConnectionException[{}]", e.getMessage());
        } catch (Exception e) {
            log.error("Unable to drop Flow table result index");
        }

    }
}
