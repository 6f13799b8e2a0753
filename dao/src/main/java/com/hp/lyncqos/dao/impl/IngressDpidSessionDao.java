/*
 * Records which sessions were seen at each ingress datapath, one timestamped row per add call, and
 * reads back the distinct session ids for a datapath. Rows live in a Cassandra table partitioned
 * by dp_id and clustered by time, newest first. Each row expires a day after it is written. The
 * constructor creates the table when it is missing, so add and the read can assume it exists.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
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

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngressDpidSessionDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(IngressDpidSessionDao.class);

    private static final String INGRESS_DPID_SESSION_TABLE = "lyncqos_ingressdpidsession";
    /**
     * Row lifetime in seconds: 86400 = 24 × 60 × 60, one day, after which Cassandra discards the
     * row without any delete.
     */
    private static final int TTL = 86400;
    /**
     * Caps the rows read per datapath; because rows are sorted newest first, the read keeps the
     * 1000 most recent entries before the current time.
     */
    private static final int LIMIT = 1000;
    private final Keyspace ks;

    private final ColumnFamily<String, String> INGRESS_DPID_SESSION_CF =
            ColumnFamily.newColumnFamily("IngressDpidSessionColumnFamily",
                    StringSerializer.get(), StringSerializer.get());
    /**
     * session_id is part of the primary key, so two sessions added for the same dpid in the same
     * millisecond keep separate rows, while the same session repeated in that millisecond
     * overwrites its row.
     */
    private static final String CREATE_INGRESS_DPID_SESSION_TABLE =
            String.format("create table %1$s (dp_id text, time bigint, session_id text, "
                            + "primary key(dp_id, time, session_id)) with gc_grace_seconds = 0 and clustering order by (time desc) and "
                            + "compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
                    INGRESS_DPID_SESSION_TABLE);
    private static final String INSERT_DATA = String.format("insert into %1$s (dp_id, time, session_id) "
            + "VALUES(?, ?, ?) using TTL %2$s", INGRESS_DPID_SESSION_TABLE, TTL);
    private static final String SELECT_ALL_SESSIONS_PER_DPID = String.format("select time, session_id from %1$s "
            + "where dp_id = ? and time < ? limit %2$s", INGRESS_DPID_SESSION_TABLE, LIMIT);
    private static final String DROP_INGRESS_DPID_SESSION_TABLE =
            String.format("DROP TABLE %1$s", INGRESS_DPID_SESSION_TABLE);
    private static final ConsistencyLevel consistency_QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;

    public IngressDpidSessionDao(Keyspace ks) throws ConnectionException {
        this.ks = ks;
        if (!CassandraUtils.columnFamilyExists(ks, INGRESS_DPID_SESSION_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        LOGGER.debug("Initializing INGRESS DPID SESSION table");
        ks.prepareQuery(INGRESS_DPID_SESSION_CF).setConsistencyLevel(consistency_ALL)
                .withCql(CREATE_INGRESS_DPID_SESSION_TABLE).execute();
    }

    public void add(String dpid, String sessionId) throws ConnectionException {
        LOGGER.debug("Writing to INGRESS DPID SESSION table");
        // Milliseconds since the epoch from the local clock become the time clustering column.
        long timeNow = (new Date()).getTime();
        CqlQuery<String, String> query = ks.prepareQuery(INGRESS_DPID_SESSION_CF)
                .setConsistencyLevel(consistency_QUORUM).withCql(INSERT_DATA);
        query.asPreparedStatement().withStringValue(dpid).withLongValue(timeNow).withStringValue(sessionId)
                .execute();
    }

    public Set<String> getAllSessionsForDpid(String dpid) throws ConnectionException {
        LOGGER.debug("Reading from INGRESS DPID SESSION table");
        OperationResult<CqlResult<String, String>> result = null;
        // A set, because one session added several times yields several rows; for example, three
        // adds of session s1 give three rows but one entry, so the set may hold far fewer than
        // LIMIT ids.
        Set<String> sessions = new HashSet<String>();
        // Only rows stamped strictly earlier than this moment match, so a row written in the same
        // millisecond is left out.
        long timeNow = (new Date()).getTime();

        result = ks.prepareQuery(INGRESS_DPID_SESSION_CF).setConsistencyLevel(consistency_QUORUM)
                .withCql(SELECT_ALL_SESSIONS_PER_DPID).asPreparedStatement().withStringValue(dpid)
                .withLongValue(timeNow).execute();
        getResult(result, sessions);
        return sessions;
    }

    /**
     * Runs at ALL, so every replica must acknowledge the drop.
     */
    public void dropTable() throws ConnectionException {
        LOGGER.debug("Dropping INGRESS DPID SESSION table");
        CqlQuery<String, String> query = ks.prepareQuery(INGRESS_DPID_SESSION_CF)
                .setConsistencyLevel(consistency_ALL).withCql(DROP_INGRESS_DPID_SESSION_TABLE);
        query.asPreparedStatement().execute();
    }

    // Collects the non-null session ids of the result rows into the given set
    private void getResult(OperationResult<CqlResult<String, String>> result, Set<String> sessions) {
        Iterable<Row<String, String>> rows = result.getResult().getRows();

        for (Row<String, String> row : rows) {
            ColumnList<String> columns = row.getColumns();

            String sessionId = columns.getStringValue("session_id", null);
            if (null != sessionId) {
                sessions.add(sessionId);
            }
        }
    }
} // end of class IngressDpidSessionDao
