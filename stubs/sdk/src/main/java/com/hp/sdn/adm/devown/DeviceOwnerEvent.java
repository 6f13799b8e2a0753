// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

/**
 * A change of device ownership.
 */
public interface DeviceOwnerEvent {

    /**
     * Kinds of ownership change.
     */
    enum Type {
        OWNERSHIP_ACQUIRED,
        OWNERSHIP_LOST
    }

    Type type();

    /**
     * @return the device's datapath id; may be null
     */
    DataPathId dataPathId();

    /**
     * @return the device's address; may be null
     */
    IpAddress deviceIp();
}
