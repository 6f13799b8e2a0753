// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.MacAddress;

/**
 * View of an ETH_SRC / ETH_DST field.
 */
public interface MFieldBasicMac extends MFieldBasic {

    MacAddress getMacAddress();
}
