// Part of the stand-in for the SDN controller (not the real one): the network the in-memory
// services report (switches with ports, hosts and links), read from a network file.
package standin.controller.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.device.DeviceIdentity;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.DeviceInfo;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.Interface;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.Path;
import com.hp.sdn.model.SegmentId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * The network file is JSON:
 * <pre>
 * { "switches": [ { "dpid": "00:00:00:00:00:00:00:01", "name": "core-1", "address": "192.168.56.11",
 *                   "version": "1.3", "manufacturer": "...", "hardware": "...", "software": "...",
 *                   "serial": "...", "type": "...", "tableSize": 1000,
 *                   "ports": [ { "number": 1, "name": "1", "mac": "02:00:00:00:01:01" } ] } ],
 *   "hosts":    [ { "ip": "10.0.1.10", "mac": "02:00:0a:00:01:0a", "dpid": "...", "port": 3, "vlan": 1 } ],
 *   "links":    [ { "src": "dpid", "srcPort": 1, "dst": "dpid", "dstPort": 1 } ] }
 * </pre>
 * Every host and link end must name a port its switch declares.
 */
final class NetworkModel {

    final Map<DataPathId, Switch> switches = new LinkedHashMap<DataPathId, Switch>();
    final List<Host> hosts = new ArrayList<Host>();
    /** The links between switches, one per cable, as the file gives them. */
    final List<TopoLink> switchLinks = new ArrayList<TopoLink>();

    NetworkModel(InputStream json) throws IOException {
        JsonNode root = new ObjectMapper().readTree(json);
        for (JsonNode s : root.path("switches")) {
            Switch sw = new Switch(s);
            switches.put(sw.dpid, sw);
        }
        for (JsonNode h : root.path("hosts")) {
            Switch sw = known(DataPathId.valueOf(h.path("dpid").asText()));
            hosts.add(new Host(IpAddress.valueOf(h.path("ip").asText()),
                    MacAddress.valueOf(h.path("mac").asText()),
                    new Loc(sw.id, sw.port(h.path("port").asLong())), h.path("vlan").asInt(1)));
        }
        for (JsonNode l : root.path("links")) {
            Switch src = known(DataPathId.valueOf(l.path("src").asText()));
            Switch dst = known(DataPathId.valueOf(l.path("dst").asText()));
            switchLinks.add(new TopoLink(new Cp(src.id, src.port(l.path("srcPort").asLong())),
                    new Cp(dst.id, dst.port(l.path("dstPort").asLong())), Link.Type.DIRECT_LINK));
        }
    }

    Switch known(DataPathId dpid) {
        Switch sw = switches.get(dpid);
        if (sw == null)
            throw new IllegalArgumentException("Network file names unknown switch " + dpid);
        return sw;
    }

    /** The link from the host's switch port to the host. */
    static TopoLink hostLink(Host host) {
        return new TopoLink(new Cp(host.location.device, host.location.port),
                new Cp(host.id, new IfId(BigPortNumber.valueOf(0))), Link.Type.NODE);
    }

