/*
 * Keeps the set of Lync servers: register and unregister take lists, addLyncServer and
 * removeLyncServer take one LyncServerDTO, updateLyncServerStatus changes one entry, and listeners
 * are attached or detached with addListener and removeListener.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerRegistrationError;

import java.util.List;

/**
 * Register the LyncSDN communication manager
 */
public interface LyncServerRegistrationService {
    
    public List<LyncServerDTO> getAllLyncServers() throws Exception;
    
    public List<LyncServerRegistrationError> register(List<LyncServerDTO> servers);

    public boolean unregister(List<LyncServerDTO> servers);

    public LyncServerDTO updateLyncServerStatus(LyncServerDTO server) throws Exception;

    public void addListener(LyncServerEventListener lyncServerEventListener);

    public void removeListener(LyncServerEventListener lyncServerEventListener);

    public void addLyncServer(LyncServerDTO createdLyncServer);

    public void removeLyncServer(LyncServerDTO deletedLyncServer);
    
}
