package com.hp.lyncqos.api;

import com.hp.lyncqos.model.LocationBWTemplatesChangeEvent;

/**
 * Notified through onLocationBWTemplatesChange with the event describing the template change.
 */
public interface LocationBWTemplatesChangeListener {
    
    /**
     * handle the subnet list bandwidth template change event
     * 
     * @param event
     */        
    public void onLocationBWTemplatesChange( LocationBWTemplatesChangeEvent event );

}
