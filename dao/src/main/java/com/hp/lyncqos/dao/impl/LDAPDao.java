/*
 * Persists LDAP connection profiles, keyed by profile name, in a Cassandra table with username,
 * password, server IP address and domain columns. The constructor creates the table if it is
 * absent. After that, profiles are written, listed in full and deleted at quorum consistency,
 * while creation and dropping run at ALL. Each call maps LdapDTO fields to and from the table's
 * columns by name, and any database failure reaches the caller as a ConnectionException.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.LdapDTO;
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

class LDAPDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(LDAPDao.class);

    private static final String LDAP_TABLE = "lyncqos_ldapprofile";
    private static final String SELECT_FIELDS = "*";
    private Keyspace keyspace;

    /**
     * Provides String serializers for the results; the CQL strings name the table that is read and
     * written.
     */
    private ColumnFamily<String, String> LDAP_CF = ColumnFamily.newColumnFamily("LdapColumnFamily",
            StringSerializer.get(), StringSerializer.get());
    /**
     * gc_grace_seconds = 0 allows tombstones from deleted profiles to be purged at the next
     * compaction.
     */
    private static final String CREATE_LDAP_TABLE =
            String.format("create table %1$s (profile_name text, username text, password text, ip_address text, "
                            + "domain text, primary key(profile_name)) with gc_grace_seconds = 0 and compaction="
                            + "{'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
                    LDAP_TABLE);
    /**
     * Because a CQL update creates the row when the key is absent, one statement both adds a new
     * profile and replaces the fields of an existing one.
     */
    private static final String INSERT_DATA =
            String.format("update %1$s set username = ?, password = ?, ip_address = ?, domain = ? "
                            + "where profile_name = ?",
                    LDAP_TABLE);
    private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, LDAP_TABLE);
    private static final String DELETE_LDAP = String.format("delete from %s where profile_name = ?", LDAP_TABLE);
    private static final String DROP_LDAP_TABLE = String.format("DROP TABLE %1$s", LDAP_TABLE);
    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;


    public LDAPDao(Keyspace keyspace) throws ConnectionException {
        this.keyspace = keyspace;
        if(!CassandraUtils.columnFamilyExists(this.keyspace, LDAP_TABLE)){
            initTable();
        }
    }

    private void initTable() throws ConnectionException{
        LOGGER.info("Initializing Ldap table");
        keyspace.prepareQuery(LDAP_CF).setConsistencyLevel(ALL).withCql(CREATE_LDAP_TABLE).execute();
    }

    public boolean addLdap(LdapDTO ldap) throws ConnectionException{
        CqlQuery<String, String> query = keyspace.prepareQuery(LDAP_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(INSERT_DATA);

        // Bind order follows the placeholders: the four SET values first, then the profile name
        // for the WHERE clause.
        query.asPreparedStatement()
                .withStringValue(ldap.getUsername())
                .withStringValue(ldap.getPassword())
                .withStringValue(ldap.getIpAddress())
                .withStringValue(ldap.getDomain())
                .withStringValue(ldap.getProfileName())
                .execute();

        // Always true once execute returns; a failed write throws instead of returning false.
        return true;
    }

    public List<LdapDTO> getLdaps() throws ConnectionException{
        // Full-table read with no limit; each row becomes one LdapDTO whose missing columns are
        // left null.
        OperationResult<CqlResult<String, String>> result = keyspace.prepareQuery(LDAP_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(SELECT_ALL)
                .asPreparedStatement()
                .execute();

        List<LdapDTO> list = new ArrayList<LdapDTO>();
        Iterable<Row<String, String>> rows = result.getResult().getRows();
        for (Row<String, String> row : rows) {
            ColumnList<String> columns = row.getColumns();
            LdapDTO ldap = new LdapDTO();
            ldap.setProfileName(columns.getStringValue("profile_name", null));
            ldap.setUsername(columns.getStringValue("username", null));
            ldap.setPassword(columns.getStringValue("password", null));
            ldap.setIpAddress(columns.getStringValue("ip_address", null));
            ldap.setDomain(columns.getStringValue("domain", null));
            list.add(ldap);
        }
        // Hands back an unmodifiable copy; an empty table yields an empty list.
        return Collections.<LdapDTO>unmodifiableList(new ArrayList<LdapDTO>(list));
    }

    public void deleteLdap(LdapDTO ldap) throws ConnectionException{
        CqlQuery<String, String> query = keyspace.prepareQuery(LDAP_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(DELETE_LDAP);

        // Only the profile name of the DTO matters, since it alone identifies the row.
        query.asPreparedStatement().withStringValue(ldap.getProfileName()).execute();
    }

    public void dropLdapTable() throws ConnectionException{
        LOGGER.info("LdapDao: dropLdapTable()");
        CqlQuery<String, String> query = keyspace.prepareQuery(LDAP_CF)
                .setConsistencyLevel(ALL)
                .withCql(DROP_LDAP_TABLE);

        // Runs at ALL, so the schema change must reach every replica.
        query.asPreparedStatement().execute();
    }

}

//end of class LDAPDao
