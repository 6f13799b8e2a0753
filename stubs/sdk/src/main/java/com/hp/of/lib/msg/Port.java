// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;

/**
 * A port of a datapath.
 */
public class Port {

    /** The reserved port "normal": hand the packet to the switch's normal forwarding. */
    public static final BigPortNumber NORMAL = BigPortNumber.valueOf(0xfffffffaL);

    private final String name;
    private final MacAddress hwAddress;

    public Port(String name, MacAddress hwAddress) {
        this.name = name;
        this.hwAddress = hwAddress;
    }

    public String getName() {
        return name;
    }

    public MacAddress getHwAddress() {
        return hwAddress;
    }

    @Override
    public String toString() {
        return "Port{" + name + " " + hwAddress + "}";
    }
}
