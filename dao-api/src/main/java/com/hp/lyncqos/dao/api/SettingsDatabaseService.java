/*
 * Declares reading settings, a separate read used on install, adding or updating settings, and
 * anonymizing data, with boolean results for the last two.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.SettingsDTO;

import java.util.List;

public interface SettingsDatabaseService {

	List<SettingsDTO> getSettings() throws Exception;
	List<SettingsDTO> getSettingsOnInstall() throws Exception;

	boolean addOrUpdateSettings(SettingsDTO settings) throws Exception;
	boolean anonymizeData() throws Exception;	

}
