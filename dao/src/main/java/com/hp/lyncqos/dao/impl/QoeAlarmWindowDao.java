/*
 * Counts recent sessions per location in a sliding time window built on Cassandra TTLs.
 * updateQoeAlarmWindow inserts a (location, session_id) row that expires after the current TTL.
 * getWindowCount counts the rows still alive for a location, so the result covers sessions
 * recorded within the last TTL seconds. The TTL is static state shared by every instance, and
 * changeTTL rewrites it together with the insert statement. deleteLocation clears one location's
 * window, and truncate and drop act on the whole table.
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
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QoeAlarmWindowDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QoeAlarmWindowDao.class);	

	private static final String QOE_ALARM_WINDOW_TABLE = "lyncqos_qoealarmwindow";
	/**
	 * Lifetime in seconds of each inserted window row. With 300, a session stays counted for five
	 * minutes after its last insert.
	 */
	private static int ttl = 300;
	
	private Keyspace keyspace;
	private ColumnFamily<String, String> QOE_ALARM_WINDOW_CF = ColumnFamily
			.newColumnFamily("QoeAlarmWindowColumnFamily", StringSerializer.get(),
					StringSerializer.get());
	
	/**
	 * location is the partition key and session_id the clustering column. One location can
	 * therefore hold many sessions, while a repeated session for the same location stays a single
	 * row.
	 */
	private static final String CREATE_QOE_ALARM_WINDOW_TABLE = String.format(
			"create table %1$s (" +
			"location text, session_id text, " +
			"primary key(location,session_id)" +
			") with gc_grace_seconds = 0" + " and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			QOE_ALARM_WINDOW_TABLE);
	
	// rebuilt by changeTTL when the TTL changes
	private static String UPDATE_WINDOW = String.format(
			"INSERT INTO %1$s (location, session_id) values(?, ?) using TTL %2$s", QOE_ALARM_WINDOW_TABLE, ttl);
	
	private static final String GET_COUNT = String.format(
			"select count(1) from %1$s where location = ?",	QOE_ALARM_WINDOW_TABLE);
	
	private static final String DELETE_LOCATION = String.format(
			"DELETE FROM %1$s where location = ?", QOE_ALARM_WINDOW_TABLE);
	
	private static final String TRUNCATE_QOE_ALARM_WINDOW_TABLE = String.format(
			"TRUNCATE %1$s", QOE_ALARM_WINDOW_TABLE);
	
	private static final String DROP_QOE_ALARM_WINDOW_TABLE = String.format(
			"DROP TABLE %1$s", QOE_ALARM_WINDOW_TABLE);
	
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	public QoeAlarmWindowDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if(!CassandraUtils.columnFamilyExists(keyspace, QOE_ALARM_WINDOW_TABLE))
			initTable();
		
	}
	
	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing Qoe Alarm Window table");		
		
		keyspace.prepareQuery(QOE_ALARM_WINDOW_CF).setConsistencyLevel(ALL)
		.withCql(CREATE_QOE_ALARM_WINDOW_TABLE).execute();
	}	

	/**
	 * Reinserting an existing pair overwrites it and restarts its TTL, so a session reported again
	 * is counted once and stays counted longer. UPDATE_WINDOW is read at call time, so the insert
	 * uses whatever TTL changeTTL last set.
	 */
	public boolean updateQoeAlarmWindow(String location, String session_id)
			throws ConnectionException {		

		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_WINDOW_CF)
				.setConsistencyLevel(QUORUM).withCql(UPDATE_WINDOW);

		query.asPreparedStatement()			
			.withStringValue(location)
			.withStringValue(session_id)
			.execute();

		return true;
	}

	/**
	 * Counts only the rows still alive in the location's partition, since expired rows are not
	 * returned. Returns 0 when no row comes back. CQL names the count(1) result column "count",
	 * which is the key read below.
	 */
	public long getWindowCount(String location) throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = keyspace
				.prepareQuery(QOE_ALARM_WINDOW_CF)
				.setConsistencyLevel(QUORUM).withCql(GET_COUNT).asPreparedStatement()
				.withStringValue(location)
				.execute();		

		Rows<String, String> rows = result.getResult().getRows();
		
		if(rows.size() == 0)
			return 0;
		
		Row<String, String> row = rows.getRowByIndex(0);
		ColumnList<String> columns = row.getColumns();
		
		long count = columns.getLongValue("count", 0L);
		
		return count;
	}
	
	public boolean truncateQoeAlarmWindowTable() throws ConnectionException
	{
		LOGGER.info("Truncating Qoe Alarm Config table");
		keyspace.prepareQuery(QOE_ALARM_WINDOW_CF).setConsistencyLevel(QUORUM).withCql(TRUNCATE_QOE_ALARM_WINDOW_TABLE).execute();
		return true;
	}	
	
	public void dropQoeAlarmWindowTable() throws ConnectionException{
		LOGGER.info("QoeAlarmConfigDao : drop Qoe Alarm Config Table()");
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_WINDOW_CF).setConsistencyLevel(ALL).withCql(DROP_QOE_ALARM_WINDOW_TABLE);
		query.asPreparedStatement().execute();
	}
	
	
	/**
	 * Removes the whole partition, so the location's count drops to 0 at once instead of waiting
	 * for TTLs to lapse.
	 */
	public boolean deleteLocation(String location) throws ConnectionException {
		
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_WINDOW_CF)
		.setConsistencyLevel(QUORUM).withCql(DELETE_LOCATION);
		
		query.asPreparedStatement()			
		.withStringValue(location)
		.execute();
		
		return true;
	}
	
	/**
	 * The new TTL applies only to inserts issued afterwards; rows already written keep the TTL
	 * they were inserted with. For example, changeTTL(600) makes later inserts end in "using TTL
	 * 600", so new sessions stay counted for ten minutes.
	 */
	public static void changeTTL(int TTL){
		ttl = TTL;		
		UPDATE_WINDOW = String.format("INSERT INTO %1$s (location, session_id) values(?, ?) using TTL %2$s", QOE_ALARM_WINDOW_TABLE, ttl);
	}
}
