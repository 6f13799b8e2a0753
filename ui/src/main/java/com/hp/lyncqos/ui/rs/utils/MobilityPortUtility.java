package com.hp.lyncqos.ui.rs.utils;

import com.hp.of.lib.msg.Port;
import com.hp.util.ip.MacAddress;

/**
 * Util class for handling HP mobility controller specific port naming semantics
 * 
 */
public class MobilityPortUtility {

    private static final String MOBILITY_BSS_PREFIX = "bss";

    /**
     * Return true if this Port is one created by an HP Controller for 
     * mobility (virtual BSS port) purposes
     * 
     * @param port
     * @return true if the port is an HP Mobility controller port
     */
    public static boolean isMobilityPort(Port port) {
        return port.getName().startsWith(MOBILITY_BSS_PREFIX);
    }

    /**
     * @param port
     * @return the BSSID of the bss virtual port
     * @throws IllegalArgumentException if this is not a valid mobility port
     */
    public static MacAddress getBSSID(Port port) {
        if (!isMobilityPort(port)) {
            throw new IllegalArgumentException(port.getName() + " is not a recognized mobility port");
        }
        // Everything after the "bss" prefix is parsed as the MAC address. For example, "bss"
        // followed by a MAC string yields that MAC.
        return MacAddress.valueOf(port.getName().substring(MOBILITY_BSS_PREFIX.length()));

    }
}
