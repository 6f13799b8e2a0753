// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

/**
 * Collects the health of application components.
 */
public interface HealthService {

    void addHealthMonitor(HealthMonitorable monitor);

    /**
     * @param id the id the monitor reports through {@link HealthMonitorable#id()}
     */
    void removeHealthMonitor(String id);

    void updateHealth(String id, Health health);
}
