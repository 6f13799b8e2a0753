package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

/**
 * The app creates its tables at start, migrates them on upgrade and drops them on
 * uninstall. The app's keyspace is fixed (sdnctl_db), so this test drops the app's tables first
 * and must not run beside other tests.
 */
public class SchemaTest {

    private static final String[] TABLES = { "lyncqos_activesession", "lyncqos_bandwidthtemplate",
        "lyncqos_bereasonscount", "lyncqos_dpid_session", "lyncqos_dscp", "lyncqos_egressdpidsession",
        "lyncqos_eventlog", "lyncqos_flow", "lyncqos_gateway", "lyncqos_ingressdpidsession", "lyncqos_ldapprofile",
        "lyncqos_lyncsdnmanager", "lyncqos_lyncserver", "lyncqos_qoealarm_config", "lyncqos_qoealarmflag",
        "lyncqos_qoealarmwindow", "lyncqos_qoemetrics", "lyncqos_qoemetricskeys", "lyncqos_session",
        "lyncqos_sessionbandwidth", "lyncqos_sessioncallstartindex", "lyncqos_settings", "lyncqos_staticqospolicy",
        "lyncqos_staticqospolicyperdpid", "lyncqos_staticqospolicystatus", "lyncqos_subnetlist",
        "lyncqos_usergroups" };

    private static final ColumnFamily<String, String> CF =
            ColumnFamily.newColumnFamily("schema_test", StringSerializer.get(), StringSerializer.get());

    @Test
    public void tablesAreCreatedAtStartMigratedOnUpgradeAndDroppedOnUninstall() throws Exception {
        Keyspace ks = keyspace();
        for (String table : tables(ks))
            cql(ks, "drop table " + table);
        assertEquals("[]", tables(ks).toString());

        Program.get();
        assertEquals(new TreeSet<String>(Arrays.asList(TABLES)), tables(ks));

        // The schema of an older version: legacy indexes, and a policy table without bidirectional.
        cql(ks, "create index lyncqos_session_call_status_idx on lyncqos_session (call_status)");
        cql(ks, "create index lyncqos_session_qoe_idx on lyncqos_session (qoe)");
        cql(ks, "create index lyncqos_session_type_idx on lyncqos_session (type)");
        cql(ks, "create index lyncqos_flow_result_idx on lyncqos_flow (result)");
        cql(ks, "alter table lyncqos_staticqospolicy drop bidirectional");
        assertEquals("[call_status, qoe, type]", indexed(ks, "lyncqos_session").toString());
        assertEquals("[result]", indexed(ks, "lyncqos_flow").toString());

        assertEquals(204, Program.http("POST", "/standin/app/upgrade", null).status);
        assertEquals("[]", indexed(ks, "lyncqos_session").toString());
        assertEquals("[]", indexed(ks, "lyncqos_flow").toString());
        assertTrue(columns(ks, "lyncqos_staticqospolicy").contains("bidirectional"));

        // Uninstall drops every table, though the controller's repair script is absent here.
        assertEquals(204, Program.http("POST", "/standin/app/uninstall", null).status);
        assertEquals("[]", tables(ks).toString());
    }

    private static Keyspace keyspace() {
        AstyanaxContext<Keyspace> ctx = new AstyanaxContext.Builder().forKeyspace("sdnctl_db")
                .withAstyanaxConfiguration(new AstyanaxConfigurationImpl().setCqlVersion("3.0.0")
                        .setTargetCassandraVersion("1.2"))
                .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("schema-test")
                        .setSeeds("127.0.0.1:9160").setMaxConnsPerHost(2))
                .buildKeyspace(ThriftFamilyFactory.getInstance());
        ctx.start();
        return ctx.getClient();
    }

    private static void cql(Keyspace ks, String cql) throws ConnectionException {
        ks.prepareQuery(CF).withCql(cql).execute();
    }

    /** The app's tables (lyncqos_*) in the keyspace. */
    private static Set<String> tables(Keyspace ks) throws ConnectionException {
        Set<String> tables = new TreeSet<String>();
        for (Row<String, String> row : ks.prepareQuery(CF)
                .withCql("select columnfamily_name from system.schema_columnfamilies where keyspace_name = ?")
                .asPreparedStatement().withStringValue("sdnctl_db").execute().getResult().getRows()) {
            String name = row.getColumns().getColumnByName("columnfamily_name").getStringValue();
            if (name.startsWith("lyncqos_"))
                tables.add(name);
        }
        return tables;
    }

    private static Set<String> columns(Keyspace ks, String table) throws ConnectionException {
        return columnsOf(ks, table, false);
    }

    /** The table's columns that carry an index. */
    private static Set<String> indexed(Keyspace ks, String table) throws ConnectionException {
        return columnsOf(ks, table, true);
    }

    private static Set<String> columnsOf(Keyspace ks, String table, boolean indexedOnly) throws ConnectionException {
        Set<String> columns = new TreeSet<String>();
        for (Row<String, String> row : ks.prepareQuery(CF)
                .withCql("select column_name, index_name from system.schema_columns"
                        + " where keyspace_name = ? and columnfamily_name = ?")
                .asPreparedStatement().withStringValue("sdnctl_db").withStringValue(table).execute()
                .getResult().getRows()) {
            if (!indexedOnly || row.getColumns().getColumnByName("index_name").hasValue())
                columns.add(row.getColumns().getColumnByName("column_name").getStringValue());
        }
        return columns;
    }
}
