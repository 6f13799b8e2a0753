// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.IpAddress;

/**
 * View of an IPV4_SRC / IPV4_DST field.
 */
public interface MFieldBasicIp extends MFieldBasic {

    IpAddress getIpAddress();

    /** The mask, or null for an exact address match. */
    IpAddress getMask();
}
