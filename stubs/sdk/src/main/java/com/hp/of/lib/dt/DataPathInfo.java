// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.IpAddress;

/**
 * What the controller knows about a connected datapath. Callers keep them in sorted sets.
 */
public interface DataPathInfo extends Comparable<DataPathInfo> {

    DataPathId dpid();

    /** The OpenFlow version agreed with the datapath. */
    ProtocolVersion negotiated();

    /** The datapath's address on the control channel. */
    IpAddress remoteAddress();

    String manufacturerDescription();

    String hardwareDescription();

    String softwareDescription();

    String serialNumber();

    String deviceTypeName();
}
