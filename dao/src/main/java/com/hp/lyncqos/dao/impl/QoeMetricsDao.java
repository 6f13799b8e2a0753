/*
 * Keeps per-key, per-time-slot QoE counters in a Cassandra table through Astyanax CQL queries. The
 * constructor creates the table when it is absent, and from then on each method runs one CQL
 * statement against the shared keyspace. Those statements use quorum consistency, except table
 * creation and dropping, which use ALL. Writes are counter updates, so callers pass deltas instead
 * of absolute values. Reads turn rows into QoeMetricsDTO objects, plain longs or lists of times.
 * Only the one-step ongoing increment, the ongoing decrement and the good increment attach the
 * exponential backoff retry policy.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.retry.ExponentialBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QoeMetricsDao {

	private static final Logger LOGGER = LoggerFactory.getLogger(QoeMetricsDao.class);

	private Keyspace ks = null;

	private static final String QOE_METRICS_TABLE = "lyncqos_qoemetrics";

	/**
	 * The CQL text names the real table, so this column family only supplies the string key and
	 * column serializers that prepareQuery needs.
	 */
	private ColumnFamily<String, String> QOE_METRICS_CF = ColumnFamily.newColumnFamily(
			"QoeMetricsColumnFamily", // Column Family Name
			StringSerializer.get(), // Key Serializer
			StringSerializer.get()); // Column Serializer

	/**
	 * Shared by the retrying writes: at most three retries, with waits that grow from a 500 ms
	 * base.
	 */
	private static final int BASE_SLEEP_MS = 500;
	private static final int NUM_RETRIES = 3;
	private static final RetryPolicy RETRY_POLICY = new ExponentialBackoff(
			BASE_SLEEP_MS, NUM_RETRIES);

	/**
	 * Every non-key column is a counter, so rows can only be changed by adding or subtracting. The
	 * primary key (key, time) puts all time slots of one key in one partition, stored newest
	 * first. gc_grace_seconds = 0 lets tombstones from the deletes below be purged at the next
	 * compaction.
	 */
	private static final String CREATE_QOE_METRICS_TABLE = String
			.format("create table %1$s ( key text, time bigint, ongoing counter, good counter, bad counter, acceptable counter, max_concurrent_users counter, primary key(key,time)) with gc_grace_seconds = 0 and clustering order by(time desc) and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
					QOE_METRICS_TABLE);
	/**
	 * The only ongoing update with a bound delta; bind order is value, key, time.
	 */
	private static final String INCREMENT_ONGOING = String
			.format("update %1$s set ongoing = ongoing + ? where key = ? and time = ?",
					QOE_METRICS_TABLE);
	private static final String DECREMENT_ONGOING = String
			.format("update %1$s set ongoing = ongoing - 1 where key = ? and time = ?",
					QOE_METRICS_TABLE);
	private static final String INCRREMENT_GOOD = String
			.format("update %1$s set good = good + 1 where key = ? and time = ?",
					QOE_METRICS_TABLE);

	/**
	 * Both time bounds are exclusive.
	 */
	private static final String SELECT_QOE_METRICS = String
			.format("SELECT ongoing, good, bad, acceptable, max_concurrent_users, time from %1$s where key = ? and time > ? and time < ?",
					QOE_METRICS_TABLE);
	private static final String SELECT_ONGOING_AT_TIME = String.format(
			"SELECT ongoing from %1$s where key = ? and time = ?",
			QOE_METRICS_TABLE);
	private static final String SELECT_MAX_CONCURRENT_USERS = String.format(
			"SELECT max_concurrent_users from %1$s where key = ? and time = ?",
			QOE_METRICS_TABLE);
	private static final String DELETE_LOCATION_QOE_METRICS = String.format(
			"DELETE from %1$s where key = ?", QOE_METRICS_TABLE);
	private static final String DELETE_TIMESLOT_FROM_QOE_METRICS = String
			.format("DELETE from %1$s where key = ? and time = ?",
					QOE_METRICS_TABLE);
	private static final String DROP_QOE_METRIC_TABLE = String.format(
			"DROP TABLE %1$s", QOE_METRICS_TABLE);
	private static final String GET_STALE_TIMESTAMPS = String.format(
			"Select time from %1$s where key = ? and time < ?",
			QOE_METRICS_TABLE);

	/**
	 * Moves one count from good to bad in a single statement, so both counters change together.
	 */
	private static final String INCREMENT_BAD_DECREMENT_GOOD = String
			.format("update %1$s set bad = bad + 1, good = good -1 where key = ? and time = ?",
					QOE_METRICS_TABLE);
	private static final String INCREMENT_ACCEPTABLE_DECREMENT_GOOD = String
			.format("update %1$s set acceptable = acceptable + 1, good = good -1 where key = ? and time = ?",
					QOE_METRICS_TABLE);

	private static final String UPDATE_MAX_CONCURRENT_USERS = String
			.format("update %1$s set max_concurrent_users = max_concurrent_users + ? where key = ? and time = ?",
					QOE_METRICS_TABLE);

	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	/**
	 * The existence check runs on each construction, so a new instance recreates the table after
	 * dropQoeMetricsTable.
	 */
	public QoeMetricsDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
		if (!CassandraUtils.columnFamilyExists(ks, QOE_METRICS_TABLE))
			initTable();
	}

	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing QoE Metrics table");
		ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(ALL).withCql(CREATE_QOE_METRICS_TABLE).execute();
	}

	/**
	 * Rows come back newest first because of the descending clustering order. With startTime 100
	 * and endTime 200, slots 101 through 199 match. Counters below zero are reported as 0, for
	 * example a stored ongoing of -2 becomes 0. A missing column also reads as 0.
	 * max_concurrent_users is passed through without that floor. An empty range gives an empty
	 * list, not null.
	 */
	public List<QoeMetricsDTO> getQoeMetrics(String key, long startTime, long endTime)
			throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = null;
		List<QoeMetricsDTO> list = new ArrayList<>();
		result = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_QOE_METRICS).asPreparedStatement()
				.withStringValue(key).withLongValue(startTime).withLongValue(endTime).execute();

		Rows<String, String> rows = result.getResult().getRows();
		for (Row<String, String> row : rows) {
			ColumnList<String> columns = row.getColumns();
			QoeMetricsDTO qoeMetrics = new QoeMetricsDTO();
			qoeMetrics
					.setOngoing(((columns.getLongValue("ongoing", 0L)) < 0L ? 0L
									: (columns.getLongValue("ongoing", 0L))));
			qoeMetrics
					.setQoeGood(((columns.getLongValue("good", 0L)) < 0L ? 0L
									: (columns.getLongValue("good", 0L))));
			qoeMetrics
					.setQoeBad(((columns.getLongValue("bad", 0L)) < 0L ? 0L
									: (columns.getLongValue("bad", 0L))));
			qoeMetrics
					.setQoeAcceptable(((columns.getLongValue("acceptable", 0L)) < 0L ? 0L
									: (columns.getLongValue("acceptable", 0L))));
			qoeMetrics
					.setMaxConcurrentUsers(columns.getLongValue("max_concurrent_users", 0L));
			qoeMetrics.setTime(columns.getLongValue("time", 0L));
			list.add(qoeMetrics);
		}
		return list;
	}

	/**
	 * Only the ongoing field is filled, clamped at zero. Other DTO fields keep their defaults.
	 * Returns null when the slot has no row.
	 */
	public QoeMetricsDTO getQoeMetrics(String key, long time)
			throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = null;
		result = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_ONGOING_AT_TIME).asPreparedStatement()
				.withStringValue(key).withLongValue(time).execute();
		Rows<String, String> rows = result.getResult().getRows();
		if (rows.size() == 0)
			return null;
		ColumnList<String> columns = rows.getRowByIndex(0).getColumns();
		QoeMetricsDTO qoeMetrics = new QoeMetricsDTO();
		qoeMetrics
				.setOngoing(((columns.getLongValue("ongoing", 0L)) < 0L ? 0L
								: (columns.getLongValue("ongoing", 0L))));
		return qoeMetrics;
	}

	public long getMaxConcurrentUsers(String key, long time)
			throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = null;
		result = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_MAX_CONCURRENT_USERS).asPreparedStatement()
				.withStringValue(key).withLongValue(time).execute();
		Rows<String, String> rows = result.getResult().getRows();
		// Long.MAX_VALUE marks a missing slot, so callers can tell it apart from a stored 0.
		if (rows.size() == 0)
			return Long.MAX_VALUE;
		ColumnList<String> columns = rows.getRowByIndex(0).getColumns();
		return columns.getLongValue("max_concurrent_users", 0L);
	}

	/**
	 * This adds to the counter instead of setting it. To raise a stored 5 to 8, pass 3; passing 8
	 * would leave 13.
	 */
	public void updateMaxConcurrentUsers(String key, long time, long value)
			throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
				.setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
				.withCql(UPDATE_MAX_CONCURRENT_USERS);
		query.asPreparedStatement().withLongValue(value).withStringValue(key)
				.withLongValue(time).execute();
	}

	/**
	 * Unlike the one-step overload, this variant has no retry policy, so a connection failure
	 * surfaces on the first attempt.
	 */
	public void incrementOngoing(String key, long time, long value)
			throws ConnectionException {
		LOGGER.debug("QOEMETRICSDAO : INCREMENT_ONGOING : {} - {} {} {}",
				INCREMENT_ONGOING, value, key, time);
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
				.setConsistencyLevel(QUORUM).withCql(INCREMENT_ONGOING);
		query.asPreparedStatement().withLongValue(value).withStringValue(key)
				.withLongValue(time).execute();
	}

	/**
	 * Binds a fixed delta of 1 and retries with exponential backoff.
	 */
	public void incrementOngoing(String key, long time)
			throws ConnectionException {
		LOGGER.debug("QOEMETRICSDAO : INCREMENT_ONGOING : {} - {} {}",
				INCREMENT_ONGOING, key, time);
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
				.withRetryPolicy(RETRY_POLICY).setConsistencyLevel(QUORUM)
				.withCql(INCREMENT_ONGOING);
		query.asPreparedStatement().withLongValue(1L).withStringValue(key)
				.withLongValue(time).execute();
	}

	/**
	 * Nothing stops the counter from dropping below zero. The readers above report negative values
	 * as 0.
	 */
	public void decrementOngoing(String key, long time)
			throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
				.withRetryPolicy(RETRY_POLICY).setConsistencyLevel(QUORUM)
				.withCql(DECREMENT_ONGOING);
		query.asPreparedStatement().withStringValue(key).withLongValue(time)
				.execute();
	}

	/**
	 * Retried with backoff like the ongoing updates.
	 */
	public void incrementQoeGood(String key, long time)
			throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
				.withRetryPolicy(RETRY_POLICY).setConsistencyLevel(QUORUM)
				.withCql(INCRREMENT_GOOD);
		query.asPreparedStatement().withStringValue(key).withLongValue(time)
				.execute();
	}

	/**
	 * Only the exact, case-sensitive strings "bad" and "acceptable" cause a write. Any other value
	 * does nothing, and a null qoeType throws NullPointerException. Neither branch retries.
	 */
	public void incrementQoeDecrementQoeGood(String key, String qoeType,
			long time) throws ConnectionException {
		if (qoeType.equals("bad")) {
			CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
					.setConsistencyLevel(QUORUM)
					.withCql(INCREMENT_BAD_DECREMENT_GOOD);
			query.asPreparedStatement().withStringValue(key)
					.withLongValue(time).execute();

		} else if (qoeType.equals("acceptable")) {
			CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF)
					.setConsistencyLevel(QUORUM)
					.withCql(INCREMENT_ACCEPTABLE_DECREMENT_GOOD);
			query.asPreparedStatement().withStringValue(key).withLongValue(time).execute();
		}
	}

	/**
	 * Removes the whole partition, so every time slot for the key goes at once.
	 */
	public void deleteFromQoeMetrics(String key) throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(DELETE_LOCATION_QOE_METRICS);
		query.asPreparedStatement().withStringValue(key).execute();
	}

	/**
	 * Uses ALL consistency, so every replica must respond. Afterwards every other query in this
	 * class fails until the table is recreated.
	 */
	public void dropQoeMetricsTable() throws ConnectionException {
		LOGGER.info("Dropping QoE Metrics table");
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(ALL)
				.withCql(DROP_QOE_METRIC_TABLE);
		query.asPreparedStatement().execute();
	}

	/**
	 * Returns the times strictly earlier than lastTime, newest first. offer appends, so the list
	 * keeps the row order. Feeding each entry into the two-argument delete removes those slots one
	 * by one.
	 */
	public List<Long> getStaleTimestamps(String key, long lastTime)
			throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = null;
		LinkedList<Long> list = new LinkedList<Long>();
		result = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(GET_STALE_TIMESTAMPS).asPreparedStatement()
				.withStringValue(key).withLongValue(lastTime).execute();
		Rows<String, String> rows = result.getResult().getRows();
		for (Row<String, String> row : rows) {
			ColumnList<String> columns = row.getColumns();
			list.offer(columns.getLongValue("time", 0L));
		}
		return list;
	}

	/**
	 * Deletes one time slot and leaves the key's other slots in place.
	 */
	public void deleteFromQoeMetrics(String key, long timestamp) throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(QOE_METRICS_CF).setConsistencyLevel(QUORUM)
				.withCql(DELETE_TIMESLOT_FROM_QOE_METRICS);
		query.asPreparedStatement().withStringValue(key)
				.withLongValue(timestamp).execute();
	}


}
