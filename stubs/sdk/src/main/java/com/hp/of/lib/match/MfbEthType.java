// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.EthernetType;

/**
 * View of an ETH_TYPE field.
 */
public interface MfbEthType extends MFieldBasic {

    EthernetType getEthernetType();
}
