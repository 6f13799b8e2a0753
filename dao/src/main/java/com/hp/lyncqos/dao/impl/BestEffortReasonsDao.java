package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.BeReasonsCountDTO;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO class to handle the queries to perform operations on the Best Effort
 * Reasons count table.
 */
public class BestEffortReasonsDao {

	/** Logger for this class. */
	private static final Logger LOGGER = LoggerFactory.getLogger(BestEffortReasonsDao.class);

	/** Constants to hold the table name. */
	private static final String BEREASONS_COUNT_TABLE = "lyncqos_bereasonscount";

	/**
	 * Every column is selected, and rows are read by column name.
	 */
	private static final String SELECT_FIELDS = "*";

	/**
	 * The TTL below works out to 15 * 24 * 60 * 60 = 1,296,000 seconds.
	 */
	private static final int DAYS = 15;

	// Set the TTL period to 15 days. Cassandra takes no TTL on counter updates, so the count
	// updates below carry none; BEReasonsManager's cleaner deletes rows older than five days.
	private static final int TTL = DAYS * 24 * 60 * 60;

	private Keyspace keyspace;

	/**
	 * Supplies only the serializers for prepareQuery; each CQL statement names its own table.
	 */
	private ColumnFamily<String, String> BEREASONS_CF = ColumnFamily.newColumnFamily(
			"BeReasonsColumnFamily", StringSerializer.get(), StringSerializer.get());

	/**
	 * @formatter:off Schema for BE Reasons table:
	 *                                      ______________________________________________________
	 *                                      dpid| 			text	 |
	 *                                      timestamp				 | bigint 									   |
	 *                                      over_grace_license_count | counter	(if 'license violation')   |
	 *                                      out_of_resources_count   | counter (if 'switch out of resources') |
	 *                                      unknown_hosts_count		 | counter (if 'unknown host connected devices') | 
	 *                                      cac_override_count		 | counter (if 'CAC override') |
     *                                      others_count             | counter (for other reasons) |
	 *                                      --------------------------------------------------------------
	 *                                                       |
	 * @formatter:on
	 */

	// CQL statement to create a table to store the reasonwise Best Effort
	// Arbitrations count data.
	private static final String CREATE_BEREASONS_COUNT_TABLE = String
			.format(
					"create table %1$s (dpid text, timestamp bigint, over_grace_license_count counter, out_of_resources_count counter, "
							+ "unknown_hosts_count counter, cac_override_count counter, others_count counter, primary key(dpid, timestamp)) "
							+ "with gc_grace_seconds = 0 and compaction={'class': "
							+ "'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
					BEREASONS_COUNT_TABLE);

	// CQL statement to increment the over grace license violation count in
	// BEReasonsCount table
	private static final String UPDATE_OVER_GRACE_LICENSE_COUNT = String
			.format(
					"update %1$s "
							+ "set over_grace_license_count = over_grace_license_count + 1 where dpid = ? and timestamp = ?",
					BEREASONS_COUNT_TABLE);

	// CQL statement to increment the switch out of resources count in
	// BEReasonsCount table
	private static final String UPDATE_OUT_OF_RESOURCES_COUNT = String
			.format(
					"update %1$s "
							+ "set out_of_resources_count = out_of_resources_count + 1 where dpid = ? and timestamp = ?",
					BEREASONS_COUNT_TABLE);

	// CQL statement to increment the unknown hosts count in BEReasonsCount
	// table
	private static final String UPDATE_UNKNOWN_HOSTS_COUNT = String
			.format(
					"update %1$s "
							+ "set unknown_hosts_count = unknown_hosts_count + 1 where dpid = ? and timestamp = ?",
					BEREASONS_COUNT_TABLE);

	// CQL statement to increment the CAC override count in BEReasonsCount
	// table
	private static final String UPDATE_CAC_OVERRIDE_COUNT = String
			.format("update %1$s set cac_override_count = cac_override_count + 1 "
					+ "where dpid = ? and timestamp = ?", BEREASONS_COUNT_TABLE);

	// CQL statement to increment the others count in BEReasonsCount table
	private static final String UPDATE_OTHERS_COUNT = String
			.format("update %1$s set others_count = others_count + 1 "
					+ "where dpid = ? and timestamp = ?", BEREASONS_COUNT_TABLE);

