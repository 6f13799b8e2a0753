/*
 * Keeps Lync server entries, each an IP address key with an integer status, in a Cassandra CQL
 * table through Astyanax. The constructor creates the table if it is missing. Adds are CQL upserts
 * and deletes remove by IP, both at QUORUM with no retry policy, while schema creation and drop
 * use ALL. getAllLyncServers reads every row and maps it to a LyncServerDTO in an unmodifiable
 * copy.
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
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Server DAO for Cassandra
 * </p>
 */
class LyncServerDao {

	private static final Logger log = LoggerFactory.getLogger(
            LyncServerDao.class);
	private static final String LYNCSERVER_TABLE = "lyncqos_lyncserver";
	private final Keyspace ks;
	/**
	 * The String serializers here are what Astyanax needs to prepare a query; the target table
	 * comes from the CQL text.
	 */
	private final ColumnFamily<String, String> LYNCSERVER_CF = ColumnFamily
			.newColumnFamily("LyncServerFamily", StringSerializer.get(),
					StringSerializer.get());
	/**
	 * ALL, used for creating and dropping the table, requires every replica to acknowledge. QUORUM
	 * is used for the data operations.
	 */
	private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;
	private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
	private static final String SELECT_FIELDS = "*";
	/**
	 * gc_grace_seconds = 0 lets tombstones from deletes be purged at the next compaction.
	 */
	private static final String CREATE_LYNCSERVER_TABLE = String.format(
			"create table %1$s ( ip_address text, status int, "
					+ "primary key(ip_address)) "
					+ "with gc_grace_seconds = 0 and compaction="
					+ "{'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			LYNCSERVER_TABLE);
	/**
	 * Being a CQL UPDATE, it inserts the row when the IP is new, so the add path also overwrites
	 * the status of an existing server.
	 */
	private static final String ADD_LYNCSERVER = String.format(
			"update %1$s set status = ? WHERE ip_address = ?", LYNCSERVER_TABLE);
	private static final String DELETE_LYNCSERVER = String.format(
			"DELETE FROM %1$s WHERE ip_address = ?", LYNCSERVER_TABLE);
	private static final String SELECT_LYNCSERVER = String.format("select %1$s from %2$s", SELECT_FIELDS, LYNCSERVER_TABLE);   
	private static final String DROP_LYNCSERVER_TABLE = String.format(
			"DROP TABLE %1$s", LYNCSERVER_TABLE);

	public LyncServerDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
		// The existence check keeps repeated construction from re-running CREATE TABLE on a
		// keyspace that already has the table.
		if (!CassandraUtils.columnFamilyExists(ks, LYNCSERVER_TABLE)) {
			initTable();
		}
	}

	private void initTable() throws ConnectionException {
		log.info("Initializing Skype for Business,Server table");
		ks.prepareQuery(LYNCSERVER_CF).setConsistencyLevel(consistency_ALL)
				.withCql(CREATE_LYNCSERVER_TABLE).execute();

	}

	public void addLyncServer(LyncServerDTO lyncServer)
			throws ConnectionException {
		log.info("Skype for Business,ServerDao::addServer() Skype for Business,ServerIP = {}, status = {}",
                lyncServer.getIpAddress(), lyncServer.getStatus());
		CqlQuery<String, String> query = ks.prepareQuery(LYNCSERVER_CF)
				.setConsistencyLevel(consistency).withCql(ADD_LYNCSERVER);
		// Bind order follows the placeholders: status value first, then IP address.
		// lyncServer.getStatus() must be non-null here.
		query.asPreparedStatement()
				.withIntegerValue(lyncServer.getStatus().getValue())
				.withStringValue(lyncServer.getIpAddress()).execute();

	}

	public void deleteLyncServer(String ipAddress)
			throws ConnectionException {
		log.info("Skype for Business,ServerDao::deleteGateway() IpAddress: {} ", ipAddress);
		CqlQuery<String, String> query = ks.prepareQuery(LYNCSERVER_CF)
				.setConsistencyLevel(consistency).withCql(DELETE_LYNCSERVER);
		query.asPreparedStatement().withStringValue(ipAddress).execute();
	}

	public List<LyncServerDTO> getAllLyncServers() throws ConnectionException {
		log.info("Skype for Business,ServerDao::getAllLServers()");
		OperationResult<CqlResult<String, String>> result = ks
				.prepareQuery(LYNCSERVER_CF).setConsistencyLevel(consistency)
				.withCql(SELECT_LYNCSERVER).asPreparedStatement().execute();
		List<LyncServerDTO> list = new ArrayList<LyncServerDTO>();
		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			String ipAddress = columns.getStringValue("ip_address", null);
			// No default is supplied here, so a missing status column yields null, and that null
			// is handed to LyncServerStatus.fromValue.
			Integer st = columns.getIntegerValue("status", null);
			LyncServerStatus status = LyncServerStatus.fromValue(st);
			LyncServerDTO dto = new LyncServerDTO();
			dto.setIpAddress(ipAddress);
			dto.setStatus(status);
			list.add(dto);
		}
		// Returns a read-only copy, and an empty list when the table has no rows.
		return Collections.unmodifiableList(new ArrayList<LyncServerDTO>(list));
	}

	public void dropLyncServerTable() throws ConnectionException {
		log.info("Skype for Business,ServerDao::dropGatewayTable()");
		CqlQuery<String, String> query = ks.prepareQuery(LYNCSERVER_CF)
				.setConsistencyLevel(consistency_ALL)
				.withCql(DROP_LYNCSERVER_TABLE);
		// Drops the table and its schema; a newly constructed DAO would create it again.
		query.asPreparedStatement().execute();
	}

}
