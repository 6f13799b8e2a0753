// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.PortNumber;

/**
 * View of a TCP_SRC / TCP_DST / UDP_SRC / UDP_DST field.
 */
public interface MFieldBasicPort extends MFieldBasic {

    PortNumber getPort();
}
