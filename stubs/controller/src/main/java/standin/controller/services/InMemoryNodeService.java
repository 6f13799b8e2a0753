// Part of the stand-in for the SDN controller (not the real one): the end hosts of the network.
package standin.controller.services;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;
import com.hp.util.ip.IpAddress;

public class InMemoryNodeService implements NodeService {

    private final NetworkModel network;
    private final List<NodeListener> listeners = new CopyOnWriteArrayList<NodeListener>();

    InMemoryNodeService(NetworkModel network) {
        this.network = network;
    }

    /** The hosts with the address. */
    @Override
    public Set<Node> getNodes(IpAddress ip) {
        Set<Node> nodes = new LinkedHashSet<Node>();
        for (NetworkModel.Host host : network.hosts)
            if (host.ip.equals(ip))
                nodes.add(host);
        return nodes;
    }

    @Override
    public void addListener(NodeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(NodeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The host with the address is seen on another switch port (it roamed): its location
     * changes, its recent locations start with the new one, and the listeners get a NODE_UPDATED
     * event for it.
     */
    public void moveHost(IpAddress ip, DataPathId dpid, long port) {
        for (int i = 0; i < network.hosts.size(); i++) {
            NetworkModel.Host host = network.hosts.get(i);
            if (host.ip.equals(ip)) {
                NetworkModel.Switch sw = network.known(dpid);
                final NetworkModel.Host moved = host.movedTo(new NetworkModel.Loc(sw.id, sw.port(port)));
                network.hosts.set(i, moved);
                NodeEvent event = new NodeEvent() {
                    @Override
                    public Type type() {
                        return Type.NODE_UPDATED;
                    }

                    @Override
                    public Node subject() {
                        return moved;
                    }
                };
                for (NodeListener listener : listeners)
                    listener.event(event);
            }
        }
    }
}
