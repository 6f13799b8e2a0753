// Part of the stand-in for the SDN controller (not the real one): device ownership; this controller
// owns every switch unless a test takes one away.
package standin.controller.services;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.api.NotFoundException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.util.ip.IpAddress;

public class InMemoryDeviceOwnerService implements DeviceOwnerService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryDeviceOwnerService.class);

    private final Map<DataPathId, NetworkModel.Switch> switches;
    private final Set<DataPathId> owned = new CopyOnWriteArraySet<DataPathId>();
    private final Set<DeviceOwnerListener> listeners = new CopyOnWriteArraySet<DeviceOwnerListener>();

    InMemoryDeviceOwnerService(NetworkModel network) {
        this.switches = network.switches;
        owned.addAll(network.switches.keySet());
    }

    @Override
    public boolean isOwner(DataPathId dpid) {
        return owned.contains(dpid);
    }

    @Override
    public void addListener(DeviceOwnerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DeviceOwnerListener listener) {
        listeners.remove(listener);
    }

    /** This controller becomes the switch's owner; listeners hear OWNERSHIP_ACQUIRED. */
    public void gain(DataPathId dpid) {
        owned.add(known(dpid));
        fire(DeviceOwnerEvent.Type.OWNERSHIP_ACQUIRED, dpid);
    }

    /** This controller stops owning the switch; listeners hear OWNERSHIP_LOST. */
    public void lose(DataPathId dpid) {
        owned.remove(known(dpid));
        fire(DeviceOwnerEvent.Type.OWNERSHIP_LOST, dpid);
    }

    private DataPathId known(DataPathId dpid) {
        if (!switches.containsKey(dpid))
            throw new NotFoundException("No datapath " + dpid);
        return dpid;
    }

    private void fire(DeviceOwnerEvent.Type type, DataPathId dpid) {
        IpAddress ip = switches.get(dpid).remoteAddress();
        DeviceOwnerEvent event = new DeviceOwnerEvent() {
            @Override
            public Type type() {
                return type;
            }

            @Override
            public DataPathId dataPathId() {
                return dpid;
            }

            @Override
            public IpAddress deviceIp() {
                return ip;
            }

            @Override
            public String toString() {
                return "DeviceOwnerEvent{" + type + " " + dpid + " " + ip + "}";
            }
        };
        for (DeviceOwnerListener l : listeners) {
            try {
                l.ownerChanged(event);
            } catch (RuntimeException e) {
                LOG.warn("device owner listener {} failed", l, e);
            }
        }
    }
}
