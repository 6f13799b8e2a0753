// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * Id of a device. Its string form is the datapath id's string form for a switch, and the MAC
 * address in {@code MacAddress.Format.MULTI_COLON} form for an access point.
 */
public interface DeviceId extends ElementId {

    DataPathId dpid();
}
