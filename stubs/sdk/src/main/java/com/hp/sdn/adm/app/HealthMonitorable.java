// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

/**
 * A component whose health the health service asks for.
 */
public interface HealthMonitorable {

    String id();

    Health health();
}
