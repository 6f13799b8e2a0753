/*
 * Immutable event pairing a LocationEvent kind with a SubnetListDTO; both fields are final and set
 * only in the constructor.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.SubnetListDTO;

/** 
 * Event for a location change operation (add / delete)
 *  
 * 
 */
public class LocationChangeEvent {
    
    public static enum LocationEvent {
        LOCATION_ADDED,
        LOCATION_DELETED
    };
    
    
    private final LocationEvent evt;
    
    private final SubnetListDTO deletedLocation;
    
    /**
     * delLoc is stored as given, with no null check, so it may be null for either event kind.
     */
    public LocationChangeEvent(LocationEvent evt, SubnetListDTO delLoc) {
        this.evt = evt;
        this.deletedLocation = delLoc;
    }
    
    public LocationEvent getEvent() {
        return this.evt;
    }
    
    /**
     * Returns the location passed to the constructor, whichever event kind was given.
     */
    public SubnetListDTO getDeletedLocaiton() {
        return this.deletedLocation;
    }

}
