/*
 * Stores and reads bandwidth figures for each session in a Cassandra CQL table through Astyanax.
 * Rows are keyed by session id plus the source and destination IP text. The constructor creates
 * the table when it is absent, and later calls run fixed CQL strings as prepared statements.
 * Writes are update statements with a TTL at quorum consistency, so each write gives the columns
 * it sets a fresh 15-day lifetime. Reads select the single row for the full key and turn its
 * columns into a plain average figure or a BandwidthInfo, with defaults for missing values; table
 * creation and dropping use ALL consistency.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.BandwidthInfo;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionBandwidthDao {

    private final static Logger log = LoggerFactory.getLogger(SessionBandwidthDao.class);

    private static final int NO_OF_DAYS = 15;
    private static final int SECONDS_PER_DAY = 86400;
    /**
     * 15 * 86400 = 1,296,000 seconds, formatted into the update statements so every write restarts
     * the lifetime of the columns it sets.
     */
    private static final int TTL = NO_OF_DAYS * SECONDS_PER_DAY;

    private static final String LYNCSESSION_BW_TABLE = "lyncqos_sessionbandwidth";

    private final Keyspace ks;
    /**
     * Every query runs raw CQL that names LYNCSESSION_BW_TABLE, so this column family only serves
     * as the handle passed to prepareQuery.
     */
    private final ColumnFamily<String, String> LYNCSESSION_BW_CF = ColumnFamily.newColumnFamily(
            "LyncSessionBandWidthFamily", StringSerializer.get(), StringSerializer.get());

    private static final ConsistencyLevel consistency_QUORUM = ConsistencyLevel.CL_QUORUM;

    private  static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;

    private static final String SELECT_FIELDS = "*";

    /**
     * session_id is the partition key and from_ip, to_ip are clustering columns, so one session
     * holds one row per IP pair; gc_grace_seconds = 0 lets tombstones from deletes and expired
     * TTLs be purged at the next compaction.
     */
    private static final String CREATE_LYNCSESSION_BW_TABLE = String.format("create table %1$s "
            + "(session_id text, "
            + "from_ip text, "
            + "to_ip text, "
            + "average_bandwidth double, "
            + "accurate_bandwidth double, "
            + "consumed_bw_type text, "
            + "primary key(session_id, from_ip, to_ip)"
            + ") with gc_grace_seconds = 0 and "
            + "compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", LYNCSESSION_BW_TABLE);

    /**
     * A CQL update is an upsert and creates the row if it is absent; the six markers are bound by
     * position, so addSessionBandwidth must bind average, accurate, type, session, from, to in
     * exactly this order.
     */
    private static final String ADD_SESSION_BW = String.format(
            "update %1$s using ttl %2$s set average_bandwidth = ?, accurate_bandwidth = ?, consumed_bw_type = ? WHERE session_id = ? AND from_ip = ? AND to_ip = ?"
            , LYNCSESSION_BW_TABLE, TTL);

    /**
     * Sets only the average column, so only that column's TTL is renewed; the accurate and type
     * columns keep their earlier expiry.
     */
    private static final String UPDATE_SESSION_BW_AVG = String.format(
            "update %1$s using ttl %2$s set average_bandwidth = ? WHERE session_id = ? AND from_ip = ? AND to_ip = ?", LYNCSESSION_BW_TABLE, TTL);

    /**
     * Sets only the accurate column; as with the average update, the other columns of the row keep
     * their own expiry.
     */
    private static final String UPDATE_SESSION_BW_ACC = String.format(
            "update %1$s using ttl %2$s set accurate_bandwidth = ? WHERE session_id = ? AND from_ip = ? AND to_ip = ?", LYNCSESSION_BW_TABLE, TTL);

    private static final String DELETE_SESSION_BW = String.format(
            "DELETE FROM %1$s WHERE session_id = ? AND from_ip = ? AND to_ip = ?"
            , LYNCSESSION_BW_TABLE);

    /**
     * All three primary key columns are bound, so this returns at most one row.
     */
    private static final String SELECT_SESSION_BW_ID_FROMIP_TOIP = String.format(
            "select %1$s from %2$s WHERE session_id = ? AND from_ip = ? AND to_ip = ?",SELECT_FIELDS, LYNCSESSION_BW_TABLE);

    /**
     * Binds only the partition key, so it would return every IP pair row stored for the session.
     */
    private static final String SELECT_SESSION_BW = String.format(
            "select %1$s from %2$s WHERE session_id = ?",SELECT_FIELDS, LYNCSESSION_BW_TABLE);

    private static final String DROP_LYNCSESSION_BW_TABLE = String.format("DROP TABLE %1$s"
            , LYNCSESSION_BW_TABLE);

    private static final int BASE_SLEEP_MS = 500;
    private static final int NUM_RETRIES = 3;

    /**
     * Exponential backoff starting at 500 ms for up to 3 retries; only addSessionBandwidth
     * attaches it, the other statements run without a retry policy.
     */
    private static final RetryPolicy RETRY_POLICY = new ExponentialBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    /**
     * Checks for the table through CassandraUtils and creates it when absent; a
     * ConnectionException from either step propagates, so no DAO is built on failure.
     */
    public SessionBandwidthDao(Keyspace ks) throws ConnectionException {
        this.ks = ks;
        if (!CassandraUtils.columnFamilyExists(ks, LYNCSESSION_BW_TABLE)) {
            initTable();
        }
    }

    /**
     * Creation runs at ALL consistency, so it fails unless every replica answers.
     */
    private void initTable() throws ConnectionException {
        log.info("Initializing Skype for Business,Server table");
        ks.prepareQuery(LYNCSESSION_BW_CF)
                .setConsistencyLevel(consistency_ALL)
                .withCql(CREATE_LYNCSESSION_BW_TABLE)
                .execute();
    }

    /**
     * Writes all three value columns in one upsert at quorum with retries; the IPs are stored
     * exactly as passed, so later reads must use the same text form.
     */
    public void addSessionBandwidth(String sessionId, String fromIp, String toIp , String type, double averageBandwidth, double accurateBandwidth) throws ConnectionException {
        log.debug("SessionBandwidthDao::addSessionBandwidth() sessionID = {}, "
                + "avgbw = {} accbw = {} type = {} from ip = {} to ip = {}", sessionId, averageBandwidth, accurateBandwidth, type, fromIp, toIp);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF)
                .setConsistencyLevel(consistency_QUORUM)
                .withRetryPolicy(RETRY_POLICY)
                .withCql(ADD_SESSION_BW);

        query.asPreparedStatement()
                .withDoubleValue(averageBandwidth)
                .withDoubleValue(accurateBandwidth)
                .withStringValue(type)
                .withStringValue(sessionId)
                .withStringValue(fromIp)
                .withStringValue(toIp)
                .execute();
    }

    /**
     * Removes the row for the full key; with gc_grace_seconds = 0 its tombstone is purged at the
     * next compaction.
     */
    public void deleteSessionBandwidth(String sessionId,String fromIp, String toIp) throws ConnectionException {
        log.debug("SessionBandwidthDao::deleteSessionBandwidth() sessionID = {}, from ip = {} to ip = {}", sessionId,fromIp,toIp);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).
                setConsistencyLevel(consistency_QUORUM).
                withCql(DELETE_SESSION_BW);

        query.asPreparedStatement()
        .withStringValue(sessionId)
        .withStringValue(fromIp)
        .withStringValue(toIp)
        .execute();
    }

    /**
     * Upsert of the accurate column alone: on a key with no row yet it creates a row whose average
     * and type stay empty.
     */
    public void updateAccSessionBandwidth(String sessionId, String fromIp, String toIp, double accBandwidth) throws ConnectionException {
        log.debug("SessionBandwidthDao::updateAccSessionBandwidth() sessionID = {}, accBW = {}", sessionId, accBandwidth);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).
                setConsistencyLevel(consistency_QUORUM).
                withCql(UPDATE_SESSION_BW_ACC);

        query.asPreparedStatement()
        .withDoubleValue(accBandwidth)
        .withStringValue(sessionId)
        .withStringValue(fromIp)
        .withStringValue(toIp)
        .execute();
    }

    /**
     * Upsert of the average column alone, bound in the order value, session, from, to to match
     * UPDATE_SESSION_BW_AVG.
     */
    public void updateAvgSessionBandwidth(String sessionId, String fromIp, String toIp, double avgBandwidth) throws ConnectionException {
        log.debug("SessionBandwidthDao::updateAvgSessionBandwidth() sessionID = {}, avgBW = {}", sessionId, avgBandwidth);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).
                setConsistencyLevel(consistency_QUORUM).
                withCql(UPDATE_SESSION_BW_AVG);

        query.asPreparedStatement()
        .withDoubleValue(avgBandwidth)
        .withStringValue(sessionId)
        .withStringValue(fromIp)
        .withStringValue(toIp)
        .execute();
    }

    /**
     * Returns the stored average only when the row's media type string equals type, and 0
     * otherwise; for example a row stored as one media type and asked for another returns 0 even
     * though the key matched.
     */
    public double getBandwidthForSession(String sessionId, String type, String fromIp, String toIp) throws ConnectionException {
        log.debug("SessionBandwidthDao::getBandWidthForSession() sessionID = {}", sessionId);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).
                setConsistencyLevel(consistency_QUORUM)
                .withCql(SELECT_SESSION_BW_ID_FROMIP_TOIP);

        OperationResult<CqlResult<String, String>> result = query.asPreparedStatement()
                .withStringValue(sessionId)
                .withStringValue(fromIp)
                .withStringValue(toIp)
                .execute();

        // Stays 0 when the query returns no row or the row fails the checks below.
        double avgBandwidth = 0;
        String media_type = null;
        IpAddress from_Ip = null;
        IpAddress to_Ip = null;


        for (Row<String, String> row : result.getResult().getRows()) {

            ColumnList<String> columns = row.getColumns();

            String session_id = columns.getStringValue("session_id", null);

            // A row with no type column, such as one made only by the single-column updates, reads
            // as NONE's value and so matches only a NONE request.
            media_type = columns.getStringValue("consumed_bw_type", SessionMediaType.NONE.getValue());

            from_Ip = IpAddress.valueOf(columns.getStringValue("from_ip", null));

            to_Ip = IpAddress.valueOf(columns.getStringValue("to_ip", null));

            // The IPs are compared as parsed IpAddress values rather than raw strings, while the
            // media type is compared as exact text.
            if (session_id.equals(sessionId)  &&
                    from_Ip.equals(IpAddress.valueOf(fromIp)) &&
                    to_Ip.equals(IpAddress.valueOf(toIp)) &&
                    media_type.equals(type)) {
                // A null average column yields 0, the same as no match.
                avgBandwidth = columns.getDoubleValue("average_bandwidth", new Double("0"));
                break;
            }
        }
        return avgBandwidth;
    }

    /**
     * Returns the row for the key as a BandwidthInfo, or null when no row exists; unlike the other
     * read, no media type filter is applied.
     */
    public BandwidthInfo getBandWidthForSession(String sessionId,String fromIp, String toIp) throws ConnectionException {
        log.debug("SessionBandwidthDao::getBandWidthForSession() sessionID = {}", sessionId);

        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).
                setConsistencyLevel(consistency_QUORUM)
                .withCql(SELECT_SESSION_BW_ID_FROMIP_TOIP);

        OperationResult<CqlResult<String, String>> result = query.asPreparedStatement()
                .withStringValue(sessionId)
                .withStringValue(fromIp)
                .withStringValue(toIp)
                .execute();

        double avgBandwidth;
        double accBandwidth;
        String type = null;
        BandwidthInfo toReturn = null;
        IpAddress from_Ip = null;
        IpAddress to_Ip = null;

        for (Row<String, String> row : result.getResult().getRows()) {

            ColumnList<String> columns = row.getColumns();

            String session_id = columns.getStringValue("session_id", null);

            if (!session_id.equals(sessionId)) {
                continue;
            }

            // -1 marks a missing column, for example a row created only by
            // updateAccSessionBandwidth has an accurate value but an average of -1.
            avgBandwidth = columns.getDoubleValue("average_bandwidth", new Double("-1"));
            accBandwidth = columns.getDoubleValue("accurate_bandwidth", new Double("-1"));
            // Missing type falls back to NONE's value before SessionMediaType.getEnum converts it.
            type = columns.getStringValue("consumed_bw_type", SessionMediaType.NONE.getValue());
            from_Ip = IpAddress.valueOf(columns.getStringValue("from_ip", null));
            to_Ip = IpAddress.valueOf(columns.getStringValue("to_ip", null));

            toReturn = BandwidthInfo.get(sessionId, avgBandwidth, accBandwidth, SessionMediaType.getEnum(type),from_Ip,to_Ip);
            // The full-key query returns at most one row, so the first row that matches the
            // session is the result.
            break;
        }
        return toReturn;
    }


    /**
     * Drops the table at ALL consistency; later calls on this DAO fail until the table is created
     * again, which only the constructor does.
     */
    public void dropSessionBandwidthTable() throws ConnectionException {
        log.debug("SessionBandwidthDao::dropSessionBandwidthTable()");
        CqlQuery<String, String> query = ks.prepareQuery(LYNCSESSION_BW_CF).setConsistencyLevel(consistency_ALL).withCql(DROP_LYNCSESSION_BW_TABLE);
        query.asPreparedStatement().execute();
    }

}
