/*
 * Reads and writes application settings rows in a CQL table, creating the table in the constructor
 * when it does not exist yet. Each row holds an id, an anonymize flag and two text fields; writes
 * are upserts keyed by id. Schema changes run at consistency ALL, data reads and writes at QUORUM.
 * The two read methods build the same DTO list, differing only in that the install-time read
 * retries on failure.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.SettingsDTO;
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
import com.netflix.astyanax.retry.ConstantBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsDao.class);
    private static final String SETTINGS_TABLE = "lyncqos_settings";
    private static final String SELECT_FIELDS = "*";
    private static final int BASE_SLEEP = 100;
    private static final int CONST_RETRIES = 10;

    /**
     * Retries a failed query up to 10 times with a constant 100 ms pause between attempts.
     */
    private static final RetryPolicy RETRY_POLICY = new ConstantBackoff(BASE_SLEEP, CONST_RETRIES);

    private Keyspace keyspace;

    /**
     * The CQL text names the actual table; this column family handle only supplies the string
     * serializers the query API needs.
     */
    private ColumnFamily<String, String> SETTINGS_CF
            = ColumnFamily.newColumnFamily("SettingsColumnFamily", StringSerializer.get(), StringSerializer.get());

    private static final String CREATE_SETTINGS_TABLE =
            String.format("create table %1$s (id bigint, anonymous_data boolean, hardphone_vlans text, edge_classifying_vlans text, primary key(id)) with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", SETTINGS_TABLE);


    private static final String INSERT_DATA =
            String.format("update %1$s set anonymous_data = ?, hardphone_vlans = ?, edge_classifying_vlans = ? where id = ?", SETTINGS_TABLE);

    private static final String SELECT_ALL =
            String.format("select %1$s from %2$s", SELECT_FIELDS, SETTINGS_TABLE);

    private static final String DROP_SETTINGS_TABLE =
            String.format("DROP TABLE %1$s", SETTINGS_TABLE);


    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;


    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;


    /**
     * The table is created only if missing, so a new instance on an existing keyspace leaves its
     * data untouched.
     */
    public SettingsDao(Keyspace keyspace) throws ConnectionException {
        this.keyspace = keyspace;
        if (!CassandraUtils.columnFamilyExists(keyspace, SETTINGS_TABLE)) {
            initTable();
        }
    }


    private void initTable() throws ConnectionException {
        SettingsDao.LOGGER.info("Initializing Settings table");
        CqlQuery<String, String> query = keyspace.prepareQuery(SETTINGS_CF).setConsistencyLevel(ALL).withCql(CREATE_SETTINGS_TABLE);
        query.execute();
    }

    /**
     * The CQL is an update, so it inserts the row for a new id and overwrites the row for an
     * existing one.
     */
    public boolean addOrUpdateSettings(SettingsDTO settings) throws ConnectionException {
        CqlQuery<String, String> query = keyspace.prepareQuery(SETTINGS_CF).setConsistencyLevel(QUORUM).withCql(INSERT_DATA);

        // Bound values must follow the placeholder order: flag, hardphone VLANs, edge VLANs, then
        // the id for the where clause.
        query.asPreparedStatement().withBooleanValue(settings.getAnonymousData()).withStringValue(settings.getHardphoneVlans())
                .withStringValue(settings.getEdgeClassifyingVlans()).withLongValue(settings.getId()).execute();
        // Always true; any write failure surfaces as an exception instead.
        return true;
    }


    public List<SettingsDTO> getSettingsOnInstall() throws ConnectionException {
        // Same read as getSettings() plus the retry policy, so a cluster that is still starting is
        // given time to answer.
        OperationResult<CqlResult<String, String>> result = this.keyspace
                .prepareQuery(SETTINGS_CF)
                .withRetryPolicy(RETRY_POLICY)
                .setConsistencyLevel(QUORUM)
                .withCql(SELECT_ALL)
                .asPreparedStatement()
                .execute();

        List<SettingsDTO> list = new ArrayList<SettingsDTO>();
        Rows<String, String> rows = result.getResult().getRows();

        for (Row<String, String> row : rows) {

            ColumnList<String> columns = row.getColumns();
            SettingsDTO settings = new SettingsDTO();
            // Absent columns fall back to false, empty strings and a fixed id.
            settings.setAnonymousData(columns.getBooleanValue("anonymous_data", false));
            settings.setHardphoneVlans(columns.getStringValue("hardphone_vlans", ""));
            settings.setEdgeClassifyingVlans(columns.getStringValue("edge_classifying_vlans", ""));
            settings.setId(columns.getLongValue("id", 1234567890L));
            list.add(settings);
        }
        LOGGER.debug("SettingsDao::getSettings(): {}", list);
        // Callers get a copy they cannot modify; an empty table gives an empty list.
        return Collections.unmodifiableList(new ArrayList<SettingsDTO>(list));
    }


    public List<SettingsDTO> getSettings() throws ConnectionException {
        OperationResult<CqlResult<String, String>> result = keyspace.prepareQuery(SETTINGS_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(SELECT_ALL)
                .asPreparedStatement()
                .execute();

        List<SettingsDTO> list = new ArrayList<SettingsDTO>();
        Rows<String, String> rows = result.getResult().getRows();

        for (Row<String, String> row : rows) {
            ColumnList<String> columns = row.getColumns();
            SettingsDTO settings = new SettingsDTO();
            settings.setAnonymousData(columns.getBooleanValue("anonymous_data", false));
            settings.setHardphoneVlans(columns.getStringValue("hardphone_vlans", ""));
            settings.setEdgeClassifyingVlans(columns.getStringValue("edge_classifying_vlans", ""));
            settings.setId(columns.getLongValue("id", 1234567890L));
            list.add(settings);
        }

        LOGGER.debug("SettingsDao::getSettings(): {}", list);
        return Collections.unmodifiableList(new ArrayList<SettingsDTO>(list));
    }


    /**
     * Removes the table and all settings; a later constructor call would recreate it empty.
     */
    public void dropSettingsTable() throws ConnectionException {
        LOGGER.info("SettingsDao: dropSettingsTable()");
        CqlQuery<String, String> query = keyspace.prepareQuery(SETTINGS_CF).setConsistencyLevel(ALL).withCql(DROP_SETTINGS_TABLE);
        query.asPreparedStatement().execute();
    }
}