	// CQL statement to get the reasonwise BE arbitrations count for the
	// DP(s) between the specified start time and end time.
	private static final String SELECT_BEREASONS_COUNT_IN_TIMERANGE = String
			.format("select %1$s from %2$s where timestamp >= ? and timestamp <= ? ALLOW FILTERING",
					SELECT_FIELDS, BEREASONS_COUNT_TABLE);

	// CQL statement to select rows with 'timestamp' <= specified value in
	// BEReasonsCount table
	private static final String SELECT_BEREASONS_COUNT_BEFORE_TIMERANGE = String.format(
			"select dpid, timestamp from %1$s where timestamp <= ? ALLOW FILTERING",
			BEREASONS_COUNT_TABLE);

	// CQL statement to delete records with a specific dpid and timestamp in
	// BEReasonsCount table
	private static final String DELETE_BEREASONS_COUNT_BEFORE_TIMERANGE = String.format(
			"delete from %1$s where dpid = ? and timestamp = ?", BEREASONS_COUNT_TABLE);

	// CQL statement to drop the BEReasonsCount table.
	private static final String DROP_BEREASONS_COUNT_TABLE = String.format("DROP TABLE %1$s",
			BEREASONS_COUNT_TABLE);

	// Declare the quorum and all consistency levels.
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;

