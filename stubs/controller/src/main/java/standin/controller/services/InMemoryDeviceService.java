// Part of the stand-in for the SDN controller (not the real one): the devices of the network.
package standin.controller.services;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Interface;
import com.hp.sdn.model.InterfaceId;

/** Devices are the switches; unknown ones give null. */
public class InMemoryDeviceService implements DeviceService {

    private final NetworkModel network;

    InMemoryDeviceService(NetworkModel network) {
        this.network = network;
    }

    @Override
    public Device getDevice(DeviceId id) {
        return id == null ? null : getDevice(id.dpid());
    }

    @Override
    public Device getDevice(DataPathId dpid) {
        return network.switches.get(dpid);
    }

    @Override
    public Interface getInterface(DeviceId deviceId, InterfaceId interfaceId) {
        NetworkModel.Switch sw = network.switches.get(deviceId.dpid());
        return sw == null ? null : sw.ports.get(interfaceId.port());
    }
}
