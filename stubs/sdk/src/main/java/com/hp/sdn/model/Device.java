// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * A network device: a switch or an access point.
 */
public interface Device extends NetworkElement {

    @Override
    DeviceId id();

    /**
     * @return the datapath id; may be null
     */
    DataPathId dpid();

    DeviceInfo info();
}
