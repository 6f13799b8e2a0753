// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.IpProtocol;

/**
 * View of an IP_PROTO field.
 */
public interface MfbIpProto extends MFieldBasic {

    IpProtocol getIpProtocol();
}
