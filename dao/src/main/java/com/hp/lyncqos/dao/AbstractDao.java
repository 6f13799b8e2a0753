/*
 * Base class for Cassandra DAOs built on Astyanax. A subclass passes its column family name and
 * two consistency levels to the constructor, then runs CQL through the package-private helpers.
 * createTable(String) and dropTable(String) run schema statements at the table consistency level.
 * prepareCqlQuery builds data statements at the data consistency level, with or without a retry
 * policy. Every instance reads the one static keyspace held in CONNECTION_CTX, so setContext swaps
 * the connection for all DAOs at once.
 */
package com.hp.lyncqos.dao;

import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.dao.util.CassandraUtils;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDao<I> implements Dao<I> {

  private static final Logger log = LoggerFactory.getLogger(AbstractDao.class);     
    
  static final String SELECT_FIELD_DELIMITER = "*";
  static final String EMPTY_STRING = "";
    
    // CQL
  static final ConsistencyLevel CONSISTENCY_LEVEL_QUORUM = ConsistencyLevel.CL_QUORUM;
  static final ConsistencyLevel CONSISTENCY_LEVEL_ONE = ConsistencyLevel.CL_ONE;
  static final ConsistencyLevel CONSISTENCY_LEVEL_ALL = ConsistencyLevel.CL_ALL;
  // CQL
  static Keyspace CONNECTION_CTX = CQLKeyspaceProvider.KEYSPACE;// By default.
  static final int NUM_OF_DAYS = 15;
  /**
   * Used as the CQL TTL in seconds: 86400 seconds per day times 15 days gives 1296000.
   */
  static final int TTL = 1296000;// 24 * 60 * 60 * NUM_OF_DAYS;
  static final int LIMIT = 1000;
  static final int PAGE_SIZE = 1000;
  
  /**
   * With NUM_RETRIES, gives the base delay and count for the ExponentialBackoff policy that
   * subclasses attach to writes.
   */
  static final int BASE_SLEEP_MS = 1000;
  static final int NUM_RETRIES = 3;

  static final int SSTABLE_SIZE_IN_MB = 160;
  
  ColumnFamily<String, String> columnFamily;
  ConsistencyLevel tableConsistencyLevel;
  ConsistencyLevel dataConsistencyLevel;
        
  public AbstractDao(String columnFamilyName, ConsistencyLevel tableConsistencyLevel,
          ConsistencyLevel dataConsistencyLevel) {
    this.columnFamily = ColumnFamily.newColumnFamily(columnFamilyName, StringSerializer.get(), StringSerializer.get());
    this.tableConsistencyLevel = tableConsistencyLevel;
    this.dataConsistencyLevel = dataConsistencyLevel;
  }

  /**
   * These three base operations only log an error and change nothing, so a subclass has to
   * override each one it relies on.
   */
  @Override
  public void createTable() throws ConnectionException {
    log.error("Abstract create table invoked.");
  }

  @Override
  public void dropTable() throws ConnectionException {
    log.error("Abstract drop table invoked.");
  }
  
  @Override
  public void delete(I pojo) throws ConnectionException {
    log.error("Abstract delete table row invoked.");
  }
  
  Keyspace context() {
    return CONNECTION_CTX;
  }
  
  /**
   * Assigns the shared static field, so it redirects the queries of every DAO instance, not just
   * one.
   */
  public static void setContext(Keyspace ks) {
    CONNECTION_CTX = ks;
  }
  
  boolean isTableAlreadyExists(String tableName) throws ConnectionException {
    return CassandraUtils.columnFamilyExists(context(), tableName);
  }
  
  CqlQuery<String, String> prepareCqlQuery(RetryPolicy policy, String cqlStatement){
    return context().prepareQuery(columnFamily)
                    .setConsistencyLevel(dataConsistencyLevel)
                    .withRetryPolicy(policy)
                    .withCql(cqlStatement);
  }

  CqlQuery<String, String> prepareCqlQuery(String cqlStatement){
    return context().prepareQuery(columnFamily)
                    .setConsistencyLevel(dataConsistencyLevel)
                    .withCql(cqlStatement);
  }

  void createTable(String cqlStatement) throws ConnectionException {
    context().prepareQuery(columnFamily)
             .setConsistencyLevel(tableConsistencyLevel)
             .withCql(cqlStatement)
             .execute();
  }
  
  void dropTable(String cqlStatement) throws ConnectionException {
    context().prepareQuery(columnFamily)
             .setConsistencyLevel(tableConsistencyLevel)
             .withCql(cqlStatement)
             .asPreparedStatement()
             .execute();
  }
}
