/*
 * Registers, unregisters, lists and looks up LyncServerDTO managers by IP string; register returns
 * a list of errors while unregister returns only a boolean.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerRegistrationError;

import java.util.List;

/**
 *
 * Register the LyncSDN communication manager
 *
 */
public interface LyncSDNManagerRegistrationService {

    public  List<LyncServerDTO> getAllLyncSDNManagers() throws Exception;

    public List<LyncServerRegistrationError> register(List<LyncServerDTO> servers );

    public boolean unregister(List<LyncServerDTO> managers);

    public LyncServerDTO getLyncSDNManagerByIp(String ipAddress) throws Exception;

    public LyncServerDTO updateLyncSDNManagerStatus(LyncServerDTO sdn) throws Exception;

    /**
     * Unlike getLyncSDNManagerByIp, this lookup takes an extra caching flag chosen by the caller.
     */
    public LyncServerDTO getServerByIp(String ipAddress, boolean caching) throws Exception;
}
