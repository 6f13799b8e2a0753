// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

/**
 * Where a team member runs.
 */
public interface Host {

    IpAddress address();
}
