package com.hp.lyncqos.api;

/**
 * Start and Stop monitoring
 * 
 */
public interface LyncServerMonitorService {

}
