/*
 * Stores the QoE alarm thresholds (minimum calls for critical, minimum calls for warning, and
 * minimum MOS) in a Cassandra table through Astyanax CQL queries. The constructor creates the
 * table if it is missing, so the other methods assume it exists until dropQoeAlarmConfigTable
 * removes it. updateQoeAlarmConfig writes one keyed row. getQoeAlarmConfig rebuilds a
 * LyncQoeAlarmConfigDTO from the first row it reads. Data queries run at QUORUM and schema changes
 * run at ALL.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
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

public class QoeAlarmConfigDao {

	private static final Logger LOGGER = LoggerFactory.getLogger(QoeAlarmConfigDao.class);
	
	private static final String QOE_ALARM_CONFIG_TABLE = "lyncqos_qoealarm_config";
	private static final String SELECT_FIELDS = "*";	
	
	private Keyspace keyspace;
	
	/**
	 * Astyanax needs a column family object to build a query. The CQL text names the real table,
	 * so this object only supplies the string serializers for keys and columns.
	 */
	private ColumnFamily<String, String> QOE_ALARM_CONFIG_CF = ColumnFamily
			.newColumnFamily("QoeAlarmConfigColumnFamily", StringSerializer.get(),
					StringSerializer.get());
	
	/**
	 * CQL folds unquoted identifiers to lowercase, so these columns are stored as
	 * mincallsforcritical, mincallsforwarning and minmos. That is why the reader looks them up in
	 * lowercase. A gc_grace_seconds of 0 lets deleted data be purged at the next compaction.
	 */
	private static final String CREATE_QOE_ALARM_CONFIG_TABLE = String.format(
			"create table %1$s (" +
			"id bigint, minCallsForCritical int, minCAllsForWarning int, minMOS double, " +
			"primary key(id)" +
			") with gc_grace_seconds = 0" + " and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			QOE_ALARM_CONFIG_TABLE);

	/**
	 * A CQL update is an upsert. Because id is the whole primary key, this writes or overwrites
	 * one row, and two calls with the same id leave a single row.
	 */
	private static final String UPDATE_DATA = String.format(
			"update %1$s set minCallsForCritical = ?, minCAllsForWarning = ?, " + 
			"minMOS = ? where id = ?", QOE_ALARM_CONFIG_TABLE);
	
	private static final String SELECT_ALL = String.format(
			"select %1$s from %2$s", SELECT_FIELDS, QOE_ALARM_CONFIG_TABLE);
	
	private static final String TRUNCATE_QOE_ALARM_TABLE = String.format(
			"TRUNCATE %1$s", QOE_ALARM_CONFIG_TABLE);
	
	private static final String DROP_QOE_ALARM_CONFIG_TABLE = String.format(
			"DROP TABLE %1$s", QOE_ALARM_CONFIG_TABLE);

	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

	/**
	 * The table is created only when the existence check fails, so building the DAO over an
	 * existing keyspace leaves stored thresholds untouched.
	 */
	public QoeAlarmConfigDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if(!CassandraUtils.columnFamilyExists(keyspace, QOE_ALARM_CONFIG_TABLE))
			initTable();
	}	

	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing Qoe Alarm Config table");		
		
		keyspace.prepareQuery(QOE_ALARM_CONFIG_CF).setConsistencyLevel(ALL)
		.withCql(CREATE_QOE_ALARM_CONFIG_TABLE).execute();
	}

	/**
	 * Binds the four markers in the order they appear in UPDATE_DATA: critical, warning, MOS, then
	 * id. Reordering either side would store values in the wrong columns. Returns true whenever
	 * execute does not throw; failures arrive as ConnectionException.
	 */
	public boolean updateQoeAlarmConfig(LyncQoeAlarmConfigDTO qoeAlarmConfig)
			throws ConnectionException {		

		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_CONFIG_CF)
				.setConsistencyLevel(QUORUM).withCql(UPDATE_DATA);

		query.asPreparedStatement()
			.withIntegerValue(qoeAlarmConfig.getMinCallsForCritical())			
			.withIntegerValue(qoeAlarmConfig.getMinCallsForWarning())
			.withDoubleValue(qoeAlarmConfig.getMinMOS())
			.withLongValue(qoeAlarmConfig.getId())
			.execute();

		return true;
	}
	
	public boolean truncateQoeAlarmConfigTable() throws ConnectionException
	{		
		LOGGER.info("Truncating Qoe Alarm Config table");
		keyspace.prepareQuery(QOE_ALARM_CONFIG_CF).setConsistencyLevel(QUORUM).withCql(TRUNCATE_QOE_ALARM_TABLE).execute();
		return true;
	}
	
	/**
	 * Reads the whole table but maps only its first row and ignores any others. An empty table
	 * yields null, not a default object.
	 */
	public LyncQoeAlarmConfigDTO getQoeAlarmConfig() throws ConnectionException {		
		
		OperationResult<CqlResult<String, String>> result = keyspace
				.prepareQuery(QOE_ALARM_CONFIG_CF)
				.setConsistencyLevel(QUORUM).withCql(SELECT_ALL).asPreparedStatement()
				.execute();		

		Rows<String, String> rows = result.getResult().getRows();

		if(rows.size() == 0)
			return null;

		Row<String, String> row = rows.getRowByIndex(0);
		ColumnList<String> columns = row.getColumns();
		
		LyncQoeAlarmConfigDTO qoeAlarmConfig = new LyncQoeAlarmConfigDTO();
		
		// Missing threshold columns come back as null, not zero.
		qoeAlarmConfig.setMinCallsForCritical(columns.getIntegerValue("mincallsforcritical", null));
		qoeAlarmConfig.setMinCallsForWarning(columns.getIntegerValue("mincallsforwarning", null));
		qoeAlarmConfig.setMinMOS(columns.getDoubleValue("minmos", null));
		qoeAlarmConfig.setId(columns.getLongValue("id", 1234567890L));		

		return qoeAlarmConfig;
	}	
	
	public void dropQoeAlarmConfigTable() throws ConnectionException{
		LOGGER.info("QoeAlarmConfigDao : drop Qoe Alarm Config Table()");
		CqlQuery<String, String> query = keyspace.prepareQuery(QOE_ALARM_CONFIG_CF).setConsistencyLevel(ALL).withCql(DROP_QOE_ALARM_CONFIG_TABLE);
		query.asPreparedStatement().execute();
	}
}
