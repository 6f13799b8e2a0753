// Part of the stand-in for the SDN controller (not the real one): the health service, which keeps
// the components' monitors and the health last reported for each.
package standin.controller.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;

public class InMemoryHealthService implements HealthService {

    private final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<String, HealthMonitorable>();
    private final Map<String, Health> lastHealth = new ConcurrentHashMap<String, Health>();

    InMemoryHealthService() {
    }

    @Override
    public void addHealthMonitor(HealthMonitorable monitor) {
        monitors.put(monitor.id(), monitor);
    }

    @Override
    public void removeHealthMonitor(String id) {
        monitors.remove(id);
        lastHealth.remove(id);
    }

    @Override
    public void updateHealth(String id, Health health) {
        lastHealth.put(id, health);
    }
}
