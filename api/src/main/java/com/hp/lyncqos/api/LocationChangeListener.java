/*
 * Callbacks for location add, delete and modify; modify receives both the old and the new
 * SubnetListDTO so they can be compared.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.SubnetListDTO;

/**
 * 
 * Handle location related operations
 * 
 */
public interface LocationChangeListener {
    
    public void onLocationAdded(SubnetListDTO location);
    
    public void onLocationDeleted(SubnetListDTO location);
    
    public void onLocationModified(SubnetListDTO oldLocation, SubnetListDTO newLocation);

}
