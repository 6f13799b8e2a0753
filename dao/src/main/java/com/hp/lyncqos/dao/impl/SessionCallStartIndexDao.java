/*
 * Keeps a time index of session ids in Cassandra, with each entry stored in a time bucket
 * partition chosen by the caller and clustered by call start in descending order. Entries expire
 * after 15 days. Range reads page through one bucket at most 1000 rows at a time, moving a
 * call-start cursor to the last row of each page. They collect ids into an insertion-ordered set,
 * so ids seen twice are kept once. When a page is full, every id at the cursor's exact call start
 * is fetched separately, because the next page uses a strict bound and would otherwise skip rows
 * that share that call start.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.Session;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows getting list of sessionIDs based on the time range( StartTime/EndTime).
 *
 */
public class SessionCallStartIndexDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCallStartIndexDao.class);
    private static final String CALL_START_INDEX_TABLE = "lyncqos_sessioncallstartindex";
    /**
     * Page size used both in the LIMIT clause and in the full-page test of the range reads.
     */
    private static final int LIMIT = 1000;
    /**
     * 15 * 24 * 3600 = 1,296,000 seconds.
     */
    private final static int ttl = 15 * 24 * 3600; //15 days
    private static final ConsistencyLevel consistencyQuorum = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel consistencyAll = ConsistencyLevel.CL_ALL;
    private Keyspace ks;
    private ColumnFamily<String, String> CALL_START_INDEX_CF =
                    ColumnFamily.newColumnFamily("SessionCallStartIndexColumnFamily", StringSerializer.get(), StringSerializer.get());
    /**
     * session_id is the last key column, so several sessions can share one call start in a bucket;
     * the descending clustering makes unordered reads return the newest call start first.
     */
    private static final String CREATE_CALL_START_INDEX_TABLE = String.format("create table %1$s (" +
                    "timebucket bigint, " +
                    "call_start bigint, " +
                    "session_id text, " +
                    "primary key(timebucket, call_start, session_id))" +
                    " with gc_grace_seconds = 0 and clustering order by (call_start desc)" +
                    " and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", CALL_START_INDEX_TABLE);
    /**
     * Inserting the same key again rewrites it with a fresh TTL instead of adding a second row.
     */
    private static final String INSERT_DATA =
                    String.format("INSERT INTO %1$s (timebucket, call_start, session_id) VALUES(?, ?, ?) using TTL %2$s",
                                                            CALL_START_INDEX_TABLE, ttl);
    /**
     * Half-open range start <= call_start < end within one bucket, returned newest first by the
     * table's clustering order.
     */
    private static final String SELECT_DATA =
                    String.format("select session_id, call_start from %1$s where timebucket = ? and call_start >= ? and call_start < ? limit %2$s",
                                                CALL_START_INDEX_TABLE, LIMIT);
    /**
     * Range start < call_start <= end with explicit ascending order, the mirror image of
     * SELECT_DATA.
     */
    private static final String SELECT_DATA_ASCENDING =
                    String.format("select session_id, call_start from %1$s where timebucket = ? and call_start > ? and call_start <= ? order by call_start limit %2$s",
                                                CALL_START_INDEX_TABLE, LIMIT);
    /**
     * No LIMIT here, so every session at that exact call start is returned.
     */
    private static final String SELECT_DATA_AT_CALL_START =
                    String.format("select session_id from %1$s where timebucket = ? and call_start = ?",
                                                CALL_START_INDEX_TABLE);
    private static final String DROP_CALL_START_INDEX_TABLE =
                    String.format("DROP TABLE %1$s", CALL_START_INDEX_TABLE);
    private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
    public SessionCallStartIndexDao(Keyspace ks) throws ConnectionException {
        this.ks=ks;
        if (!CassandraUtils.columnFamilyExists(ks, CALL_START_INDEX_TABLE)) {
            initTable();
        }
    }
    private void initTable() throws ConnectionException {
        LOGGER.debug("Initializing Sessions Call Start Index table");
        ks.prepareQuery(CALL_START_INDEX_CF)
        .setConsistencyLevel(consistencyAll)
        .withCql(CREATE_CALL_START_INDEX_TABLE)
        .execute();
    }
    /**
     * The entry is stored only under the given bucket, and range reads look at one bucket, so
     * readers must pass this same bucket to find the session.
     */
    public void addUpdateSession(Session session, long timeBucket) throws ConnectionException {
        CqlQuery<String, String> query = ks.prepareQuery(CALL_START_INDEX_CF)
        .setConsistencyLevel(consistencyQuorum)
        .withCql(INSERT_DATA);
        query.asPreparedStatement()
        .withLongValue(timeBucket)
        .withLongValue(session.getCallStart())
        .withStringValue(session.getSessionId())
        .execute();
    }
    /*
     * Returns sessions whose callStart lies between the start and end range, read in pages of 1000.
     * Sessions are returned in descending order of callStart.
     */
    public Set<String> getSessionsInRangeDesc(long timeBucket, long start, long end) throws ConnectionException {
        // Adding 1 turns SELECT_DATA's exclusive upper bound into an inclusive one: end = 100
        // queries call_start < 101, i.e. <= 100.
        long endTimeToken = end + 1;
        // Keeps first-seen order, newest first here, and drops ids added twice, such as those
        // fetched again by addSessionsAtCallStart.
        Set<String> sessions = new LinkedHashSet<String>();
        int numRows = 0;
        do {
            OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CALL_START_INDEX_CF).setConsistencyLevel(consistencyQuorum)
                            .withCql(SELECT_DATA)
                            .asPreparedStatement()
                            .withLongValue(timeBucket)
                            .withLongValue(start)
                            .withLongValue(endTimeToken)
                            .execute();
            //get the number of rows
            numRows = result.getResult().getRows().size();
            // An empty page ends the read; a short page is followed by one more query that comes
            // back empty.
            if (numRows == 0) return sessions;
            // Rows come newest first, so the last row of the page has the smallest call start,
            // which becomes the next exclusive upper bound.
            Row<String, String> row = result.getResult().getRows().getRowByIndex(numRows - 1);
            ColumnList<String> columns = row.getColumns();
            endTimeToken = columns.getLongValue("call_start", null);
            for (Row<String, String> row1 : result.getResult().getRows()) {
                ColumnList<String> columns1 = row1.getColumns();
                sessions.add(columns1.getStringValue("session_id", null));
            }
            // Example: a full page ends at call_start 50 while two more rows at 50 lie beyond it;
            // the next query asks for < 50, so those two are picked up only by this extra fetch.
            if (numRows == LIMIT) addSessionsAtCallStart(timeBucket, endTimeToken, sessions);
        } while (numRows != 0);
        return sessions;
    }
    /**
     * Mirror of the descending read: collects ids with start <= call_start <= end in one bucket,
     * oldest first.
     */
    public Set<String> getSessionsInRangeAsc(long timeBucket, long start, long end) throws ConnectionException {
        // Subtracting 1 turns the exclusive lower bound into an inclusive one: start = 100 queries
        // call_start > 99, i.e. >= 100.
        long startToken = start - 1;
        Set<String> sessions = new LinkedHashSet<String>();
        int numRows = 0;
        do {
            OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CALL_START_INDEX_CF).setConsistencyLevel(consistencyQuorum)
                            .withCql(SELECT_DATA_ASCENDING)
                            .asPreparedStatement()
                            .withLongValue(timeBucket)
                            .withLongValue(startToken)
                            .withLongValue(end)
                            .execute();
            //get the number of rows
            numRows = result.getResult().getRows().size();
            if (numRows == 0) return sessions;
            Row<String, String> row = result.getResult().getRows().getRowByIndex(numRows - 1);
            ColumnList<String> columns = row.getColumns();
            // Rows come oldest first, so the last row has the largest call start, which becomes
            // the next exclusive lower bound.
            startToken = columns.getLongValue("call_start", null);
            for (Row<String, String> row1 : result.getResult().getRows()) {
                ColumnList<String> columns1 = row1.getColumns();
                sessions.add(columns1.getStringValue("session_id", null));
            }
            // On a full page, rows sharing the cursor's call start beyond the page would be cut
            // off by the strict > of the next query, so all of them are fetched here.
            if (numRows == LIMIT) addSessionsAtCallStart(timeBucket, startToken, sessions);
        } while (numRows != 0);
        return sessions;
    }
    /**
     * Adds every session id at exactly callStart in the bucket; ids already taken from the page
     * are not repeated because the set ignores duplicates.
     */
    private void addSessionsAtCallStart(long timeBucket, long callStart, Set<String> sessions) throws ConnectionException {
        OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CALL_START_INDEX_CF).setConsistencyLevel(consistencyQuorum)
                        .withCql(SELECT_DATA_AT_CALL_START)
                        .asPreparedStatement()
                        .withLongValue(timeBucket)
                        .withLongValue(callStart)
                        .execute();
        for (Row<String, String> row : result.getResult().getRows()) {
            sessions.add(row.getColumns().getStringValue("session_id", null));
        }
    }
    /**
     * Drops the table at ALL consistency; the constructor is the only place that creates it again.
     */
    public void dropCallStartIndexTable() throws ConnectionException {
        LOGGER.debug("Dropping Sessions Call Start Index Table");
        CqlQuery<String, String> query = ks.prepareQuery(CALL_START_INDEX_CF).setConsistencyLevel(consistencyAll).withCql(DROP_CALL_START_INDEX_TABLE);
        query.asPreparedStatement().execute();
    }
}
