/*
 * Keeps one alarm flag per location in a Cassandra table, storing each QoeAlarmFlag as its enum
 * ordinal. setQoeAlarmFlag upserts the flag for a location, getQoeAlarmFlag reads it back by
 * location, and deleteLocation removes that location's row. Truncate and drop clear or remove the
 * table. The constructor creates the table when it is absent, so every other call relies on that
 * having run. Data queries use QUORUM and schema changes use ALL.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.QoeAlarmFlag;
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

public class QoeAlarmFlagDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QoeAlarmFlagDao.class);	

	private static final String QOE_ALARM_FLAG_TABLE = "lyncqos_qoealarmflag";	
	
	private Keyspace keyspace;
	private ColumnFamily<String, String> QOE_ALARM_FLAG_CF = ColumnFamily
			.newColumnFamily("QoeAlarmFlagColumnFamily", StringSerializer.get(),
					StringSerializer.get());
	
	/**
	 * location is the whole primary key, so each location holds at most one flag and a new set
	 * replaces the old one. A gc_grace_seconds of 0 lets deleted rows be purged at the next
	 * compaction.
	 */
	private static final String CREATE_QOE_ALARM_FLAG_TABLE = String.format(
			"create table %1$s (" +
			"location text, flag int, " +
			"primary key(location)" +
			") with gc_grace_seconds = 0" + " and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			QOE_ALARM_FLAG_TABLE);

	public QoeAlarmFlagDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if(!CassandraUtils.columnFamilyExists(keyspace, QOE_ALARM_FLAG_TABLE))
			initTable();
	}
	
	private static final String UPDATE_FLAG = String.format(
			"update %1$s set flag = ? where location = ?", QOE_ALARM_FLAG_TABLE);

	private static final String GET_FLAG = String.format(
			"select flag from %1$s where location = ?", QOE_ALARM_FLAG_TABLE);
	
	private static final String TRUNCATE_QOE_ALARM_FLAG_TABLE = String.format(
			"TRUNCATE %1$s", QOE_ALARM_FLAG_TABLE);
	
	
	private static final String DELETE_LOCATION = String.format(
			"DELETE from %1$s where location = ?", QOE_ALARM_FLAG_TABLE);
	
	private static final String DROP_QOE_ALARM_FLAG_TABLE = String.format(
			"DROP TABLE %1$s", QOE_ALARM_FLAG_TABLE);
	
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing Qoe Alarm Config table");
		
		keyspace.prepareQuery(QOE_ALARM_FLAG_CF).setConsistencyLevel(ALL)
		.withCql(CREATE_QOE_ALARM_FLAG_TABLE).execute();
	}

	/**
	 * Because the ordinal is stored, reordering or inserting QoeAlarmFlag constants changes the
	 * meaning of rows already written. The markers bind in UPDATE_FLAG order: flag first, then
	 * location. Returns true whenever execute does not throw.
	 */
	public boolean setQoeAlarmFlag(String location, QoeAlarmFlag qoeAlarmFlag) throws ConnectionException {
		
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_FLAG_CF)
				.setConsistencyLevel(QUORUM).withCql(UPDATE_FLAG);

		query.asPreparedStatement()
			.withIntegerValue(qoeAlarmFlag.ordinal())			
			.withStringValue(location).execute();

		return true;
	}	
	
	/**
	 * Deleting a location that has no row still succeeds and returns true.
	 */
	public boolean deleteLocation(String location) throws ConnectionException {
		
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_FLAG_CF)
				.setConsistencyLevel(QUORUM).withCql(DELETE_LOCATION);

		query.asPreparedStatement()			
			.withStringValue(location)
			.execute();

		return true;
	}
	
	public boolean truncateQoeAlarmFlagTable() throws ConnectionException
	{
		LOGGER.info("Truncating Qoe Alarm Config table");
		keyspace.prepareQuery(QOE_ALARM_FLAG_CF).setConsistencyLevel(QUORUM).withCql(TRUNCATE_QOE_ALARM_FLAG_TABLE).execute();
		return true;
	}
	
	/**
	 * Returns null when the location has no row, so callers can tell "never set" apart from every
	 * real flag, including the one at ordinal 0.
	 */
	public QoeAlarmFlag getQoeAlarmFlag(String location) throws ConnectionException {		
		
		OperationResult<CqlResult<String, String>> result = keyspace
				.prepareQuery(QOE_ALARM_FLAG_CF)
				.setConsistencyLevel(QUORUM).withCql(GET_FLAG).asPreparedStatement()
				.withStringValue(location)
				.execute();		

		Rows<String, String> rows = result.getResult().getRows();
		
		if(rows.size() == 0)
			return null;
		
		Row<String, String> row = rows.getRowByIndex(0);
		ColumnList<String> columns = row.getColumns();
		
		// the flag is stored as the enum ordinal
		QoeAlarmFlag qoeAlarmFlag = QoeAlarmFlag.values()[columns.getIntegerValue("flag", 0)];
		
		return qoeAlarmFlag;
	}
	
	public void dropQoeAlarmFlagTable() throws ConnectionException{
		LOGGER.info("QoeAlarmConfigDao : drop Qoe Alarm Config Table()");
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_FLAG_CF).setConsistencyLevel(ALL).withCql(DROP_QOE_ALARM_FLAG_TABLE);
		query.asPreparedStatement().execute();
	}
}
