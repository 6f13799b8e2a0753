/*
 * Stores user groups as name-to-priority rows in a Cassandra CQL table through the Astyanax
 * client. The constructor checks whether the table exists and creates it if not, so every later
 * query assumes the table is present. Writes, reads and deletes run at quorum consistency, while
 * creating and dropping the table run at ALL. Each method builds a fresh CQL query from the
 * keyspace and the shared column-family handle, so the DAO keeps no state besides those two
 * references.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.UserGroupDTO;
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

class UserGroupDao {

    private final static Logger LOGGER = LoggerFactory
            .getLogger(UserGroupDao.class);

    private final static String USERGROUP_TABLE = "lyncqos_usergroups";
    private final static String SELECT_FIELDS = "*";

    private Keyspace keyspace;
    /**
     * The queries below name their table in the CQL text itself; this handle only gives
     * prepareQuery its string key and column serializers.
     */
    private ColumnFamily<String, String> USERGROUP_CF = ColumnFamily
            .newColumnFamily("UsergroupColumnFamily",
                    StringSerializer.get(),
                    StringSerializer.get());

    /**
     * The primary key is name alone, so each group name maps to one row and saving an existing
     * name overwrites its priority.
     */
    private final static String CREATE_USERGROUP_TABLE = String.format("create table %1$s (name text, priority text, primary key(name)) with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", USERGROUP_TABLE);
    /**
     * A CQL update on a name with no row creates that row, so this one statement serves both
     * insert and update; its first placeholder is priority and its second is name.
     */
    private final static String INSERT_DATA = String.format("update %1$s set priority = ? where name = ?", USERGROUP_TABLE);
    private final static String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, USERGROUP_TABLE);
    private final static String DELETE_USERGROUP = String.format("delete from %s where name = ?", USERGROUP_TABLE);
    private final static String DROP_USERGROUP_TABLE = String.format("DROP TABLE %1$s", USERGROUP_TABLE);

    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

    public UserGroupDao(Keyspace keyspace) throws ConnectionException {
        this.keyspace = keyspace;

        // The existence check runs only here, so a table dropped later through this instance is
        // not recreated by it.
        if(!CassandraUtils.columnFamilyExists(keyspace, USERGROUP_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        LOGGER.info("Initializing UserGroup table");
        keyspace.prepareQuery(USERGROUP_CF).setConsistencyLevel(ALL)
                .withCql(CREATE_USERGROUP_TABLE)
                .execute();
    }

    /**
     * Insert or update a user-group in the database
     * @param usergroup user-group to insert
     * @return always true
     * @throws ConnectionException
     */
    public boolean addOrUpdateUserGroup(UserGroupDTO usergroup) throws ConnectionException
    {
        CqlQuery<String, String> cqlQuery = keyspace.prepareQuery(USERGROUP_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(INSERT_DATA);

        // Values bind in placeholder order, priority before name; swapping these calls would store
        // the name as the priority under a key equal to the priority.
        cqlQuery.asPreparedStatement()
                .withStringValue(usergroup.getPriority())
                .withStringValue(usergroup.getName())
                .execute();

        return true;
    }

    /**
     * Get all user-groups from the database
     * @return list of user-groups
     * @throws ConnectionException
     */
    public List<UserGroupDTO> getUserGroups() throws ConnectionException
    {
        OperationResult<CqlResult<String, String>> cqlResultSetOperationResult =
                keyspace.prepareQuery(USERGROUP_CF)
                        .setConsistencyLevel(QUORUM)
                        .withCql(SELECT_ALL)
                        .asPreparedStatement()
                        .execute();

        List<UserGroupDTO> result = new ArrayList<>();

        // An empty table gives no rows and so an empty list.
        for(Row<String, String> row : cqlResultSetOperationResult.getResult().getRows())
        {
            ColumnList<String> cols = row.getColumns();

            UserGroupDTO usergroup = new UserGroupDTO();

            // A row without the column yields null through the default argument rather than an
            // exception.
            usergroup.setName(cols.getStringValue("name", null));

            usergroup.setPriority(cols.getStringValue("priority", null));

            result.add(usergroup);
        }
        // Callers get a read-only snapshot, so changes to it cannot reach the list built here.
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /**
     * Delete a user-group from the database
     * @param usergroup user-group to remove
     * @throws ConnectionException
     */
    public void deleteUserGroup(UserGroupDTO usergroup) throws ConnectionException
    {
        CqlQuery<String, String> cqlQuery = keyspace.prepareQuery(USERGROUP_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(DELETE_USERGROUP);

        // Only the name is bound because it is the whole primary key; the priority on the DTO is
        // ignored.
        cqlQuery.asPreparedStatement()
                .withStringValue(usergroup.getName())
                .execute();
    }

    public void dropUserGroupTable() throws ConnectionException {
        LOGGER.info("UserGroupDao: dropUserGroupTable()");
        CqlQuery<String, String> cqlQuery = keyspace.prepareQuery(USERGROUP_CF)
                .setConsistencyLevel(ALL)
                .withCql(DROP_USERGROUP_TABLE);
        // After this runs, the other methods on this instance target a missing table until a new
        // DAO is built.
        cqlQuery.asPreparedStatement().execute();
    }

}
