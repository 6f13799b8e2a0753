// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.devown;

/**
 * Receives device ownership changes.
 */
public interface DeviceOwnerListener {

    void ownerChanged(DeviceOwnerEvent event);
}
