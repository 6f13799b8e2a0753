/*
 * Stores one integer "finished" value per application name in a Cassandra table, using Astyanax
 * CQL queries. The constructor creates the table when CassandraUtils reports it absent, so every
 * later method assumes the table exists. Row writes, reads, deletes and truncates run at QUORUM,
 * while creating and dropping the table run at ALL. Every query goes through the same column
 * family handle, but the CQL text of each query names the table, so the handle's own name is never
 * the table name.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;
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

public class StaticQosPolicyStatusDao 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosPolicyStatusDao.class);
    /**
     * The table name is used both in every CQL statement and in the existence check made by the
     * constructor.
     */
    private static final String STATIC_QOS_POLICY_STATUS_TABLE = "lyncqos_staticqospolicystatus";
    private static final String SELECT_FIELDS = "*";

    private Keyspace ks;
    /**
     * This handle supplies only the string key and column serializers to prepareQuery. The CQL
     * passed to withCql decides which table is touched.
     */
    private ColumnFamily<String, String> STATIC_QOS_POLICY_STATUS_CF = ColumnFamily.newColumnFamily("StaticQosPolicyColumnFamily", StringSerializer.get(), StringSerializer.get());

    // Create table
    private static final String CREATE_STATIC_QOS_POLICY_STATUS_TABLE = String.format(
            "create table %1$s ("
                    + "app_name text, "
                    + "finished int, "
                    + "primary key(app_name)) with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
            STATIC_QOS_POLICY_STATUS_TABLE);

    //Insert record
    private static final String INSERT_DATA = String.format("update %1$s set finished = "
        		+ " ? where app_name = ?",
            STATIC_QOS_POLICY_STATUS_TABLE);

    //Delete a record
    private static final String DELETE_DATA = String.format("delete from  %1$s where app_name = ?", STATIC_QOS_POLICY_STATUS_TABLE);

    // Select all  from table
    private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, STATIC_QOS_POLICY_STATUS_TABLE);

	 // Drop the table
    private static final String DROP_STATIC_QOS_POLICY_STATUS_TABLE = String.format("DROP TABLE %1$s", STATIC_QOS_POLICY_STATUS_TABLE);

    // clear all records in the table
    private static final String TRUNCATE_STATIC_QOS_POLICY_STATUS_TABLE = String.format("TRUNCATE %1$s", STATIC_QOS_POLICY_STATUS_TABLE);
    
    /**
     * QUORUM is used for row-level operations and ALL for schema changes (create and drop).
     */
    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

    /**
     * The table is created only when missing, so constructing many DAOs on one keyspace runs
     * CREATE once. A ConnectionException from the check or the create propagates, and no DAO is
     * built.
     */
    public StaticQosPolicyStatusDao(Keyspace ks) throws ConnectionException
    {
        this.ks = ks;
        if(!CassandraUtils.columnFamilyExists(ks, STATIC_QOS_POLICY_STATUS_TABLE))
            initTable();
    }

    private void initTable() throws ConnectionException {
    	LOGGER.info("Initializing Static QOS Policy table");
        ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(ALL).withCql(CREATE_STATIC_QOS_POLICY_STATUS_TABLE).execute();
    }

    /**
     * INSERT_DATA is a CQL update. An update on a primary key that does not exist writes a new
     * row, so this one call both adds and overwrites. It returns true whenever it returns at all;
     * a failure surfaces only as a ConnectionException.
     */
    public boolean addUpdateStaticQosPolicyStatus(StaticQosPolicyStatusDTO policyStatus) throws ConnectionException {
    	
        CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(QUORUM).withCql(INSERT_DATA);
        
        // Values bind in placeholder order: finished first, then app_name.
        query.asPreparedStatement().withIntegerValue(policyStatus.getFinished()).withStringValue(policyStatus.getAppName()).execute();

        return true;
    }
    

    public List<StaticQosPolicyStatusDTO> getAllStaticQosPolicyStatus() throws ConnectionException
    {
        OperationResult<CqlResult<String, String>> result = null;

        List<StaticQosPolicyStatusDTO> list = new ArrayList<>();

        // Reads the whole table with no paging or filtering, so the returned list holds every row.
        result = ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(QUORUM).withCql(SELECT_ALL).asPreparedStatement().execute();
        

        // An empty table yields an empty list, not null.
        for(Row<String, String> row : result.getResult().getRows())
        {
            ColumnList<String> columns = row.getColumns();

            StaticQosPolicyStatusDTO policyStatus = new StaticQosPolicyStatusDTO();
            
            // Both getters default to null, so a missing column reaches the DTO as null.
            policyStatus.setAppName(columns.getStringValue("app_name", null));
            policyStatus.setFinished(columns.getIntegerValue("finished", null));

            list.add(policyStatus);
        }

        return list;
    }
    
    /**
     * Deletes the row keyed by appName. In CQL, deleting a key that does not exist completes
     * without error.
     */
    public void deleteStaticQosPolicyStatus(String appName) throws ConnectionException
    {
    	LOGGER.info("Deleting from Static QoS PolicyStatus  table");
        CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(QUORUM).withCql(DELETE_DATA);
        query.asPreparedStatement().withStringValue(appName).execute();

    }

    /**
     * After a drop, every other method fails until a new DAO is constructed, because only the
     * constructor creates the table.
     */
    public void dropStaticQosPolicyStatusTable() throws ConnectionException
    {
    	LOGGER.info("Dropping Static QoS Policy Status table");
        CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(ALL).withCql(DROP_STATIC_QOS_POLICY_STATUS_TABLE);
        query.asPreparedStatement().execute();
    }

    /**
     * Removes every row but keeps the table, unlike dropStaticQosPolicyStatusTable.
     */
    public void clearStaticQosPolicyStatusTable() throws ConnectionException
    {
    	LOGGER.info("Truncating Static QoS Policy Status table");
        CqlQuery<String, String> query = ks.prepareQuery(STATIC_QOS_POLICY_STATUS_CF).setConsistencyLevel(QUORUM).withCql(TRUNCATE_STATIC_QOS_POLICY_STATUS_TABLE);
        query.asPreparedStatement().execute();
    }

}
