// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.VlanId;

/**
 * View of a VLAN_VID field.
 */
public interface MfbVlanVid extends MFieldBasic {

    VlanId getVlanId();
}
