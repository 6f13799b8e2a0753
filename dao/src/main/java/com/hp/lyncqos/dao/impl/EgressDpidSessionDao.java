/*
 * Records which sessions passed through a given egress datapath, one timestamped row per add, in a
 * Cassandra table that expires rows after a day. The constructor creates the table if it is
 * missing. add stamps each row with the current time in milliseconds. getAllSessionsForDpid reads
 * that datapath's rows older than the moment of the call, up to a fixed row cap, and gathers their
 * distinct session ids into a set.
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

public class EgressDpidSessionDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EgressDpidSessionDao.class);
	
	private static final String EGRESS_DPID_SESSION_TABLE = "lyncqos_egressdpidsession";
		
	//ttl = 1 day in seconds
	private static final int TTL = 86400;
	
	//max number of session records to be fetched per datapath
	private static final int LIMIT = 1000;
	
	private final Keyspace ks;
	
	private final ColumnFamily<String, String> 	EGRESS_DPID_SESSION_CF = ColumnFamily.newColumnFamily("EgressDpidSessionColumnFamily", StringSerializer.get(), StringSerializer.get());
			
	/**
	 * dp_id is the partition key, then time and session_id cluster in ascending order, since no
	 * clustering order is given. The same session added twice lands in two rows with different
	 * times.
	 */
	private static final String CREATE_EGRESS_DPID_SESSION_TABLE = String.format(
			"create table %1$s (dp_id text, time bigint, session_id text, primary key(dp_id, time, session_id))"
			+ " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", 
			EGRESS_DPID_SESSION_TABLE);
	
	/**
	 * TTL is formatted into the CQL text, giving "using TTL 86400", so each row expires one day
	 * after it is written.
	 */
	private static final String INSERT_DATA = String.format("insert into %1$s (dp_id, time, session_id) VALUES(?, ?, ?) using TTL %2$s", 
			EGRESS_DPID_SESSION_TABLE, TTL);
	
	/**
	 * The limit counts rows, not distinct sessions. With ascending time order the first 1000 rows
	 * are the oldest ones still alive. For example, one session added 1000 times fills the cap and
	 * yields a set of one.
	 */
	private static final String SELECT_ALL_SESSIONS_PER_DPID = String.format("select time, session_id from %1$s where dp_id = ? and time < ? limit %2$s",
			EGRESS_DPID_SESSION_TABLE, LIMIT);
	
	private static final String DROP_EGRESS_DPID_SESSION_TABLE = String.format("DROP TABLE %1$s", EGRESS_DPID_SESSION_TABLE);
	
	private static final ConsistencyLevel consistency_QUORUM = ConsistencyLevel.CL_QUORUM;
	
	private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;
			
	public EgressDpidSessionDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
		if(!CassandraUtils.columnFamilyExists(ks, EGRESS_DPID_SESSION_TABLE))
			initTable();
	}
	
	private void initTable() throws ConnectionException {
		LOGGER.debug("Initializing EGRESS DPID SESSION table");
		ks.prepareQuery(EGRESS_DPID_SESSION_CF)
				.setConsistencyLevel(consistency_ALL)
				.withCql(CREATE_EGRESS_DPID_SESSION_TABLE)
				.execute();
	}
	
	/**
	 * Adds the egress datapath and corresponding session Tuple to the table
	 * 
	 * @param dpid
	 * @param sessionId
	 * @throws ConnectionException
	 */
	public void add(String dpid, String sessionId) throws ConnectionException {
		LOGGER.debug("Writing to EGRESS DPID SESSION table");
		// Milliseconds since the epoch become part of the key, so repeated adds of one pair never
		// overwrite each other.
		long timeNow = new Date().getTime();
		CqlQuery<String, String> query = ks.prepareQuery(EGRESS_DPID_SESSION_CF)
									.setConsistencyLevel(consistency_QUORUM)
									.withCql(INSERT_DATA);
		query.asPreparedStatement()
				.withStringValue(dpid)
				.withLongValue(timeNow)
				.withStringValue(sessionId)
				.execute();
	}
	
	/**
	 * Retrieves all sessions Ids associated with the given egress datapath id
	 * @param dpid
	 * @return
	 * @throws ConnectionException
	 */
	public Set<String> getAllSessionsForDpid(String dpid) throws ConnectionException {
		LOGGER.debug("Reading from INGRESS DPID SESSION table");
		OperationResult<CqlResult<String, String>> result = null;
		Set<String> sessions = new HashSet<String>();
		// Only rows with time strictly below this value match, so a row written in the same
		// millisecond as the read is left out.
		long timeNow = new Date().getTime();
		result = ks.prepareQuery(EGRESS_DPID_SESSION_CF)
				.setConsistencyLevel(consistency_QUORUM)
				.withCql(SELECT_ALL_SESSIONS_PER_DPID)
				.asPreparedStatement()
				.withStringValue(dpid)
				.withLongValue(timeNow)
				.execute();
		// Results go into a set, so repeated rows for one session collapse to one id; no rows give
		// an empty set.
		getResult(result, sessions);
		return sessions;		
	}
	
	/**
	 * Drops the EGRESS DPID SESSION Table
	 * @throws ConnectionException
	 */
	public void dropTable() throws ConnectionException {
		LOGGER.debug("Dropping EGRESS DPID SESSION table");
		CqlQuery<String, String> query = ks.prepareQuery(EGRESS_DPID_SESSION_CF)
										   .setConsistencyLevel(consistency_ALL)
										   .withCql(DROP_EGRESS_DPID_SESSION_TABLE);
		query.asPreparedStatement()
			.execute();
	}
	
	private void getResult(OperationResult<CqlResult<String, String>> result, Set<String> sessions) {
		for(Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			String sessionId = columns.getStringValue("session_id", null);
			// A row without a session_id value is skipped instead of adding null to the set.
			if(sessionId != null)
				sessions.add(sessionId);
		}
	}
}
