// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.tvue;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.NetworkElement;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.model.Path;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpProtocol;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The network topology: devices, hosts, links, paths and flows.
 */
public interface TopologyViewerService {

    void resetCache();

    /**
     * @return when the topology last changed
     */
    long lastModified();

    Set<NetworkElement> getNodes();

    Set<Link> getLinks();

    Iterator<Link> getUniqueLinks();

    NetworkElement getNode(String id);

    NetworkElement getNode(NodeId id);

    Path getPath(NetworkElement src, NetworkElement dst);

    Path getPathFollowingFlows(NetworkElement src, NetworkElement dst, EthernetType ethType,
            IpProtocol protocol);

    String getPathLinkAnnotation(Link link);

    List<MBodyFlowStats> getFlowStats(DataPathId dpid);

    /**
     * @return the flow's output port; may be null
     */
    BigPortNumber getOutPort(MBodyFlowStats flowStats);
}
