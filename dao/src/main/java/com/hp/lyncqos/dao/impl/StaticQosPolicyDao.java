/*
 * Stores static QoS policies in a Cassandra CQL table through Astyanax and rebuilds them from it.
 * The constructor creates the table when it is missing. addUpdateStaticQosPolicy writes one row
 * per traffic type, keyed by app name and traffic type name, with port ranges kept as text lists.
 * getAllStaticQosPolicy reads every row and groups the rows by app name back into policy objects.
 * Deletes remove a whole app, and alterStaticQosPolicyTable adds the bidirectional column to
 * tables that lack it.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.StaticQosIpAddress;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPortRange;
import com.hp.lyncqos.model.dto.StaticQosProtocol;
import com.hp.lyncqos.model.dto.StaticQosTrafficType;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.BadRequestException;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.ListSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.db.marshal.UTF8Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticQosPolicyDao {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosPolicyDao.class);
	private static final String STATIC_QOS_POLICY_TABLE = "lyncqos_staticqospolicy";
	private static final String SELECT_FIELDS = "*";
	/**
	 * Written in place of a null VLAN id; the read path turns an empty vlan_id back into null, so
	 * the two sides must agree on this value.
	 */
	private static final String EMPTY_STR = "";
	
	private Keyspace ks;
	/**
	 * The CQL strings name the table themselves, so this handle only supplies the String key and
	 * column serializers that prepareQuery needs.
	 */
	private ColumnFamily<String,String> STATIC_QOS_POLICY_CF = 
			ColumnFamily.newColumnFamily("StaticQosPolicyColumnFamily", StringSerializer.get(), StringSerializer.get());
	
	/**
	 * app_name is the partition key and traffic_type the clustering column, so an app's traffic
	 * types share one partition and can be deleted together by app_name; gc_grace_seconds = 0 lets
	 * tombstones be purged at the first compaction.
	 */
	private static final String CREATE_STATIC_QOS_POLICY_TABLE = 
			String.format("create table %1$s (app_name text," +
												 " traffic_type text," +
												 " bidirectional boolean," +
	                                             " protocol text," +
	                                             " server_address text," +
	                                             " client_address text," +
	                                             " server_port_ranges list<text>," +
	                                             " client_port_ranges list<text>," +
	                                             " vlan_id text," +
	                                             " dscp int," +
	                                             " vlan_pcp int," +
	                                             " primary key(app_name, traffic_type)" +
	                                             ") with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 5}", STATIC_QOS_POLICY_TABLE);
	
	/**
	 * A CQL update creates the row when it is absent, so this one statement serves both add and
	 * update; the nine SET markers come first and the two key markers last, and
	 * addUpdateStaticQosPolicy binds values in exactly that order.
	 */
	private static final String INSERT_DATA = 
			String.format("update %1$s set protocol =  ?," +
					                      " bidirectional = ?," +
										  " server_address =  ?," +
                                          " client_address =  ?," +
                                          " server_port_ranges =  ?," +
                                          " client_port_ranges =  ?," +
                                          " vlan_id =  ?," +
                                          " dscp =  ?," +
                                          " vlan_pcp =  ?" +
                                          " where app_name = ? and traffic_type = ?", STATIC_QOS_POLICY_TABLE);
	
	private static final String DELETE_DATA = 
			String.format("delete from  %1$s where app_name = ?", STATIC_QOS_POLICY_TABLE);
	
	private static final String SELECT_ALL =
			String.format("select %1$s from %2$s", SELECT_FIELDS, STATIC_QOS_POLICY_TABLE);
	
	/**
	 * The CREATE statement already includes bidirectional, so on a table built by this class the
	 * statement is rejected; alterStaticQosPolicyTable absorbs that rejection.
	 */
	private static final String ALTER_POLICY_TABLE =
			String.format("alter table %1$s add bidirectional boolean", STATIC_QOS_POLICY_TABLE);
	
	private static final String DROP_STATIC_QOS_POLICY_TABLE = 
			String.format("DROP TABLE %1$s", STATIC_QOS_POLICY_TABLE);
	
	private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;
	
	/**
	 * The table is created only when CassandraUtils.columnFamilyExists reports it missing, so
	 * building the DAO against an existing keyspace leaves its data intact.
	 */
	public StaticQosPolicyDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
	    if(!CassandraUtils.columnFamilyExists(ks, STATIC_QOS_POLICY_TABLE)) {
	    	
	    	initTable();
	    }
	        	
	}
	
	private void initTable() throws ConnectionException {
	    	
	    	LOGGER.debug("Initializing Static QOS Policy table");
	    	ks.prepareQuery(STATIC_QOS_POLICY_CF)
	    		.setConsistencyLevel(ALL)
	    		.withCql(CREATE_STATIC_QOS_POLICY_TABLE)
	    		.execute();
	}
	
	/**
	 * Each traffic type is a separate statement with no batch, so a failure partway leaves the
	 * earlier rows written. Rows already stored for this app under traffic type names not in the
	 * policy are left untouched.
	 */
	public void addUpdateStaticQosPolicy(StaticQosPolicy staticQosPolicy) throws ConnectionException {
		
		LOGGER.debug("Writing to Static QOS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_CF)
				.setConsistencyLevel(QUORUM)
				.withCql(INSERT_DATA);
		
		// These two lists are reused across iterations; each is serialized into a buffer in the
		// same iteration before the next clear, so every row gets only its own ranges.
		List<String> clientPortRangeList = new ArrayList<String>();
		List<String> serverPortRangeList = new ArrayList<String>();
		List<StaticQosPortRange> clientPortRanges = null;
	    List<StaticQosPortRange> serverPortRanges = null;
	    
	    // A list serializer over UTF8 strings matches the list<text> column type used for both
	    // port range columns.
	    ListSerializer<String> listSerializer = new ListSerializer<String>(UTF8Type.instance);
	    
	    String appName = staticQosPolicy.getAppName();
	    
		for (StaticQosTrafficType trafficType : staticQosPolicy.getTrafficTypes()) {
			
			clientPortRangeList.clear();
			serverPortRangeList.clear();
			
			clientPortRanges = trafficType.getClientPortRanges();
			// A null range list is stored as an empty list rather than skipping the column.
			if (null != clientPortRanges) {
				for (StaticQosPortRange pRange : clientPortRanges) {
					clientPortRangeList.add(pRange.toString());
				}
			}
			
			serverPortRanges = trafficType.getServerPortRanges();
			if (null != serverPortRanges) {
				for (StaticQosPortRange pRange : serverPortRanges) {
					serverPortRangeList.add(pRange.toString());
				}
			}
			
			// A null VLAN id becomes the empty string, because the read path treats both null and
			// empty as no VLAN.
			String vlanId = EMPTY_STR;
			if (null != trafficType.getVlanId()) {
			    vlanId = trafficType.getVlanId().toString();
			}
			
			// Bind order must follow the markers in INSERT_DATA. Protocol, server address and
			// client address must be non-null, since toString is called on each of them.
			query.asPreparedStatement()
			            .withStringValue(trafficType.getProtocol().toString())
						.withBooleanValue(trafficType.getBiDirectional())
					    .withStringValue(trafficType.getServerAddress().toString())
						.withStringValue(trafficType.getClientAddress().toString())
					 	.withValue(listSerializer.toByteBuffer(serverPortRangeList))
						.withValue(listSerializer.toByteBuffer(clientPortRangeList))
						.withStringValue(vlanId)
						.withIntegerValue(trafficType.getDscp())
						.withIntegerValue(trafficType.getVlanPcp())
					    .withStringValue(appName)
						.withStringValue(trafficType.getName())
						.execute();
		}
	}
	
	/**
	 * Scans the whole table at quorum. Policies come out in HashMap order, so their order is
	 * unspecified. Within one app, traffic types keep the order of the rows returned.
	 */
	public List<StaticQosPolicy> getAllStaticQosPolicy() throws ConnectionException {
		LOGGER.debug("Reading from Static QoS Policy table");
		
		List<StaticQosPolicy> staticQosPolicyList = new ArrayList<StaticQosPolicy>();
		Map<String, List<StaticQosTrafficType>> staticQosPolicyMap = new HashMap<String, List<StaticQosTrafficType>>();
		
		List<String> clientPortRanges = null;
		List<String> serverPortRanges = null;
	    
		List<StaticQosPortRange> clientPortRangeList = null;
		List<StaticQosPortRange> serverPortRangeList = null;
			
		
		OperationResult<CqlResult<String, String>> result;
		result = ks.prepareQuery(STATIC_QOS_POLICY_CF)
				.setConsistencyLevel(QUORUM)
				.withCql(SELECT_ALL)
				.asPreparedStatement()
				.execute();
		
		for (Row<String, String> row : result.getResult().getRows()) {
			
			ColumnList<String> columns = row.getColumns();
			
			String appName = columns.getStringValue("app_name", null);
			// The first row seen for an app creates its traffic type list, and later rows for that
			// app append to it.
			if (staticQosPolicyMap.get(appName) == null) {
				List<StaticQosTrafficType> trafficTypes = new ArrayList<StaticQosTrafficType>();
				staticQosPolicyMap.put(appName, trafficTypes);
			}
			
			// A missing list column yields the supplied empty list, so the loops below simply add
			// nothing.
			clientPortRanges = columns.getValue("client_port_ranges", new ListSerializer<String>(UTF8Type.instance), new ArrayList<String>());
			serverPortRanges = columns.getValue("server_port_ranges", new ListSerializer<String>(UTF8Type.instance), new ArrayList<String>());
			
			clientPortRangeList = new ArrayList<StaticQosPortRange>();
			for (String portRange : clientPortRanges) {
				// Each stored string goes to the StaticQosPortRange String constructor, so the
				// toString form written by addUpdateStaticQosPolicy must be one that constructor
				// accepts.
				clientPortRangeList.add(new StaticQosPortRange(portRange));
			}
			
			serverPortRangeList = new ArrayList<StaticQosPortRange>();
			for (String portRange : serverPortRanges) {
				serverPortRangeList.add(new StaticQosPortRange(portRange));
			}

			String clientAddress = columns.getStringValue("client_address", null);							
			String serverAddress = columns.getStringValue("server_address", null);
			
			StaticQosTrafficType trafficType = new StaticQosTrafficType();
			trafficType.setName(columns.getStringValue("traffic_type", null));
			trafficType.setClientAddress(new StaticQosIpAddress(clientAddress));
			trafficType.setServerAddress(new StaticQosIpAddress(serverAddress));
			trafficType.setClientPortRanges(clientPortRangeList);
			trafficType.setServerPortRanges(serverPortRangeList);
			trafficType.setDscp(columns.getIntegerValue("dscp", null));

			String protocol = columns.getStringValue("protocol", null);
			// The stored text comes from the protocol's toString on write, so getEnum has to map
			// that form back to the enum.
			trafficType.setProtocol(StaticQosProtocol.getEnum(protocol));
			// Defaults to false when the column holds no value, for example on rows written before
			// the bidirectional column was added.
			trafficType.setBiDirectional(columns.getBooleanValue("bidirectional", false));
			trafficType.setVlanPcp(columns.getIntegerValue("vlan_pcp", null));
			// Example: a stored "100" becomes Integer 100, while null or "" leaves the VLAN id
			// null. A non-numeric value makes parseInt throw NumberFormatException and aborts the
			// whole read.
			trafficType.setVlanId(null);
			String vlanId = columns.getStringValue("vlan_id", null);
			if (!isStringEmpty(vlanId)) {
			    trafficType.setVlanId(Integer.parseInt(vlanId));
			}
			staticQosPolicyMap.get(appName).add(trafficType);
		}
		
		// Each map entry becomes one policy. The list stored in the map is handed over as is, not
		// copied.
		for (Map.Entry<String, List<StaticQosTrafficType>> entry : staticQosPolicyMap.entrySet()) {
			StaticQosPolicy staticQosPolicy = new StaticQosPolicy();
			staticQosPolicy.setAppName(entry.getKey());
			staticQosPolicy.setTrafficTypes(entry.getValue());
			staticQosPolicyList.add(staticQosPolicy);
		}
    			
		return staticQosPolicyList;
		
		
	}
	
    /**
     * Only the partition key is bound, so every traffic type row of the app is removed.
     */
    public void deleteStaticQosPolicy(String appName) throws ConnectionException {
		
		LOGGER.debug("Deleting from Static QoS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_CF).setConsistencyLevel(QUORUM).withCql(DELETE_DATA);
		query.asPreparedStatement().withStringValue(appName).execute();		
	}
	
	public void dropStaticQosPolicyTable() throws ConnectionException {
		LOGGER.debug("Dropping Static QoS Policy table");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_CF).setConsistencyLevel(ALL).withCql(DROP_STATIC_QOS_POLICY_TABLE);
		query.asPreparedStatement().execute();		
	}
	
	/**
	 * Runs at ALL so that every replica sees the schema change. A BadRequestException is logged
	 * and swallowed, and any other ConnectionException propagates to the caller.
	 */
	public void alterStaticQosPolicyTable() throws ConnectionException {
		LOGGER.debug("Modifying Static QoS Policy table - adding column on upgrade");
		CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_CF).setConsistencyLevel(ALL).withCql(ALTER_POLICY_TABLE);
		try {
			query.asPreparedStatement().execute();
		} catch (BadRequestException e) {
			// The version upgraded from has the column already.
			LOGGER.info("Static QoS Policy table not altered: {}", e.getMessage());
		}
	}
	
    private boolean isStringEmpty(String input) {
		return (input == null || input.length() == 0);
	}
}