	/**
	 * ALL is used only for creating and dropping the table; counts are read and written at QUORUM.
	 */
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	/**
	 * Creates the table only when it is missing. A ConnectionException from the check or the
	 * creation propagates.
	 */
	public BestEffortReasonsDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if (!CassandraUtils.columnFamilyExists(this.keyspace, BEREASONS_COUNT_TABLE)) {
			initTable();
		}
	}

	/**
	 * Method to prepare and execute the statement to create a table to store
	 * the reason wise BE arbitrations count.
	 */
	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing BEReasonsCount table");
		// Every non-key column is a counter, so rows change only through the increment statements
		// below, never through a plain insert.
		keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(ALL)
				.withCql(CREATE_BEREASONS_COUNT_TABLE).execute();
	}

	/**
	 * Method to prepare and execute the statement to increment the Best effort
	 * Reason count matching the given reason for a particular DPID and
	 * timestamp. Unrecognised reasons are ignored.
	 * 
	 * @param dpId
	 *            DP ID.
	 * @param timestamp
	 *            Timestamp at which the statistics was collected.
	 * @param reason
	 *            Reason for Best Effort event.
	 * @return true
	 */
	public boolean updateBEReasonCounts(String dpId, long timestamp, String reason)
			throws ConnectionException {
		// Matching is exact and case sensitive, and a null reason throws NullPointerException.
		// Each call adds 1 to one counter in the (dpid, timestamp) row, so two calls for the same
		// slot give 2. Counter increments are not idempotent, so a retried request can count
		// twice.
		if (reason.equals("License violation")) {
			keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
					.withCql(UPDATE_OVER_GRACE_LICENSE_COUNT).asPreparedStatement()
					.withStringValue(dpId).withLongValue(timestamp).execute();
		} else if (reason.equals("Switch out of resources")) {
			keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
					.withCql(UPDATE_OUT_OF_RESOURCES_COUNT).asPreparedStatement()
					.withStringValue(dpId).withLongValue(timestamp).execute();
		} else if (reason.equals("Unknown host connected devices")) {
			keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
					.withCql(UPDATE_UNKNOWN_HOSTS_COUNT).asPreparedStatement()
					.withStringValue(dpId).withLongValue(timestamp).execute();

		} else if (reason.equals("CAC Override")) {
			keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
					.withCql(UPDATE_CAC_OVERRIDE_COUNT).asPreparedStatement()
					.withStringValue(dpId).withLongValue(timestamp).execute();
		} else if (reason.equals("Others")) {
			keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
					.withCql(UPDATE_OTHERS_COUNT).asPreparedStatement()
					.withStringValue(dpId).withLongValue(timestamp).execute();
		}
		// Always true, whether or not the reason matched.
		return true;
	}

	/**
	 * Method to prepare and execute the statement to to get the reason wise BE
	 * arbitrations count between the specified start time and end time.
	 * 
	 * @param startTime
	 *            Start time.
	 * @param endTime
	 *            End time.
	 * @return List of Best Effort Reasons count entries
	 */
	public List<BeReasonsCountDTO> getBeReasonsCountWithTimeRange(long startTime, long endTime)
			throws ConnectionException {

		OperationResult<CqlResult<String, String>> result;
		// timestamp is a clustering column, not the partition key, so ALLOW FILTERING is needed
		// and all dpid partitions are scanned. Both bounds are inclusive, and startTime > endTime
		// yields no rows.
		result = keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_BEREASONS_COUNT_IN_TIMERANGE).asPreparedStatement()
				.withLongValue(startTime).withLongValue(endTime).execute();
		List<BeReasonsCountDTO> list = new ArrayList<BeReasonsCountDTO>();
		for (Row<String, String> row : result.getResult().getRows()) {
			final ColumnList<String> columns = row.getColumns();
			BeReasonsCountDTO beReasonCount = new BeReasonsCountDTO();
			// A counter never incremented in a row is null and is reported as 0.
			beReasonCount.setOverGraceLicenseCount(columns.getLongValue(
					"over_grace_license_count", 0L));
			beReasonCount
					.setOutOfResourcesCount(columns.getLongValue("out_of_resources_count", 0L));
			beReasonCount.setUnknownHostsCount(columns.getLongValue("unknown_hosts_count", 0L));
			beReasonCount.setCacOverrideCount(columns.getLongValue("cac_override_count", 0L));
			beReasonCount.setOthersCount(columns.getLongValue("others_count", 0L));
			beReasonCount.setDpid(columns.getStringValue("dpid", null));
			beReasonCount.setTimeStamp(columns.getLongValue("timestamp", 0L));
			list.add(beReasonCount);
		}
		// Returns an unmodifiable copy. No matching rows gives an empty list.
		return Collections.unmodifiableList(new ArrayList<BeReasonsCountDTO>(list));
	}

	/**
	 * Method to prepare and execute the statement to delete the entries from
	 * the BEReasonsCount table with 'timestamp' <= specified time.
	 * 
	 * @param time
	 *            Latest timestamp of the entries to be deleted.
	 * @throws ConnectionException
	 *             if the entries could not be selected
	 */
	public void deleteBeReasonsCountEntries(long time) throws ConnectionException {

		OperationResult<CqlResult<String, String>> selResult;
		// Only the key columns are fetched, because each row is deleted by its full primary key.
		// The bound is inclusive.
		selResult = keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_BEREASONS_COUNT_BEFORE_TIMERANGE).asPreparedStatement()
				.withLongValue(time).execute();
		for (Row<String, String> row : selResult.getResult().getRows()) {
			final ColumnList<String> columns = row.getColumns();
			String dpid = columns.getStringValue("dpid", null);
			long timestamp = columns.getLongValue("timestamp", 0L);
			// Rows with a null dpid or a timestamp of 0 are skipped, because 0 is also the read
			// default.
			if (dpid != null && timestamp != 0) {
				try {
					// A failed delete is logged and the loop continues. Only the initial select
					// makes this method throw.
					keyspace.prepareQuery(BEREASONS_CF).setConsistencyLevel(QUORUM)
							.withCql(DELETE_BEREASONS_COUNT_BEFORE_TIMERANGE).asPreparedStatement()
							.withStringValue(dpid).withLongValue(timestamp).execute();
				} catch (ConnectionException e) {
					LOGGER.error("Unable to delete row with dpid: {}, timestamp: {}", dpid,
							timestamp);
				}
			}
		}
	}

	/**
	 * Method to prepare and execute the statement to drop the BEReasonsCount
	 * table.
	 */
	public void dropBeReasonsCountTable() throws ConnectionException {
		LOGGER.info("BestEffortReasonsDao: dropBeReasonsCountTable()");
		// After the drop, this DAO has no table; the table is only recreated by constructing a new
		// DAO.
		CqlQuery<String, String> query = keyspace.prepareQuery(BEREASONS_CF)
				.setConsistencyLevel(ALL).withCql(DROP_BEREASONS_COUNT_TABLE);
		query.asPreparedStatement().execute();
	}
}