    /** The same link the other way round. */
    static TopoLink reverse(TopoLink link) {
        return new TopoLink(link.dst, link.src, link.type);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /** A switch: its datapath info and its device view. */
    static final class Switch implements DataPathInfo, Device {
        final DataPathId dpid;
        final DevId id;
        final String name;
        final IpAddress address;
        final ProtocolVersion version;
        final String manufacturer;
        final String hardware;
        final String software;
        final String serial;
        final String typeName;
        final int tableSize;
        final Map<BigPortNumber, SwitchPort> ports = new LinkedHashMap<BigPortNumber, SwitchPort>();

        Switch(JsonNode s) {
            dpid = DataPathId.valueOf(s.path("dpid").asText());
            id = new DevId(dpid);
            name = text(s, "name");
            address = IpAddress.valueOf(s.path("address").asText());
            version = version(s.path("version").asText("1.3"));
            manufacturer = s.path("manufacturer").asText("");
            hardware = s.path("hardware").asText("");
            software = s.path("software").asText("");
            serial = s.path("serial").asText("");
            typeName = s.path("type").asText("");
            tableSize = s.path("tableSize").asInt();
            for (JsonNode p : s.path("ports")) {
                BigPortNumber number = BigPortNumber.valueOf(p.path("number").asLong());
                ports.put(number, new SwitchPort(number, p.path("name").asText(number.toString()),
                        MacAddress.valueOf(p.path("mac").asText())));
            }
        }

        private static ProtocolVersion version(String display) {
            for (ProtocolVersion v : ProtocolVersion.values())
                if (v.toDisplayString().equals(display))
                    return v;
            throw new IllegalArgumentException("Unknown OpenFlow version " + display);
        }

        IfId port(long number) {
            BigPortNumber port = BigPortNumber.valueOf(number);
            if (!ports.containsKey(port))
                throw new IllegalArgumentException("Switch " + dpid + " has no port " + number);
            return new IfId(port);
        }

        @Override
        public DataPathId dpid() {
            return dpid;
        }

        @Override
        public ProtocolVersion negotiated() {
            return version;
        }

        @Override
        public IpAddress remoteAddress() {
            return address;
        }

        @Override
        public String manufacturerDescription() {
            return manufacturer;
        }

        @Override
        public String hardwareDescription() {
            return hardware;
        }

        @Override
        public String softwareDescription() {
            return software;
        }

        @Override
        public String serialNumber() {
            return serial;
        }

        @Override
        public String deviceTypeName() {
            return typeName;
        }

        /** Datapaths sort by dpid. */
        @Override
        public int compareTo(DataPathInfo other) {
            return dpid.compareTo(other.dpid());
        }

        @Override
        public DevId id() {
            return id;
        }

        /** Switches have no element type of their own in the model; only access points do. */
        @Override
        public Type type() {
            return null;
        }

        @Override
        public DeviceInfo info() {
            return new DeviceInfo() {
                @Override
                public <T> T getFacet(Class<T> facetClass) {
                    if (facetClass != DeviceIdentity.class)
                        return null;
                    return facetClass.cast((DeviceIdentity) () -> {
                        if (name == null)
                            throw new NoSuchElementException("Switch " + dpid + " has no name");
                        return name;
                    });
                }
            };
        }

        @Override
        public String toString() {
            return "Switch{" + dpid + (name == null ? "" : " " + name) + "}";
        }
    }

    /** A port of a switch: the OpenFlow port and the device interface. */
    static final class SwitchPort implements Interface {
        final BigPortNumber number;
        final Port port;

        SwitchPort(BigPortNumber number, String name, MacAddress mac) {
            this.number = number;
            this.port = new Port(name, mac);
        }

        @Override
        public String name() {
            return port.getName();
        }

        @Override
        public String toString() {
            return "Interface{" + number + " " + port.getName() + "}";
        }
    }

    /** An end host. */
    static final class Host implements Node {
        final HostId id;
        final IpAddress ip;
        final MacAddress mac;
        final Loc location;
        final int vlan;
        /** Where the host was seen, newest first (its location first). */
        final List<NodeLocation> recent;

        Host(IpAddress ip, MacAddress mac, Loc location, int vlan) {
            this(ip, mac, location, vlan, Collections.<NodeLocation>singletonList(location));
        }

        private Host(IpAddress ip, MacAddress mac, Loc location, int vlan, List<NodeLocation> recent) {
            this.id = new HostId(mac);
            this.ip = ip;
            this.mac = mac;
            this.location = location;
            this.vlan = vlan;
            this.recent = recent;
        }

        /** The host seen at another location; it keeps the locations it was seen at before. */
        Host movedTo(Loc to) {
            List<NodeLocation> seen = new ArrayList<NodeLocation>(recent);
            seen.add(0, to);
            return new Host(ip, mac, to, vlan, Collections.unmodifiableList(seen));
        }

        @Override
        public HostId id() {
            return id;
        }

        /** Hosts have no element type of their own in the model; only access points do. */
        @Override
        public Type type() {
            return null;
        }

        @Override
        public IpAddress ip() {
            return ip;
        }

        @Override
        public MacAddress mac() {
            return mac;
        }

        @Override
        public NodeLocation location() {
            return location;
        }

        @Override
        public List<NodeLocation> recentLocations() {
            return recent;
        }

        @Override
        public SegmentId segmentId() {
            return () -> vlan;
        }

        @Override
        public String toString() {
            return "Node{" + ip + " " + mac + " at " + location + "}";
        }
    }

    /** A switch's device id; its string form is the datapath id's. */
    static final class DevId implements DeviceId {
        final DataPathId dpid;

        DevId(DataPathId dpid) {
            this.dpid = dpid;
        }

        @Override
        public DataPathId dpid() {
            return dpid;
        }

        @Override
        public String toString() {
            return dpid.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DevId && ((DevId) o).dpid.equals(dpid);
        }

        @Override
        public int hashCode() {
            return dpid.hashCode();
        }
    }

    /** A host's node id; its string form is the MAC address (MULTI_COLON). */
    static final class HostId implements NodeId {
        final MacAddress mac;

        HostId(MacAddress mac) {
            this.mac = mac;
        }

        @Override
        public String toString() {
            return mac.toFormattedString(MacAddress.Format.MULTI_COLON);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostId && ((HostId) o).mac.equals(mac);
        }

        @Override
        public int hashCode() {
            return mac.hashCode();
        }
    }

    static final class IfId implements InterfaceId {
        final BigPortNumber port;

        IfId(BigPortNumber port) {
            this.port = port;
        }

        @Override
        public BigPortNumber port() {
            return port;
        }

        @Override
        public String toString() {
            return port.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IfId && ((IfId) o).port.equals(port);
        }

        @Override
        public int hashCode() {
            return port.hashCode();
        }
    }

    /** Where a host is attached. */
    static final class Loc implements NodeLocation {
        final DevId device;
        final IfId port;

        Loc(DevId device, IfId port) {
            this.device = device;
            this.port = port;
        }

        @Override
        public DeviceId elementId() {
            return device;
        }

        @Override
        public InterfaceId interfaceId() {
            return port;
        }

        @Override
        public String toString() {
            return device + "/" + port;
        }
    }

    /** One end of a link. */
    static final class Cp implements ConnectionPoint {
        final ElementId element;
        final IfId port;

        Cp(ElementId element, IfId port) {
            this.element = element;
            this.port = port;
        }

        @Override
        public ElementId elementId() {
            return element;
        }

        @Override
        public InterfaceId interfaceId() {
            return port;
        }

        @Override
        public String toString() {
            return element + "/" + port;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cp && ((Cp) o).element.equals(element) && ((Cp) o).port.equals(port);
        }

        @Override
        public int hashCode() {
            return 31 * element.hashCode() + port.hashCode();
        }
    }

    static final class TopoLink implements Link {
        final Cp src;
        final Cp dst;
        final Type type;

        TopoLink(Cp src, Cp dst, Type type) {
            this.src = src;
            this.dst = dst;
            this.type = type;
        }

        @Override
        public ConnectionPoint src() {
            return src;
        }

        @Override
        public ConnectionPoint dst() {
            return dst;
        }

        @Override
        public Type type() {
            return type;
        }

        @Override
        public String toString() {
            return "Link{" + src + " -> " + dst + " " + type + "}";
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TopoLink))
                return false;
            TopoLink l = (TopoLink) o;
            return l.src.equals(src) && l.dst.equals(dst) && l.type == type;
        }

        @Override
        public int hashCode() {
            return (31 * src.hashCode() + dst.hashCode()) * 31 + type.hashCode();
        }
    }

    static final class PathOf implements Path {
        final List<Link> links;

        PathOf(List<Link> links) {
            this.links = Collections.unmodifiableList(links);
        }

        @Override
        public List<Link> links() {
            return links;
        }

        @Override
        public String toString() {
            return "Path" + links;
        }
    }
}
