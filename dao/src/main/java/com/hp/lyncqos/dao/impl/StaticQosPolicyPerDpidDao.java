/*
 * Records, for each app and device dpid, the device name, IP address and a status string in a
 * Cassandra table keyed by app_name and dpid. The constructor creates the table when it is
 * missing. Records are written whole or by status alone, read back per app, and removed per app,
 * per dpid, or all at once by truncate or drop.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticQosPolicyPerDpidDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosPolicyPerDpidDao.class);
	private static final String STATIC_QOS_POLICY_PER_DPID_TABLE = "lyncqos_staticqospolicyperdpid";
	private static final String SELECT_FIELDS = "*";
	
	private Keyspace ks;
	private ColumnFamily<String,String> STATIC_QOS_POLICY_PER_DPID_CF = 
			ColumnFamily.newColumnFamily("StaticQosPolicyPerDpidColumnFamily", StringSerializer.get(), StringSerializer.get());
	
	/**
	 * app_name is the partition key and dpid the clustering column, so one app's devices live in
	 * one partition that SELECT_APP and DELETE_DATA address by app_name alone.
	 */
	private static final String CREATE_STATIC_QOS_POLICY_PER_DPID_TABLE = 
			String.format("create table %1$s (app_name text," +
												 " dpid text," +
												 " device_name text," +
	                                             " ip_address text," +
	                                             " status text," +
	                                             " primary key(app_name, dpid)" +
	                                             ") with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	/**
	 * An upsert: a new app/dpid pair creates the row and an existing one is overwritten. The three
	 * SET markers come before the two key markers.
	 */
	private static final String INSERT_DATA = 
			String.format("update %1$s set device_name =  ?," +
										  " ip_address =  ?," +
                                          " status =  ?" +
                                          " where app_name = ? and dpid = ?", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
    /**
     * Because a CQL update also creates missing rows, using this on an unknown app/dpid pair
     * leaves a row with only status set, so device_name and ip_address read back as null.
     */
    private static final String UPDATE_STATUS = 
			String.format("update %1$s set status =  ?" +
                                          " where app_name = ? and dpid = ?", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	private static final String DELETE_DATA = 
			String.format("delete from  %1$s where app_name = ?", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	private static final String DELETE_DPID = 
			String.format("delete from  %1$s where app_name = ? AND dpid = ?", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	private static final String SELECT_APP =
			String.format("select %1$s from %2$s where app_name = ?", SELECT_FIELDS, STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	private static final String DROP_STATIC_QOS_POLICY_TABLE = 
			String.format("DROP TABLE %1$s", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	/**
	 * Empties every app's rows but keeps the table and its schema.
	 */
	private static final String TRUNCATE_STATIC_QOS_POLICY_TABLE = 
			String.format("TRUNCATE %1$s", STATIC_QOS_POLICY_PER_DPID_TABLE);
	
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;
	
	/**
	 * The table is created only when CassandraUtils.columnFamilyExists reports it missing, so
	 * existing rows survive construction.
	 */
	public StaticQosPolicyPerDpidDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
	    if(!CassandraUtils.columnFamilyExists(ks, STATIC_QOS_POLICY_PER_DPID_TABLE)) {
	    	
	    	initTable();
	    }
	        	
	}
	
	private void initTable() throws ConnectionException {
	    	
	    	LOGGER.info("Initializing Static QOS Policy Per DPID table");
	    	ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF)
	    		.setConsistencyLevel(ALL)
	    		.withCql(CREATE_STATIC_QOS_POLICY_PER_DPID_TABLE)
	    		.execute();
	}
	
	/**
	 * Always returns true once the write completes; a failed write surfaces as
	 * ConnectionException, not as false.
	 */
	public boolean addStaticQosPolicyPerDpid(StaticQosPolicyPerDpidDTO qosPolicy) throws ConnectionException {
		
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF)
				.setConsistencyLevel(QUORUM)
				.withCql(INSERT_DATA);
		// Values are bound in marker order: the three data columns first, then app name and dpid.
		query.asPreparedStatement()
		            .withStringValue(qosPolicy.getDeviceName())
					.withStringValue(qosPolicy.getIpAddress())
				    .withStringValue(qosPolicy.getStatus())
					.withStringValue(qosPolicy.getAppName())
					.withStringValue(qosPolicy.getDpid())
					.execute();
		return true;
	}
	
	/**
	 * Like addStaticQosPolicyPerDpid, returns true on success and reports failure only by
	 * throwing.
	 */
	public boolean updateQosPolicyStatusForDpid(String appName, String dpid, String status) throws ConnectionException {
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF)
				.setConsistencyLevel(QUORUM)
				.withCql(UPDATE_STATUS);
		query.asPreparedStatement()
		            .withStringValue(status)
					.withStringValue(appName)
					.withStringValue(dpid)
					.execute();
		return true;
	}
	
	/**
	 * Reads only the given app's partition and returns one DTO per dpid row, or an empty list when
	 * the app has no rows. Absent columns are set to null.
	 */
	public List<StaticQosPolicyPerDpidDTO> getStaticQosPolicyPerDpidStatus(String appName) throws ConnectionException {
		OperationResult<CqlResult<String, String>> result = null;
		List<StaticQosPolicyPerDpidDTO> list = new ArrayList<StaticQosPolicyPerDpidDTO>();
		result = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF)
				   .setConsistencyLevel(QUORUM)
				   .withCql(SELECT_APP)
				   .asPreparedStatement()
				   .withStringValue(appName)
				   .execute();
		
		for (Row<String, String> row : result.getResult().getRows()) {
			
			ColumnList<String> columns = row.getColumns(); 
			StaticQosPolicyPerDpidDTO policyStatus = new StaticQosPolicyPerDpidDTO();
			policyStatus.setAppName(columns.getStringValue("app_name", null));
			policyStatus.setDpid(columns.getStringValue("dpid", null));
			policyStatus.setDeviceName(columns.getStringValue("device_name", null));
			policyStatus.setIpAddress(columns.getStringValue("ip_address", null));
			policyStatus.setStatus(columns.getStringValue("status", null));
			list.add(policyStatus);
		}
		return list;
	}
	
    /**
     * Binds only app_name, so every dpid row of the app is removed.
     */
    public void deleteStaticQosPolicyPerDpid(String appName) throws ConnectionException {
		
		LOGGER.info("Deleting from Static QoS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF).setConsistencyLevel(QUORUM).withCql(DELETE_DATA);
		query.asPreparedStatement().withStringValue(appName).execute();		
	}
    
    /**
     * Removes the single row for this app/dpid pair and leaves the app's other devices in place.
     */
    public void deletedDpidForStaticQosPolicy(String appName, String dpid) throws ConnectionException {
		
		LOGGER.info("Deleting dpid {} from Static QoS Policy table", dpid);
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF).setConsistencyLevel(QUORUM).withCql(DELETE_DPID);
		query.asPreparedStatement().withStringValue(appName).withStringValue(dpid).execute();		
	}
	
	/**
	 * The constant's CQL drops lyncqos_staticqospolicyperdpid, this DAO's own table. It runs at
	 * ALL, and the constructor recreates the table only on a later construction.
	 */
	public void dropStaticQosPolicyPerDpidTable() throws ConnectionException {
		LOGGER.info("Dropping Static QoS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF).setConsistencyLevel(ALL).withCql(DROP_STATIC_QOS_POLICY_TABLE);
		query.asPreparedStatement().execute();		
	}
	
	/**
	 * Removes all rows for every app. Unlike the drop, the table remains usable afterward.
	 */
	public void clearStaticQosPolicyPerDpid() throws ConnectionException {
		LOGGER.info("Truncating Static QoS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_PER_DPID_CF).setConsistencyLevel(QUORUM).withCql(TRUNCATE_STATIC_QOS_POLICY_TABLE);
		query.asPreparedStatement().execute();	
	}

}
