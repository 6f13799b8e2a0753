/*
 * Stores one latest-timeslot value per metrics key in the Cassandra table lyncqos_qoemetricskeys
 * through Astyanax CQL queries. The constructor creates the table when it is absent; after that,
 * callers read one key's value, read all keys into a map, upsert a value, or delete a key. Reads,
 * the upsert and deletes use quorum consistency, while creating and dropping the table use
 * consistency ALL. Only the upsert carries a retry policy.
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
import com.netflix.astyanax.retry.ConstantBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QoeMetricsKeysDao {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(QoeMetricsKeysDao.class);

    private static final String QOE_METRICS_KEYS_TABLE = "lyncqos_qoemetricskeys";

    private static final String SELECT_FIELDS = "*";

    private Keyspace ks;

    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

    /**
     * Upserts retry after a constant 1000 ms pause, with 4 as the retry count given to
     * ConstantBackoff.
     */
    private static final int BASE_SLEEP_MS = 1000;
    private static final int NUM_RETRIES = 4;

    private static final RetryPolicy RETRY_POLICY = new ConstantBackoff(
            BASE_SLEEP_MS, NUM_RETRIES);

    // TODO: use a more specific name when you have more ColumnFamilies
    @SuppressWarnings("deprecation")
    private ColumnFamily<String, String> QOE_METRICS_KEYS_CF = ColumnFamily
            .newColumnFamily("StaticQosPolicyColumnFamily",
                    StringSerializer.get(), StringSerializer.get());

    /**
     * gc_grace_seconds = 0 lets Cassandra purge the tombstones left by deleted keys at the next
     * compaction, with no grace window for replicas that missed the delete.
     */
    private static final String CREATE_QOE_METRICS_KEYS_TABLE = String
            .format("create table %1$s ( "
                    + "key text, "
                    + "last_timestamp bigint, "
                    + "primary key(key))"
                    + " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
                    QOE_METRICS_KEYS_TABLE);

    private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, QOE_METRICS_KEYS_TABLE);
    private static final String GET_LATEST_TIMESTAMP = String.format("select last_timestamp from %1$s where key = ?", QOE_METRICS_KEYS_TABLE);
   
    /**
     * A CQL update inserts the row when the key is missing, so this statement works as an upsert;
     * its placeholders take the value first and the key second.
     */
    private static final String INSERT_DATA = String.format("update %1$s set last_timestamp =  ?  where key = ?", QOE_METRICS_KEYS_TABLE);

    private static final String DELETE_KEY = String
            .format("Delete from %1$s where key = ?", QOE_METRICS_KEYS_TABLE);

    private static final String DROP_QOE_METRICS_TABLE = String
            .format("DROP TABLE %1$s", QOE_METRICS_KEYS_TABLE);

    public QoeMetricsKeysDao(final Keyspace ks) throws ConnectionException {
        this.ks = ks;
        // The table is created only when it is missing, so an existing table keeps its rows across
        // restarts.
        if (!CassandraUtils.columnFamilyExists(ks, QOE_METRICS_KEYS_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        LOGGER.info("Initializing Qoe Metrics Keys table");
        // The column family object only supplies string serializers for the query; the CQL text
        // names the actual table.
        ks.prepareQuery(QOE_METRICS_KEYS_CF).setConsistencyLevel(ALL)
                .withCql(CREATE_QOE_METRICS_KEYS_TABLE).execute();
    }

    public void updateLastTimestamp(String key, Long time)
            throws ConnectionException {
        final CqlQuery<String, String> query = ks
                .prepareQuery(QOE_METRICS_KEYS_CF).withRetryPolicy(RETRY_POLICY)
                .setConsistencyLevel(QUORUM).withCql(INSERT_DATA);

        // The binding order matches the placeholders: the time for last_timestamp, then the key
        // for the where clause.
        query.asPreparedStatement().withLongValue(time).withStringValue(key)
                .execute();

        LOGGER.info("QMDM : updated Last Timestamp : key : {} time : {}", key, time);
    }

    public Map<String, Long> getLastTimestampsMap() throws ConnectionException {
        OperationResult<CqlResult<String, String>> result = null;
        Map<String, Long> map = new HashMap<String, Long>();

        result = ks.prepareQuery(QOE_METRICS_KEYS_CF)
                .setConsistencyLevel(QUORUM).withCql(SELECT_ALL)
                .asPreparedStatement().execute();

        // The whole table is read in one query with one map entry per row; a row lacking
        // last_timestamp maps to null.
        for (Row<String, String> row : result.getResult().getRows()) {
            ColumnList<String> columns = row.getColumns();

            String key = columns.getStringValue("key", null);
            Long time = columns.getLongValue("last_timestamp", null);

            map.put(key, time);

        }

        return map;
    }

    public void dropQoeMetricsKeysTable() throws ConnectionException {
        LOGGER.info("Dropping Qoe Metrics Keys table");

        final CqlQuery<String, String> query = ks
                .prepareQuery(QOE_METRICS_KEYS_CF).setConsistencyLevel(ALL)
                .withCql(DROP_QOE_METRICS_TABLE);

        query.asPreparedStatement().execute();
    }

    public Long getLastTimestamp(String key) throws ConnectionException {
        OperationResult<CqlResult<String, String>> result = null;

        result = ks.prepareQuery(
                QOE_METRICS_KEYS_CF).setConsistencyLevel(QUORUM)
                .withCql(GET_LATEST_TIMESTAMP).asPreparedStatement()
                .withStringValue(key).execute();

        // null means the key has no row; a row whose last_timestamp is unset also yields null
        // below.
        if (result.getResult().getRows().size() == 0) {
            return null;
        }

        Row<String, String> row = result.getResult().getRows().getRowByIndex(0);
        ColumnList<String> columns = row.getColumns();

        Long time = columns.getLongValue("last_timestamp", null);

        return time;
    }

    /**
     * In CQL, deleting a key that has no row succeeds without error.
     */
    public void deleteKey(String key) throws ConnectionException {
        final CqlQuery<String, String> query = ks.prepareQuery(
                QOE_METRICS_KEYS_CF).setConsistencyLevel(QUORUM)
                .withCql(DELETE_KEY);

        query.asPreparedStatement().withStringValue(key).execute();
    }
}
