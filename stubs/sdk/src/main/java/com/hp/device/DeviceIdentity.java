// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.device;

/**
 * Device facet naming a device.
 */
public interface DeviceIdentity {

    /**
     * Returns the device name.
     *
     * @throws java.util.NoSuchElementException if the device has no name
     */
    String getName();
}
