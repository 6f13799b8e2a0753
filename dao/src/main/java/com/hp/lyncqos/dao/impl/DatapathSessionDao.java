/*
 * Records which sessions, by media type, are tied to which datapath, in a Cassandra table accessed
 * through Astyanax CQL queries. The constructor creates the table when it is missing. Rows are
 * written with a TTL, so they expire unless rewritten, and deletes name the full key. Reads return
 * every row in the table as a read-only list of SessionForDpIdInfo objects. All fields are
 * strings, stored and returned as given.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.SessionForDpIdInfo;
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
 * The DPID_SESSION table holds the list of sessions associated with the dpid
 * session table is partitioned by datapath_id
 * 
 */
public class DatapathSessionDao {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatapathSessionDao.class);

	private static final String DPID_SESSION_TABLE = "lyncqos_dpid_session";
	private static final String SELECT_FIELDS = "*";

	// ttl for datapath session is five days in seconds
	private static final int TTL = 432000;

	private Keyspace keyspace;

	private ColumnFamily<String, String> DPID_SESSION_CF = ColumnFamily.newColumnFamily("DpIdSessionColumnFamily", StringSerializer.get(),
			StringSerializer.get());

	/**
	 * datapath_id is the partition key and media_type and session_id are clustering columns, so
	 * one row exists per (datapath, media type, session) triple; caller and priority are plain
	 * columns that a later write overwrites.
	 */
	private static final String CREATE_DPID_SESSION_TABLE = String.format("create table %1$s (datapath_id text, media_type text, session_id text,"
			+ " caller text, priority text, primary key(datapath_id, media_type, session_id)) "
			+ "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", DPID_SESSION_TABLE);

	/**
	 * The TTL is written into the CQL text by String.format, giving "using TTL 432000". Writing
	 * the same key again replaces caller and priority and restarts the expiry.
	 */
	private static final String INSERT_DATA = String.format("insert into %1$s (datapath_id, media_type, session_id, caller,"
			+ " priority)values (?, ?, ?, ?, ?) using TTL %2$s", DPID_SESSION_TABLE, TTL);

	private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, DPID_SESSION_TABLE);

	/**
	 * All three key parts are needed, so each call removes exactly one row.
	 */
	private static final String DELETE_DATA = String.format("delete from %s where datapath_id = ? and media_type = ? and session_id = ?", DPID_SESSION_TABLE);

	private static final String DROP_DPID_SESSION_TABLE = String.format("DROP TABLE %1$s", DPID_SESSION_TABLE);

	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	public DatapathSessionDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if (!CassandraUtils.columnFamilyExists(keyspace, DPID_SESSION_TABLE)) {
			initTable();
		}
	}

	/**
	 * Creates DpIdSession Table
	 * 
	 * @throws ConnectionException
	 */
	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing DpIdSession table");
		keyspace.prepareQuery(DPID_SESSION_CF).setConsistencyLevel(ALL).withCql(CREATE_DPID_SESSION_TABLE).execute();
	}

	/**
	 * Adds or updates DatapathId, SessionId, MediaType
	 * 
	 * @param sessionForDpid
	 * @return
	 * @throws ConnectionException
	 */
	public boolean addDpIdSession(SessionForDpIdInfo sessionForDpid) throws ConnectionException {

		CqlQuery<String, String> query = keyspace.prepareQuery(DPID_SESSION_CF).setConsistencyLevel(QUORUM).withCql(INSERT_DATA);

		// The bind order must follow the column list: datapath_id, media_type, session_id, caller,
		// priority.
		query.asPreparedStatement().withStringValue(sessionForDpid.getDatapathId()).withStringValue(sessionForDpid.getMediaType())
				.withStringValue(sessionForDpid.getSessionId()).withStringValue(sessionForDpid.getCaller()).withStringValue(sessionForDpid.getPriority())
				.execute();

		// Always true once execute returns; failures come out as ConnectionException.
		return true;
	}

	/**
	 * Returns all Datapaths and the corresponding set of SessionIds
	 * 
	 * @return
	 * @throws ConnectionException
	 */
	public List<SessionForDpIdInfo> getSessionsForDpids() throws ConnectionException {

		OperationResult<CqlResult<String, String>> result;

		// No where clause or limit, so this reads every partition in the table.
		result = keyspace.prepareQuery(DPID_SESSION_CF).setConsistencyLevel(QUORUM).withCql(SELECT_ALL).asPreparedStatement().execute();

		List<SessionForDpIdInfo> list = new ArrayList<SessionForDpIdInfo>();

		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			SessionForDpIdInfo dto = new SessionForDpIdInfo();
			dto.setDatapathId(columns.getStringValue("datapath_id", null));
			dto.setMediaType(columns.getStringValue("media_type", null));
			dto.setSessionId(columns.getStringValue("session_id", null));
			dto.setCaller(columns.getStringValue("caller", null));
			dto.setPriority(columns.getStringValue("priority", null));

			list.add(dto);
		}
		// Callers get a copy they cannot modify; an empty table gives an empty list.
		return Collections.unmodifiableList(new ArrayList<SessionForDpIdInfo>(list));
	}

	/**
	 * Deletes the given DatapathId, SessionId, MediaType from the table
	 * 
	 * @param sessionForDpid
	 * @throws ConnectionException
	 */
	public void deleteDpIdSession(SessionForDpIdInfo sessionForDpid) throws ConnectionException {

		CqlQuery<String, String> query = keyspace.prepareQuery(DPID_SESSION_CF).setConsistencyLevel(QUORUM).withCql(DELETE_DATA);

		// The values bound here must match a stored row exactly for anything to be removed.
		query.asPreparedStatement().withStringValue(sessionForDpid.getDatapathId()).withStringValue(sessionForDpid.getMediaType())
				.withStringValue(sessionForDpid.getSessionId()).execute();
	}

	/**
	 * drop DatapathSession table
	 * 
	 * @throws ConnectionException
	 */
	public void dropDpidSessionTable() throws ConnectionException {
		LOGGER.info("DatapathSessionDao: dropDpidSessionTable()");

		CqlQuery<String, String> query = keyspace.prepareQuery(DPID_SESSION_CF).setConsistencyLevel(ALL).withCql(DROP_DPID_SESSION_TABLE);

		query.asPreparedStatement().execute();
	}
}
