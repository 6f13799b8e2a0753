/*
 * Exposes settings storage as a component service by handing each call to one settings DAO built
 * at construction, which also creates the settings table if it is missing. The two constructors
 * differ in which keyspace they use and in how a connection failure reaches the caller.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.SettingsDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class SettingsDatabaseManager implements SettingsDatabaseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsDatabaseManager.class);
    /**
     * Set once in either constructor and never reassigned.
     */
    private SettingsDao settingsDao;


    /**
     * A failed DAO creation is logged and rethrown as an unchecked exception, so no manager is
     * left without a DAO.
     */
    SettingsDatabaseManager(Keyspace ks) {
        try {
            this.settingsDao = new SettingsDao(ks);
        } catch (ConnectionException e) {
            LOGGER.error("Exception while creating Settings DAO : {}", e.getMessage());
            throw new IllegalStateException("Exception while creating Settings DAO", e);
        }
    }

    /**
     * Unlike the keyspace constructor, this one lets a connection failure propagate unwrapped.
     */
    public SettingsDatabaseManager() throws ConnectionException {
        this.settingsDao = new SettingsDao(CQLKeyspaceProvider.KEYSPACE);
    }


    @Override
    public List<SettingsDTO> getSettings() throws Exception {
        return settingsDao.getSettings();
    }

    @Override
    public List<SettingsDTO> getSettingsOnInstall() throws Exception {
        return settingsDao.getSettingsOnInstall();
    }

    @Override
    public boolean addOrUpdateSettings(SettingsDTO settings) throws Exception {
        return settingsDao.addOrUpdateSettings(settings);
    }

    /**
     * Always returns false and touches no stored data.
     */
    public boolean anonymizeData() throws Exception{
        return false;
    }
}
