// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

import com.hp.util.ip.BigPortNumber;

/**
 * Id of an interface of a device.
 */
public interface InterfaceId {

    BigPortNumber port();
}
