package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.AnonymousDataDTO;
import com.hp.lyncqos.model.dto.EdgeClassifyingVlansDTO;
import com.hp.lyncqos.model.dto.HardphoneVlanUpdateDTO;
import com.hp.lyncqos.model.dto.HardphoneVlansDTO;
import com.hp.lyncqos.model.dto.SettingsDTO;

import java.util.List;

/**
 * SettingsService Interface
 * 
 * 
 *
 */

public interface SettingsService {
    
    /**
     * Update anonymous mode to local cache.
     * @param anonymousDataDTO
     */
    public AnonymousDataDTO updateAnonymousData(AnonymousDataDTO anonymousDataDTO) throws Exception;
        
    /**
     * Update the hardphone vlans
     * @param hardphoneVlanUpdateDTO
     * @return
     * @throws Exception
     */
    public HardphoneVlanUpdateDTO updateHardphoneVlans(HardphoneVlansDTO hardphoneVlanUpdateDTO) throws Exception;

    /**
     * Update the edge classifying vlans
     * to local cache.
     * @param edgeClassifyingVlansDTO
     */
    public EdgeClassifyingVlansDTO updateEdgeClassifyingVlans(EdgeClassifyingVlansDTO edgeClassifyingVlansDTO) throws Exception;    
    
    /**
     * To add a settings listener.
     * @param settingsEventListener
     */
    public void addListener(SettingsEventListener settingsEventListener);

    /**
     * To remove Settings event listener.
     * @param settingsEventListener
     */
    public void removeListener(SettingsEventListener settingsEventListener);
    /**
     * switchesRequired controls whether switch data is gathered into the returned settings.
     */
    public SettingsDTO getSettings(boolean switchesRequired) throws Exception;
    /**
     * get all the datapaths
     * @return
     */
    public List<String> getAllDatapathsWithOF10();

    /**
     * Each cached setting has its own refresh hook, so one can be reloaded without the others.
     */
    public void updateAnonomyousModeCache();
    public void updateEdgeClassifyingVlansCache();
    public void updateHardPhoneVlansCache();
    /**
     * Process the settings event and update the cached values, whose cache timers expired
     * @param hardphoneVlans
     */
    public void applySettingsEvent(HardphoneVlansDTO hardphoneVlans);
    /**
     * Overload for edge classifying VLANs. Each settings type has its own applySettingsEvent.
     */
    public void applySettingsEvent(EdgeClassifyingVlansDTO edgeClassifyingVlans);
}
