// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.device;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Interface;
import com.hp.sdn.model.InterfaceId;

/**
 * The devices the controller knows.
 */
public interface DeviceService {

    Device getDevice(DeviceId id);

    Device getDevice(DataPathId dpid);

    Interface getInterface(DeviceId deviceId, InterfaceId interfaceId);
}
