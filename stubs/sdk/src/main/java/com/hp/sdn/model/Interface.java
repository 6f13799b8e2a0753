// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * An interface of a device.
 */
public interface Interface {

    String name();
}
