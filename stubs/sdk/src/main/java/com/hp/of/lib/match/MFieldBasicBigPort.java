// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.BigPortNumber;

/**
 * View of an IN_PORT field.
 */
public interface MFieldBasicBigPort extends MFieldBasic {

    BigPortNumber getPort();
}
