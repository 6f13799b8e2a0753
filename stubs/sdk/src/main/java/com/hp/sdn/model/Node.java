// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * An end host.
 */
public interface Node extends NetworkElement {

    @Override
    NodeId id();

    IpAddress ip();

    MacAddress mac();

    /**
     * @return where the host is attached; may be null
     */
    NodeLocation location();

    /**
     * @return the latest locations, newest first
     */
    List<NodeLocation> recentLocations();

    SegmentId segmentId();
}
