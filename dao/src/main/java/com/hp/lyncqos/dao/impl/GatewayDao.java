/*
 * Stores gateway records in one Cassandra table keyed by datapath id, each holding an IP address,
 * port and subnet. Construction checks for the table and creates it when absent, so every later
 * call assumes it exists. Writes, deletes and the full-table read run at quorum consistency. Table
 * creation and dropping run at ALL, so every replica must answer those schema changes. Each
 * operation is a CQL statement sent through an Astyanax query on a string-typed column family.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.Gateway;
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

class GatewayDao {
    private final static Logger log = LoggerFactory.getLogger(GatewayDao.class);

    private static final String GATEWAY_TABLE = "lyncqos_gateway";
    private static final String SELECT_FIELDS = "*";

    private Keyspace ks;
    /**
     * Supplies String serializers for decoding keys and column names; the table actually touched
     * is the one named in each CQL string.
     */
    private ColumnFamily<String, String> GATEWAY_CF = ColumnFamily.newColumnFamily("GatewayFamily",
            StringSerializer.get(), StringSerializer.get());
    /**
     * gc_grace_seconds = 0 lets tombstones of deleted rows be purged at the next compaction
     * instead of being held for the default grace period.
     */
    private static final String CREATE_GATEWAY_TABLE =
            String.format("create table %1$s (dpid text, ip_address text, port int, subnet int, primary key(dpid)) with "
                            + "gc_grace_seconds = 0 and compaction="
                            + "{'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
                    GATEWAY_TABLE);

    /**
     * A CQL update on a key that has no row inserts one, so this statement both adds a gateway and
     * overwrites an existing one with the same dpid.
     */
    private static final String ADD_GATEWAY = String.format("update %1$s set ip_address = ?, port = ?, subnet = ? WHERE dpid = ?",
            GATEWAY_TABLE);
    private static final String SELECT_GATEWAY = String.format("select %1$s from %2$s", SELECT_FIELDS, GATEWAY_TABLE);
    private static final String DELETE_GATEWAY = String.format("DELETE FROM %1$s WHERE dpid = ?", GATEWAY_TABLE);
    private static final String DROP_GATEWAY_TABLE = String.format("DROP TABLE %1$s", GATEWAY_TABLE);
    private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;
    private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

    public GatewayDao(Keyspace ks) throws ConnectionException {
        this.ks = ks;
        if (!CassandraUtils.columnFamilyExists(ks, GATEWAY_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        log.info("Initializing Gateway table");
        ks.prepareQuery(GATEWAY_CF).setConsistencyLevel(consistency_ALL).withCql(CREATE_GATEWAY_TABLE).execute();
    }

    public void addGateway(Gateway gateway) throws ConnectionException {
        log.info("GatewayDao::addGateway() gatewaay = {}", gateway);
        CqlQuery<String, String> query = ks.prepareQuery(GATEWAY_CF).setConsistencyLevel(consistency).withCql(ADD_GATEWAY);
        // Values bind to the question marks in order: ip address, port, subnet, then the dpid used
        // in the WHERE clause; reordering either side mismatches the columns.
        query.asPreparedStatement().withStringValue(gateway.getIpAddress()).withIntegerValue(gateway.getPort())
                .withIntegerValue(gateway.getSubnet()).withStringValue(gateway.getDpid()).execute();
    }

    public void deleteGateway(String dpId) throws ConnectionException {
        log.info("GatewayDao::deleteGateway() dpId: {} ", dpId);
        CqlQuery<String, String> query = ks.prepareQuery(GATEWAY_CF).setConsistencyLevel(consistency).withCql(DELETE_GATEWAY);
        query.asPreparedStatement().withStringValue(dpId).execute();
    }

    public List<Gateway> getAllGateways() throws ConnectionException {
        log.info("GatewayDao::getAllGateways()");
        // Reads the whole table with no limit or paging in the statement, so the result size grows
        // with the number of gateways.
        OperationResult<CqlResult<String, String>> result = ks.prepareQuery(GATEWAY_CF)
                .setConsistencyLevel(consistency).withCql(SELECT_GATEWAY).asPreparedStatement().execute();

        List<Gateway> list = new ArrayList<Gateway>();
        Iterable<Row<String, String>> rows = result.getResult().getRows();

        for (Row<String, String> row : rows) {
            ColumnList<String> columns = row.getColumns();
            // A column absent from a row yields null here rather than an error, and that null goes
            // straight to the Gateway constructor.
            Gateway gateway = new Gateway(columns.getStringValue("dpid", null),
                    columns.getStringValue("ip_address", null),
                    columns.getIntegerValue("port", null),
                    columns.getIntegerValue("subnet", null));
            list.add(gateway);
        }
        log.debug("GatewayDao::getAllGateways: {}", list);
        // Returns an unmodifiable copy, so callers cannot change the list; an empty table gives an
        // empty list, never null.
        return Collections.<Gateway>unmodifiableList(new ArrayList<Gateway>(list));
    }

    public void dropGatewayTable() throws ConnectionException {
        log.info("GatewayDao::dropGatewayTable()");
        CqlQuery<String, String> query = ks.prepareQuery(GATEWAY_CF).setConsistencyLevel(consistency_ALL)
                .withCql(DROP_GATEWAY_TABLE);
        query.asPreparedStatement().execute();
    }
}
