// Part of the stand-in for the SDN controller (not the real one): this controller's place in its
// team: one member, the leader, active.
package standin.controller.services;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.api.Id;
import com.hp.sdn.adm.system.SystemInformationListener;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;

public class InMemorySystemInformationService implements SystemInformationService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemorySystemInformationService.class);

    private final Id<SystemInformation, UUID> id = Id.valueOf(UUID.randomUUID());
    private final Set<SystemInformationListener> listeners = new CopyOnWriteArraySet<SystemInformationListener>();
    private volatile SystemRole role = SystemRole.LEADER;
    private final SystemStatus status = SystemStatus.ACTIVE;

    InMemorySystemInformationService() {
    }

    /** A snapshot of this controller's id, role and status. */
    @Override
    public SystemInformation getSystem() {
        SystemRole r = role;
        return new SystemInformation() {
            @Override
            public Id<SystemInformation, UUID> getId() {
                return id;
            }

            @Override
            public SystemRole role() {
                return r;
            }

            @Override
            public SystemStatus status() {
                return status;
            }

            @Override
            public String toString() {
                return "SystemInformation{" + id + " " + r + " " + status + "}";
            }
        };
    }

    @Override
    public void register(SystemInformationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(SystemInformationListener listener) {
        listeners.remove(listener);
    }

    /** Changes this controller's role, then tells every listener (onRoleChange with its id). */
    public void setRole(SystemRole newRole) {
        role = newRole;
        for (SystemInformationListener l : listeners) {
            try {
                l.onRoleChange(id, newRole);
            } catch (RuntimeException e) {
                LOG.warn("system information listener {} failed", l, e);
            }
        }
    }
}
