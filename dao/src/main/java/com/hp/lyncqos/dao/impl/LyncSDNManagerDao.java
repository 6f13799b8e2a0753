/*
 * Keeps SDN manager entries, each an IP address key with an integer status, in a Cassandra CQL
 * table through Astyanax. The constructor creates the table when it is absent, so the other
 * methods can assume it exists. Writes are upserts at QUORUM with an exponential backoff retry,
 * while deletes and reads run at QUORUM with no retry policy. Table creation and drop run at ALL.
 * Reads map each row into a LyncServerDTO and return a read-only copy.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerStatus;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Sdn DAO for Cassandra
 * </p>
 *
 */
class LyncSDNManagerDao {

	private static final Logger log = LoggerFactory
			.getLogger(LyncSDNManagerDao.class);
	private static final String SDNMANAGER_TABLE = "lyncqos_lyncsdnmanager";
	private static final String SELECT_FIELDS = "*";
	private final Keyspace ks;
	/**
	 * Astyanax needs a column family with String serializers to prepare a query; the table
	 * actually used is named in the CQL text, not by this family name.
	 */
	private final ColumnFamily<String, String> SDNMANAGER_CF = ColumnFamily
			.newColumnFamily("SdnManagerFamily", StringSerializer.get(),
					StringSerializer.get());
	/**
	 * gc_grace_seconds = 0 lets Cassandra purge tombstones left by DELETE at the next compaction
	 * instead of keeping them for a grace period.
	 */
	private static final String CREATE_SDNMANAGER_TABLE = String.format(
			"create table %1$s ( ip_address text, status int, "
					+ "primary key(ip_address)) "
					+ "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			SDNMANAGER_TABLE);
	/**
	 * A CQL UPDATE writes the row whether or not the ip_address already exists, so this one
	 * statement serves both add and update.
	 */
	private static final String ADD_SDN = String.format(
			"UPDATE %1$s SET status = ? WHERE ip_address = ?", SDNMANAGER_TABLE);
	private static final String SELECT_SDN = String.format("select %1$s from %2$s", SELECT_FIELDS,
			SDNMANAGER_TABLE);
	private static final String DELETE_SDN = String.format(
			"DELETE FROM %1$s WHERE ip_address = ?", SDNMANAGER_TABLE);
	private static final String DROP_SDNMANAGER_TABLE = String.format(
			"DROP TABLE %1$s", SDNMANAGER_TABLE);
	/**
	 * QUORUM applies to ordinary reads and writes; ALL is used for table creation and drop, so
	 * every replica must acknowledge those.
	 */
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;
	private static final int BASE_SLEEP_MS = 500;
	private static final int NUM_RETRIES = 3;
	/**
	 * Exponential backoff starting at 500 ms with 3 retries; only addUpdateSDNManager attaches
	 * this policy.
	 */
	private static final RetryPolicy RETRY_POLICY = new ExponentialBackoff(
			BASE_SLEEP_MS, NUM_RETRIES);

	public LyncSDNManagerDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;

		// Checks for the table by name first, so building another DAO on a keyspace that already
		// has the table does not run CREATE TABLE again.
		if (!CassandraUtils.columnFamilyExists(ks, SDNMANAGER_TABLE)) {
			initTable();
		}
	}

	private void initTable() throws ConnectionException {
		log.info("Initializing SdnManager table");
		ks.prepareQuery(SDNMANAGER_CF).setConsistencyLevel(ALL)
				.withCql(CREATE_SDNMANAGER_TABLE).execute();
	}

	public void addUpdateSDNManager(LyncServerDTO dto)
			throws ConnectionException {
		// dto.getStatus() must not be null, because it is dereferenced both here and for the bound
		// value below.
		log.debug("Skype for Business, SDNManagerDao::addUpdateSdn() = {}", dto.getIpAddress()
				+ ":" + dto.getStatus().getValue());
		CqlQuery<String, String> query = ks.prepareQuery(SDNMANAGER_CF)
				.setConsistencyLevel(QUORUM).withRetryPolicy(RETRY_POLICY)
				.withCql(ADD_SDN);
		// Values are bound in placeholder order, status first and then ip_address, to match the
		// UPDATE text.
		query.asPreparedStatement().withIntegerValue(dto.getStatus().getValue())
				.withStringValue(dto.getIpAddress()).execute();
	}

	public void deleteSDNManager(String ipaddress) throws ConnectionException {
		log.info("Skype for Business,SDNManagerDao::deleteSdn() Sdn Ip: {} ", ipaddress);
		CqlQuery<String, String> query = ks.prepareQuery(SDNMANAGER_CF)
				.setConsistencyLevel(QUORUM).withCql(DELETE_SDN);
		query.asPreparedStatement().withStringValue(ipaddress).execute();
	}

	public List<LyncServerDTO> getAllSDNManager() throws ConnectionException {
		log.debug("Skype for Business,SDNManagerDao::getAllSdn()");
		OperationResult<CqlResult<String, String>> result = ks
				.prepareQuery(SDNMANAGER_CF).setConsistencyLevel(QUORUM)
				.withCql(SELECT_SDN).asPreparedStatement().execute();
		List<LyncServerDTO> list = new ArrayList<LyncServerDTO>();
		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			LyncServerDTO dt = new LyncServerDTO();
			dt.setIpAddress(columns.getStringValue("ip_address", null));
			// A row with no status value falls back to 4 before conversion by
			// LyncServerStatus.fromValue.
			dt.setStatus(LyncServerStatus.fromValue(columns.getIntegerValue(
					"status", 4)));
			list.add(dt);
		}
		log.debug("Skype for Business,SDNManagerDao::getAllSDNManager():{}", list);
		// The caller gets an unmodifiable copy, and an empty table yields an empty list rather
		// than null.
		return Collections.unmodifiableList(new ArrayList<LyncServerDTO>(
				list));
	}

	public void dropSdnManagerTable() throws ConnectionException {
		log.info("Skype for Business,SDNManagerDao::dropSdnManagerTable()");
		CqlQuery<String, String> query = ks.prepareQuery(SDNMANAGER_CF)
				.setConsistencyLevel(ALL).withCql(DROP_SDNMANAGER_TABLE);
		// Drops the table and its schema; a DAO constructed afterwards recreates it through the
		// existence check.
		query.asPreparedStatement().execute();
	}
}
