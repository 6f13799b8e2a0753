// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;

/**
 * Tells which controller of a team owns a device.
 */
public interface DeviceOwnerService {

    boolean isOwner(DataPathId dpid);

    void addListener(DeviceOwnerListener listener);

    void removeListener(DeviceOwnerListener listener);
}
