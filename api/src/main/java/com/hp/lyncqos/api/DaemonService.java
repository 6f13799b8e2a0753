package com.hp.lyncqos.api;

/**
 *  Interface for Daemon services
 *  
 */
public interface DaemonService {

}
