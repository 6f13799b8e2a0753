/*
 * Integration test that drops the settings table if it exists, checks that constructing a
 * SettingsDatabaseManager creates it again, and reads back one settings row written through the
 * manager. It ends by dropping the table again, so the keyspace is left without it.
 */
package com.hp.lyncqos.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.netflix.astyanax.Keyspace;

/**
 * Runs against the Cassandra that stubs/cassandra/start.sh starts (127.0.0.1:9160, sdnctl_db).
 */
public class SettingsDatabaseManagerTest {

    private static final String TABLE = "lyncqos_settings";

    @Test
    public void createsItsTableAndReadsBackWhatItWrote() throws Exception {
        Keyspace keyspace = CQLKeyspaceProvider.KEYSPACE;
        // Dropping the table first makes the later existence check show that the manager's
        // constructor made it, not an earlier run.
        if (CassandraUtils.columnFamilyExists(keyspace, TABLE)) {
            new SettingsDao(keyspace).dropSettingsTable();
        }
        assertFalse(CassandraUtils.columnFamilyExists(keyspace, TABLE));

        SettingsDatabaseManager manager = new SettingsDatabaseManager();
        assertTrue(CassandraUtils.columnFamilyExists(keyspace, TABLE));

        SettingsDTO settings = new SettingsDTO();
        settings.setId(7L);
        settings.setAnonymousData(true);
        settings.setHardphoneVlans("10,20");
        settings.setEdgeClassifyingVlans("30");
        manager.addOrUpdateSettings(settings);

        List<SettingsDTO> read = manager.getSettings();
        // The row with id 7 written above is expected to be the only row read back, with each
        // field unchanged.
        assertEquals(1, read.size());
        assertEquals(Long.valueOf(7L), read.get(0).getId());
        assertTrue(read.get(0).getAnonymousData());
        assertEquals("10,20", read.get(0).getHardphoneVlans());
        assertEquals("30", read.get(0).getEdgeClassifyingVlans());

        // The program's own settings row is made afresh when it starts on a keyspace without one.
        new SettingsDao(keyspace).dropSettingsTable();
    }
}
