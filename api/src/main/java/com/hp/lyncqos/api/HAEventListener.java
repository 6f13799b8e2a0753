package com.hp.lyncqos.api;

import com.hp.api.Id;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;

import java.util.UUID;

/**
 * Receives high-availability role and status changes. Handlers are called synchronously, so slow
 * work in them holds up the notifier.
 */
public interface HAEventListener {

    /**
     * Role change event.
     * <p>
     * <b>Note: The role change events must be synchronous.</b>
     * </p> 
     * @param role
     */
    public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> systemId);
    
    /**
     * Status change event, used for notifications when the system status changes
     * <p>
     * <b>Note: The role change events must be synchronous.</b>
     * </p>
     * @param status
     */
    public void statusChange(SystemStatus status, boolean isSelf, Id<SystemInformation, UUID> systemId);
    
    /**
     * @return the listener name
     */
    public String getListenerName();
    
}
