package com.hp.lyncqos.api;

import com.hp.lyncqos.model.SettingsEvent;

/**
 * Hold the listeners
 * 
 *
 */
public interface SettingsEventListener {
    /**
     * vlans holds the changed VLANs, passed as a plain string.
     */
    public void handleSettingsEvent(SettingsEvent event, String vlans);
}
