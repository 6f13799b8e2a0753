package com.hp.lyncqos.api;

import com.hp.lyncqos.model.SettingsEvent;

/**
 * Hold the listeners
 * 
 *
 */
public interface SettingsEventListener {
    /**
     * source names where the event came from, passed as a plain string.
     */
    public void handleSettingsEvent(SettingsEvent event, String source);
}
