// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * Where an end host is attached: a device and one of its interfaces.
 */
public interface NodeLocation {

    DeviceId elementId();

    InterfaceId interfaceId();
}
