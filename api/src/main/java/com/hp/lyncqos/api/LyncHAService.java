/*
 * Declares the high-availability surface: HAEventListener instances are added and removed here,
 * getters report role, status, teaming and per-datapath mastership, and publish and the propogate
 * methods send a message or a path with byte payload.
 */
package com.hp.lyncqos.api;

import com.hp.api.CreateException;
import com.hp.api.DeleteException;
import com.hp.api.UpdateException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;

/**
 * 
 * Lync HA Service
 *
 */
public interface LyncHAService {
    
    public void addHAEventListener(HAEventListener listener);

    public void removeHAEventListener(HAEventListener listener);
    
    public SystemRole getRole();

    public SystemStatus getStatus();

    public boolean isTeamed();

    public boolean isMaster(DataPathId dpid);
    
    /**
     * Generic in the message type M, so any object can be published.
     */
    public <M> void publish(M message);
    
    /**
     * The POST, PUT and DELETE variants each return an int and throw the matching create, update
     * or delete exception.
     */
    public int propogatePost(String path, byte[] data) throws CreateException;
    
    public int propogatePut(String path, byte[] data) throws UpdateException;
    
    public int propogateDelete(String path, byte[] data) throws DeleteException;
    
}
