// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

/**
 * View of a field holding a small number: IP_DSCP, VLAN_PCP.
 */
public interface MFieldBasicInt extends MFieldBasic {

    int getValue();
}
