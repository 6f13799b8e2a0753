// Part of the stand-in for the SDN controller (not the real one): the topology viewer: the
// network's devices, hosts and links, paths between them, and the switches' flows.
package standin.controller.services;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.InstrAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbEthType;
import com.hp.of.lib.match.MfbIpProto;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.NetworkElement;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.model.Path;
import com.hp.sdn.tvue.TopologyViewerService;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;

/**
 * Links between switches are given both ways; each host has a NODE link from its switch port to
 * it. Paths are shortest paths over the switch links, with the hosts' links at the ends. A path
 * following flows is that path if every switch on it holds a flow that carries the hosts' traffic
 * (address, ethernet type and protocol fields of the match); each link leaving a switch is then
 * annotated with that flow.
 */
public class InMemoryTopologyViewerService implements TopologyViewerService {

    private final NetworkModel network;
    private final InMemoryControllerService controller;
    private volatile long lastModified = System.currentTimeMillis();
    private volatile Map<Link, String> annotations = Collections.emptyMap();

    InMemoryTopologyViewerService(NetworkModel network, InMemoryControllerService controller) {
        this.network = network;
        this.controller = controller;
    }

    /** Nothing is cached; the topology counts as changed now, so clients fetch it again. */
    @Override
    public void resetCache() {
        lastModified = System.currentTimeMillis();
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public Set<NetworkElement> getNodes() {
        Set<NetworkElement> nodes = new LinkedHashSet<NetworkElement>(network.switches.values());
        nodes.addAll(network.hosts);
        return nodes;
    }

    @Override
    public Set<Link> getLinks() {
        Set<Link> links = new LinkedHashSet<Link>();
        for (NetworkModel.TopoLink l : network.switchLinks) {
            links.add(l);
            links.add(NetworkModel.reverse(l));
        }
        for (NetworkModel.Host h : network.hosts)
            links.add(NetworkModel.hostLink(h));
        return links;
    }

    @Override
    public Iterator<Link> getUniqueLinks() {
        List<Link> links = new ArrayList<Link>(network.switchLinks);
        for (NetworkModel.Host h : network.hosts)
            links.add(NetworkModel.hostLink(h));
        return links.iterator();
    }

    /** The element whose id prints as the string (a datapath id or a host's MAC), or null. */
    @Override
    public NetworkElement getNode(String id) {
        if (id == null)
            return null;
        for (NetworkElement e : getNodes())
            if (e.id().toString().equalsIgnoreCase(id.trim()))
                return e;
        return null;
    }

    @Override
    public NetworkElement getNode(NodeId id) {
        for (NetworkModel.Host h : network.hosts)
            if (h.id.equals(id))
                return h;
        return null;
    }

    /** The shortest path, or null if the elements are unknown or not connected. */
    @Override
    public Path getPath(NetworkElement src, NetworkElement dst) {
        DataPathId from = switchOf(src);
        DataPathId to = switchOf(dst);
        if (from == null || to == null)
            return null;
        List<NetworkModel.TopoLink> hops = shortest(from, to);
        if (hops == null)
            return null;
        List<Link> links = new ArrayList<Link>();
        if (src instanceof NetworkModel.Host)
            links.add(NetworkModel.reverse(NetworkModel.hostLink((NetworkModel.Host) src)));
        links.addAll(hops);
        if (dst instanceof NetworkModel.Host)
            links.add(NetworkModel.hostLink((NetworkModel.Host) dst));
        return new NetworkModel.PathOf(links);
    }

    @Override
    public Path getPathFollowingFlows(NetworkElement src, NetworkElement dst, EthernetType ethType,
                                      IpProtocol protocol) {
        if (!(src instanceof Node) || !(dst instanceof Node))
            return null;
        Path path = getPath(src, dst);
        if (path == null)
            return null;
        IpAddress srcIp = ((Node) src).ip();
        IpAddress dstIp = ((Node) dst).ip();
        Map<Link, String> notes = new HashMap<Link, String>();
        for (Link link : path.links()) {
            if (!(link.src().elementId() instanceof DeviceId))
                continue;
            DataPathId dpid = ((DeviceId) link.src().elementId()).dpid();
            MBodyFlowStats carrier = null;
            for (MBodyFlowStats fs : controller.getFlowStats(dpid, TableId.ALL))
                if (carries(fs.getMatch(), srcIp, dstIp, ethType, protocol)
                        && (carrier == null || fs.getPriority() > carrier.getPriority()))
                    carrier = fs;
            if (carrier == null) {
                annotations = Collections.emptyMap();
                return null;
            }
            notes.put(link, "priority " + carrier.getPriority() + ", cookie 0x"
                    + Long.toHexString(carrier.getCookie()));
        }
        annotations = notes;
        return path;
    }

    /** The flow the link was followed by in the last path following flows, or null. */
    @Override
    public String getPathLinkAnnotation(Link link) {
        return annotations.get(link);
    }

    @Override
    public List<MBodyFlowStats> getFlowStats(DataPathId dpid) {
        return controller.getFlowStats(dpid, TableId.ALL);
    }

    /** The port of the flow's first OUTPUT action, or null. */
    @Override
    public BigPortNumber getOutPort(MBodyFlowStats flowStats) {
        if (!(flowStats instanceof InMemoryControllerService.Stats))
            return null;
        OfmFlowMod flow = ((InMemoryControllerService.Stats) flowStats).flow;
        List<Action> actions = new ArrayList<Action>();
        for (Instruction i : flow.getInstructions())
            if (i instanceof InstrAction)
                actions.addAll(((InstrAction) i).getActions());
        actions.addAll(flow.getActions());
        for (Action a : actions)
            if (a instanceof ActOutput)
                return ((ActOutput) a).getPort();
        return null;
    }

    private static DataPathId switchOf(NetworkElement e) {
        if (e instanceof Device)
            return ((Device) e).dpid();
        if (e instanceof Node && ((Node) e).location() != null)
            return ((Node) e).location().elementId().dpid();
        return null;
    }

    /** The switch links from one switch to another, fewest first; null if not connected. */
    private List<NetworkModel.TopoLink> shortest(DataPathId from, DataPathId to) {
        Map<DataPathId, NetworkModel.TopoLink> reachedBy = new HashMap<DataPathId, NetworkModel.TopoLink>();
        Deque<DataPathId> queue = new ArrayDeque<DataPathId>();
        queue.add(from);
        reachedBy.put(from, null);
        while (!queue.isEmpty() && !reachedBy.containsKey(to)) {
            DataPathId at = queue.poll();
            for (NetworkModel.TopoLink l : network.switchLinks) {
                for (NetworkModel.TopoLink step : new NetworkModel.TopoLink[] { l, NetworkModel.reverse(l) }) {
                    DataPathId next = ((DeviceId) step.dst.element).dpid();
                    if (((DeviceId) step.src.element).dpid().equals(at) && !reachedBy.containsKey(next)) {
                        reachedBy.put(next, step);
                        queue.add(next);
                    }
                }
            }
        }
        if (!reachedBy.containsKey(to))
            return null;
        List<NetworkModel.TopoLink> hops = new ArrayList<NetworkModel.TopoLink>();
        for (NetworkModel.TopoLink l = reachedBy.get(to); l != null;
                l = reachedBy.get(((DeviceId) l.src.element).dpid()))
            hops.add(0, l);
        return hops;
    }

    /** False if a field of the match rules out traffic from srcIp to dstIp of that type. */
    private static boolean carries(Match match, IpAddress srcIp, IpAddress dstIp,
                                   EthernetType ethType, IpProtocol protocol) {
        if (match == null)
            return true;
        for (MatchField f : match.getMatchFields()) {
            if (!(f.getFieldType() instanceof OxmBasicFieldType))
                continue;
            switch ((OxmBasicFieldType) f.getFieldType()) {
                case IPV4_SRC:
                    if (!covers((MFieldBasicIp) f, srcIp))
                        return false;
                    break;
                case IPV4_DST:
                    if (!covers((MFieldBasicIp) f, dstIp))
                        return false;
                    break;
                case ETH_TYPE:
                    if (ethType != null && ((MfbEthType) f).getEthernetType().getNumber() != ethType.getNumber())
                        return false;
                    break;
                case IP_PROTO:
                    if (protocol != null && ((MfbIpProto) f).getIpProtocol().getNumber() != protocol.getNumber())
                        return false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static boolean covers(MFieldBasicIp field, IpAddress ip) {
        long mask = field.getMask() == null ? 0xffffffffL : bits(field.getMask());
        return (bits(field.getIpAddress()) & mask) == (bits(ip) & mask);
    }

    private static long bits(IpAddress ip) {
        long bits = 0;
        for (String octet : ip.toShortString().split("\\."))
            bits = (bits << 8) | Integer.parseInt(octet);
        return bits;
    }
}
