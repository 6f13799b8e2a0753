/*
 * Serves the controller's network topology as JSON over REST, drawing on the topology viewer,
 * controller, team controller, device and Lync topology services. The root GET sends nodes and
 * links only when the client's timestamp is older than the topology's last-modified time. It can
 * also add a computed path between two endpoints and the flow statistics of one datapath. The "d3"
 * GET builds a graph whose links refer to positions in the emitted node array, merging each access
 * point device with the host node that shares its MAC. Other endpoints reset the viewer cache and
 * store or fetch per-user node locations.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.NotFoundException;
import com.hp.api.ServiceNotFoundException;
import com.hp.device.DeviceIdentity;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.ui.rs.utils.MobilityPortUtility;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.match.MFieldBasicBigPort;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.MFieldBasicMac;
import com.hp.of.lib.match.MFieldBasicPort;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbEthType;
import com.hp.of.lib.match.MfbIpProto;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.Interface;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.NetworkElement;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.rs.misc.IllegalDataHandler;
import com.hp.sdn.teamcs.TeamControllerService;
import com.hp.sdn.tvue.TopologyViewerService;
import com.hp.util.StringUtils;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.perf.api.Metric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Topology viewer REST API resource.
 */
@Path("topology")
public class TopologyViewerResource extends ControllerResource {

    /**
     * Number of attempts getNodes and getLinks make when copying the service's collections throws
     * ConcurrentModificationException; after five failures they return null and data leaves that
     * key out of the response.
     */
    private static final int TRY_LIMIT = 5;
    /**
     * Services are looked up once per resource instance through the inherited get and are shared
     * by every handler below.
     */
    TopologyViewerService tvs = get(TopologyViewerService.class);
    ControllerService cs = get(ControllerService.class);
    TeamControllerService tcs = get(TeamControllerService.class);
    DeviceService ds = get(DeviceService.class);
    LyncTopologyService lts = get(LyncTopologyService.class);
    private static final String ERROR_JSON_START = "{\"error\": \"";
    private static final String ERROR_JSON_END = "\"}";

    /**
     * Values written into the "type" field of d3 node entries for switches and access points.
     */
    private static final String SWITCH  = "SWITCH";
    private static final String AP      = "AP";

    /*
     * Resets the cache.
     */
    @POST
    public Response resetCache() {
        get(TopologyViewerService.class).resetCache();
        return Response.ok().build();
    }

    /**
     * Get topology data via GET method.
     *
     * @param clientTimestamp
     *            - timestamp of client's previous topology update
     * @param src
     *            - source node
     * @param dst
     *            - destination node
     * @param dpid
     *            - data path ID
     * @param follow
     *            - true if following flows
     * @param ethType
     *            - ethernet type of flow to follow
     * @param protocol
     *            - protocol of flow to follow
     * @return Topology as a JSON object
     */
    @GET
    public Response data(@QueryParam("ts") @DefaultValue("0") long clientTimestamp,
            @QueryParam("src") String src,
            @QueryParam("dst") String dst,
            @QueryParam("dpid") String dpid,
            @QueryParam("follow") @DefaultValue("false") boolean follow,
            @QueryParam("ethType") String ethType,
            @QueryParam("protocol") String protocol) {

        ObjectMapper mapper = new ObjectMapper();

        com.hp.sdn.model.Path path = null;

        // The path is worked out before any topology data, so bad input returns the
        // IllegalDataHandler response early. This covers a follow request whose endpoints are not
        // both Nodes, and an ethType or protocol that does not parse, because
        // NumberFormatException is an IllegalArgumentException.
        try {
            path = calculatePath(src, dst, follow, ethType, protocol);
        } catch (IllegalArgumentException ex) {
            return new IllegalDataHandler().toResponse(ex);
        }

        ObjectNode root = mapper.createObjectNode();
        // With the default ts of 0 the client gets nodes and links whenever lastModified is
        // positive. A client that sends back the returned timestamp gets only path and flows until
        // the topology changes again.
        long topoTimestamp = tvs.lastModified();

        if (clientTimestamp < topoTimestamp) {

            ArrayNode nodes = getNodes(tvs, mapper);
            // Null means every TRY_LIMIT attempt hit a concurrent modification; the key is then
            // left out rather than sent empty.
            if (nodes != null) {
                root.put("nodes", nodes);
            }

            ArrayNode links = getLinks(tvs, mapper);
            if (links != null) {
                root.put("links", links);
            }
        }

        if (path != null) {
            ArrayNode pathLinks = mapper.createArrayNode();
            // Only in follow mode does each link get the service's annotation; the three-argument
            // json writes "annotation" only when it is non-empty.
            for (Link link : path.links()) {
                if (follow) {
                    pathLinks.add(json(mapper, link, tvs.getPathLinkAnnotation(link)));
                } else {
                    pathLinks.add(json(mapper, link, ""));
                }
            }
            root.put("path", pathLinks);
        }

        if (!StringUtils.isEmpty(dpid)) {
            ArrayNode flows = mapper.createArrayNode();
            // Flow ids are just positions in this response, counting from 0, and restart on every
            // request.
            int fid = 0;
            DataPathId id = getDataPathId(dpid);
            // An unparseable dpid gives null, so "flows" is omitted entirely. A valid dpid whose
            // stats fetch fails with a checked exception gives an empty "flows" array instead.
            if (id != null) {
                try {
                    for (MBodyFlowStats fs : tvs.getFlowStats(id)) {
                        flows.add(json(mapper, fid++, fs));
                    }
                } catch (RuntimeException e) {
                    // Runtime exceptions are rethrown so that only checked failures of the stats
                    // fetch are swallowed.
                    throw e;
                } catch (Exception e) {
                    // leave flows collection empty
                }
                root.put("flows", flows);
            }
        }

        // The timestamp is always returned, even when nodes and links were skipped, so the client
        // can send it back as ts.
        root.put("timestamp", topoTimestamp);
        root.put("hybrid", cs.isHybridMode());

        return ok(pp(mapper, root)).build();
    }

    /**
     * Returns null when src and dst are both empty, or when either one does not resolve to a node.
     * If only one is given, the other is still looked up and must resolve too. Without follow, the
     * service's plain path is used; with follow, the path is traced along installed flows,
     * optionally narrowed by EtherType and IP protocol.
     */
    private com.hp.sdn.model.Path calculatePath(String src, String dst, boolean follow, String ethType,
            String protocol) {
        com.hp.sdn.model.Path path = null;
        //if either source or destination isn't empty, try to calculate path between them
        if (!StringUtils.isEmpty(src) || !StringUtils.isEmpty(dst)) {

            NetworkElement srcNode = tvs.getNode(src);
            NetworkElement dstNode = tvs.getNode(dst);

            if (srcNode == null || dstNode == null) {
                return path;
            }

            if (!follow) {
                path = tvs.getPath(srcNode, dstNode);
            } else {
                // validateNodes either returns true or throws, so following flows requires both
                // endpoints to be Node instances. A Device endpoint becomes an error response in
                // data.
                if (validateNodes(srcNode, dstNode)) {
                    // ethType is read as hexadecimal and protocol as decimal, so "0800" becomes
                    // 2048 while "6" stays 6; an empty string means no filter.
                    EthernetType ethTypeDec = StringUtils.isEmpty(ethType)
                                                       ? null
                                                       : EthernetType.valueOf(Integer.parseInt(ethType, 16));

                    IpProtocol protocol_number = StringUtils.isEmpty(protocol)
                                                         ? null : IpProtocol.valueOf(Integer.parseInt(protocol));
                    path = tvs.getPathFollowingFlows(srcNode, dstNode, ethTypeDec, protocol_number);
                }
            }
        }
        return path;
    }

    /**
     * Never returns false: mismatched element kinds are reported by throwing a bare
     * IllegalArgumentException.
     */
    private boolean validateNodes(NetworkElement srcNode, NetworkElement dstNode) {
        if (srcNode instanceof Node && dstNode instanceof Node) {
            return true;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Swallows the parse failure and returns null so the caller can treat a bad dpid as absent.
     */
    private DataPathId getDataPathId(String dpid) {
        DataPathId id = null;
        try {
            id = DataPathId.valueOf(dpid);
        } catch (IllegalArgumentException e) {
        }
        return id;
    }

    /**
     * Copying into a HashSet makes a private snapshot, so the JSON is built from a stable set. A
     * ConcurrentModificationException during the copy or the loop discards the partial array and
     * retries. Output order follows HashSet iteration and is not stable across calls.
     */
    private ArrayNode getNodes(TopologyViewerService tvs, ObjectMapper mapper) {
        int i = 0;
        while (i < TRY_LIMIT) {
            try {
                ArrayNode nodes = mapper.createArrayNode();
                Set<NetworkElement> nodeSet = new HashSet<>(tvs.getNodes());
                for (NetworkElement node : nodeSet) {
                    nodes.add(json(mapper, node));
                }
                return nodes;

            } catch (ConcurrentModificationException e) {
                i++;

            }
        }
        return null;
    }

    /**
     * Same snapshot-and-retry scheme as getNodes, applied to the service's links.
     */
    private ArrayNode getLinks(TopologyViewerService tvs, ObjectMapper mapper) {
        int i = 0;
        while (i < TRY_LIMIT) {
            try {
                ArrayNode links = mapper.createArrayNode();
                Set<Link> linkSet = new HashSet<>(tvs.getLinks());
                for (Link link : linkSet) {
                    links.add(json(mapper, link));
                }
                return links;
            } catch (ConcurrentModificationException e) {
                i++;
            }
        }
        return null;
    }

    // Produce JSON structure.
    private JsonNode json(ObjectMapper mapper, NetworkElement node) {
        // A Node is keyed and labelled by its own MAC and IP and typed STATION. Any other element
        // is cast to Device, keyed by its device id and typed INTERCONNECT, with empty mac and ip.
        ObjectNode n = mapper.createObjectNode();
        n.put("id", node instanceof Node
                ? ((Node) node).mac().toFormattedString(MacAddress.Format.MULTI_COLON)
                : ((Device) node).id().toString());
        n.put("type", node instanceof Node ? "STATION" : "INTERCONNECT");
        if (node instanceof Node) {
            n.put("label", ((Node) node).ip() != null ? ((Node) node).ip().toShortString() : "");
        } else if (node instanceof Device) {
            Device device = (Device)node;
            n.put("label", device.id().toString());
        } else {
            n.put("label", node.id().toString());
        }
        n.put("mac", node instanceof Node
                ? ((Node) node).mac().toFormattedString(MacAddress.Format.MULTI_COLON)
                : "");
        String ips = "";
        if (node instanceof Node) {
            if (((Node) node).ip() != null) {
                ips = ((Node) node).ip().toShortString();
            }
        }
        n.put("ip", ips);
        return n;
    }

    // Produce JSON structure.
    private JsonNode json(ObjectMapper mapper, Link link) {
        // ln is the outer link entry, while linkNode carries the port numbers and is wrapped in a
        // one-element "links" array.
        ObjectNode ln = mapper.createObjectNode();

        ObjectNode linkNode = mapper.createObjectNode();

        ElementId one = link.src().elementId();
        ElementId two = link.dst().elementId();

        // Only these three link types map to a "type" value; any other type leaves the key absent.
        if (link.type() == Link.Type.DIRECT_LINK) {
            ln.put("type", "INTERCONNECT");
        } else if (link.type() == Link.Type.MULTIHOP_LINK) {
            ln.put("type", "INDIRECT");
        } else if (link.type() == Link.Type.NODE) {
            ln.put("type", "STATION");
        }

        // End-host endpoints are shown by MAC, falling back to the NodeId string when getMac finds
        // none, and have an empty port. Device endpoints use the DeviceId string and the numeric
        // port of the link's interface.
        if ((one instanceof NodeId)) {
            ln.put("n1", getMac((NodeId) one) != null ? getMac((NodeId) one).toFormattedString(MacAddress.Format.MULTI_COLON) : ((NodeId) one).toString());
            linkNode.put("p1", "");
        } else {
            ln.put("n1", ((DeviceId)one).toString());
            linkNode.put("p1", link.src().interfaceId().port().toLong());
        }

        if ((two instanceof NodeId)) {
            ln.put("n2",
                    getMac((NodeId) two) != null
                        ?
                            getMac((NodeId) two).toFormattedString(MacAddress.Format.MULTI_COLON)
                        :
                            ((NodeId) two).toString());

            linkNode.put("p2", "");
        } else {
            ln.put("n2", ((DeviceId)two).toString());
            linkNode.put("p2", link.dst().interfaceId().port().toLong());
        }

        ArrayNode links = mapper.createArrayNode();

        // The array is attached before linkNode is added to it; Jackson's ObjectNode holds the
        // array by reference, so the later add still appears in ln.
        ln.put("links", links);

        links.add(linkNode);

        return ln;

    }

    /**
     * Returns null both when the id resolves to no node and when the node gives no MAC: the
     * NullPointerException from the null node is caught here. Callers call this twice per
     * endpoint, each time with a fresh service lookup.
     */
    private MacAddress getMac(NodeId id) {
        Node n = (Node)tvs.getNode(id);
        MacAddress mac;
        try{
            mac = n.mac();
        } catch (NullPointerException ex) {
            mac = null;
        }
        return mac;
    }

    /**
     * Path-link variant: ports are flat p1/p2 fields rather than nested, every entry is marked
     * selected, and an annotation is added only when non-empty.
     */
    private JsonNode json(ObjectMapper mapper, Link link, String annotation) {
        ObjectNode ln = mapper.createObjectNode();

        ElementId one = link.src().elementId();
        ElementId two = link.dst().elementId();

        if ((one instanceof NodeId)) {
            ln.put("n1", getMac((NodeId) one) != null ? getMac((NodeId) one).toFormattedString(MacAddress.Format.MULTI_COLON) : ((NodeId) one).toString());
            ln.put("p1", "");
        } else {
            ln.put("n1", ((DeviceId)one).toString());
            ln.put("p1", link.src().interfaceId().port().toLong());
        }

        if ((two instanceof NodeId)) {
            ln.put("n2",
                    getMac((NodeId) two) != null
                            ?
                            getMac((NodeId) two).toFormattedString(MacAddress.Format.MULTI_COLON)
                            : ((NodeId) two).toString());
            ln.put("p2", "");
        } else {
            ln.put("n2", ((DeviceId)two).toString());
            ln.put("p2", link.dst().interfaceId().port().toLong());
        }

        ln.put("selected", true);

        if (!StringUtils.isEmpty(annotation)) {
            ln.put("annotation", annotation);
        }

        return ln;
    }

    // Produce JSON structure.
    private JsonNode json(ObjectMapper mapper, int fid, MBodyFlowStats fs) {
        ObjectNode fn = mapper.createObjectNode();
        Match m = fs.getMatch();

        fn.put("id", fid);
        fn.put("priority", fs.getPriority());
        fn.put("duration", fs.getDurationSec());
        fn.put("timeout", fs.getHardTimeout());
        fn.put("idleTimeout", fs.getIdleTimeout());
        fn.put("bytes", fs.getByteCount());
        fn.put("packets", fs.getPacketCount());

        // Match fields of any other type are ignored. TCP and UDP ports share srcPort and dstPort,
        // so if both kinds are present the later field wins.
        for (MatchField mf : m.getMatchFields()) {
            // TODO - add further matches as needed
            if (mf.getFieldType() == OxmBasicFieldType.IPV4_SRC) {
                fn.put("srcIp", ((MFieldBasicIp) mf).getIpAddress().toString());
            } else if (mf.getFieldType() == OxmBasicFieldType.IPV4_DST) {
                fn.put("dstIp", ((MFieldBasicIp) mf).getIpAddress().toString());
            } else if (mf.getFieldType() == OxmBasicFieldType.ETH_SRC) {
                fn.put("srcMac", ((MFieldBasicMac) mf).getMacAddress().toString());
            } else if (mf.getFieldType() == OxmBasicFieldType.ETH_DST) {
                fn.put("dstMac", ((MFieldBasicMac) mf).getMacAddress().toString());
            } else if (mf.getFieldType() == OxmBasicFieldType.ETH_TYPE) {
                // Written as four uppercase hex digits, e.g. 2048 becomes "0800", the same form
                // calculatePath parses back with radix 16.
                fn.put("ethType", String.format("%04X", ((MfbEthType) mf).getEthernetType().getNumber()));
            } else if (mf.getFieldType() == OxmBasicFieldType.IP_PROTO) {
                fn.put("protocol", ((MfbIpProto) mf).getIpProtocol().getNumber());
            } else if (mf.getFieldType() == OxmBasicFieldType.TCP_SRC
                    || mf.getFieldType() == OxmBasicFieldType.UDP_SRC) {
                fn.put("srcPort", ((MFieldBasicPort) mf).getPort().toInt());
            } else if (mf.getFieldType() == OxmBasicFieldType.TCP_DST
                    || mf.getFieldType() == OxmBasicFieldType.UDP_DST) {
                fn.put("dstPort", ((MFieldBasicPort) mf).getPort().toInt());
            } else if (mf.getFieldType() == OxmBasicFieldType.IN_PORT) {
                fn.put("inPort", ((MFieldBasicBigPort) mf).getPort().toLong());
            }
        }

        // outPort is written only when the service reports one for this flow.
        if (tvs.getOutPort(fs) != null) {
            fn.put("outPort", tvs.getOutPort(fs).toLong());
        }
        return fn;
    }

    // Returns a pretty-printed JSON string.
    private String pp(ObjectMapper mapper, JsonNode node) {
        try {
            // Output ends with a newline; a serialization IOException is turned into an
            // IllegalArgumentException.
            return mapper.writer(new DefaultPrettyPrinter())
                    .writeValueAsString(node) + "\n";
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to serialize response");
        }
    }

    /**
     * Builds a force-graph style topology: "nodes" is an array and each link names its ends by
     * array position in "source" and "target". Raw positions in nodesList map to output positions
     * through jsonIndices, where -1 marks an element left out of the output.
     */
    @Path("d3")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTopology(@QueryParam("timestamp") @DefaultValue("0") long clientTimestamp) {
        log.debug("get, on the topology is called :clientTimestamp :{}", clientTimestamp);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        try {
            long topoTimestamp = tvs.lastModified();
            root.put("timestamp", topoTimestamp);

            if (clientTimestamp < topoTimestamp) {
                ArrayNode nodes = root.putArray("nodes");

                // The ArrayList copy fixes the raw indices used below. index walks nodesList
                // positions and jsonIndex is the next free slot in the output array, so the two
                // drift apart whenever entries are deferred, merged or dropped.
                List<NetworkElement> nodesList = new ArrayList<>(tvs.getNodes());
                // apDevices holds AP devices still waiting for a host node with the same MAC, and
                // hostNodes holds host nodes still waiting for an AP. Both map the key string to a
                // raw index.
                Map<String, Integer> apDevices = new HashMap<>();
                Map<String, Integer> hostNodes = new HashMap<>();
                int [] jsonIndices = new int[nodesList.size()];

                int index = 0;
                int jsonIndex = 0;
                Map<String, Integer> apJsonIndices = new HashMap<>(); // Tracks JSON indices of added APs by their MAC address


                // An AP device and a host node are paired when the device id string equals the
                // node's colon-formatted MAC, whichever comes first. Example: an AP at raw 2 and
                // its node at raw 5. At 2 the AP is parked; at 5 one AP entry is emitted at, say,
                // jsonIndex 3, and jsonIndices[2] and jsonIndices[5] both become 3.
                for (NetworkElement tempNode : nodesList) {
                    log.debug("Node in the rest layer:{}", tempNode);
                    if (tempNode instanceof Device) {
                        try {
                            if (NetworkElement.Type.ACCESS_POINT == tempNode.type()) {
                                String macAddress = tempNode.id().toString();
                                if (hostNodes.containsKey(macAddress)) {
                                    ObjectNode jsonNode = mapper.createObjectNode();
                                    Node node = (Node) nodesList.get(hostNodes.get(macAddress));
                                    jsonNode = createAPJson(jsonNode, tempNode, node);
                                    nodes.add(jsonNode);
                                    apJsonIndices.put(macAddress, jsonIndex);
                                    jsonIndices[hostNodes.get(macAddress)] = jsonIndex;
                                    // Assigns the current output slot to this raw position, then
                                    // advances both counters.
                                    jsonIndices[index++] = jsonIndex++;
                                    hostNodes.remove(macAddress);

                                } else {
                                    // Unmatched AP: only its raw index is kept, and its output
                                    // slot is assigned later.
                                    apDevices.put(macAddress, index++);
                                }
                            } else {
                                // Any non-AP device is treated as an OpenFlow switch whose
                                // datapath id is its device id string, and its connection details
                                // come from the team controller.
                                ObjectNode jsonNode = mapper.createObjectNode();
                                jsonNode.put("id", tempNode.id().toString());
                                jsonNode.put("type", SWITCH);
                                DataPathInfo dpInfo = tcs.getDataPathInfo(DataPathId.valueOf(tempNode.id().toString()));
                                jsonNode.put("remoteAddress", dpInfo.remoteAddress().toString());
                                jsonNode.put("hardwareDescription", dpInfo.hardwareDescription());
                                jsonNode.put("negotiated", dpInfo.negotiated().toDisplayString());
                                String deviceName = getDeviceName(dpInfo);
                                if (deviceName != null) {
                                    jsonNode.put("sysName", deviceName);
                                }
                                nodes.add(jsonNode);
                                jsonIndices[index++] = jsonIndex++;

                            }
                        } catch (NotFoundException e) {
                            // A NotFoundException from the switch lookup marks the position -1, so
                            // any link touching this device is skipped.
                            log.error("Device {} not found", tempNode.id().toString());
                            jsonIndices[index++] = -1;
                        }
                    } else {
                        // Anything that is not a Device is cast to Node.
                        Node node = (Node) tempNode;
                        String macAddress = node.mac().toFormattedString(MacAddress.Format.MULTI_COLON);

                        if (apDevices.containsKey(macAddress)) {
                            ObjectNode jsonNode = mapper.createObjectNode();
                            tempNode = nodesList.get(apDevices.get(macAddress));
                            jsonNode = createAPJson(jsonNode, tempNode, node);
                            nodes.add(jsonNode);
                            apJsonIndices.put(macAddress, jsonIndex);
                            jsonIndices[apDevices.get(macAddress)] = jsonIndex;
                            jsonIndices[index++] = jsonIndex++;
                            apDevices.remove(macAddress);

                        } else {
                            if (!hostNodes.containsKey(macAddress)) {
                                hostNodes.put(macAddress, index++);
                            } else { //MAC already taken by another node, key this one by its node ID.
                                hostNodes.put(node.id().toString(), index++);
                            }
                        }
                    }
                }


                //Add leftover APs
                if (!apDevices.isEmpty()) {
                    // APs with no matching host node are still emitted; createAPJson then fetches
                    // the device to use its id as remoteAddress.
                    log.debug("AP Devices without matching Nodes exist.");
                    for (Iterator<Entry<String, Integer>> i = apDevices.entrySet().iterator(); i.hasNext(); ) {
                        Entry<String, Integer> apEntry = i.next();
                        int  apIndex = apEntry.getValue();
                        NetworkElement apDevice = nodesList.get(apIndex);

                        ObjectNode jsonNode = mapper.createObjectNode();
                        jsonNode = createAPJson(jsonNode, apDevice, null);
                        nodes.add(jsonNode);
                        apJsonIndices.put(apDevice.id().toString(), jsonIndex);
                        jsonIndices[apIndex] = jsonIndex++;

                    }
                }
                //now add the remaining host nodes
                for (Iterator<Entry<String, Integer>> uniqueNodes = hostNodes.entrySet().iterator(); uniqueNodes.hasNext(); ) {

                    Entry<String, Integer> nodeEntry = uniqueNodes.next();
                    Node node = (Node) nodesList.get(nodeEntry.getValue());
                    ObjectNode jsonNode = mapper.createObjectNode();
                    Optional<ObjectNode> optionalJson = createNodeJson(jsonNode, node, apJsonIndices);
                    if (optionalJson.isPresent()) {
                        nodes.add(optionalJson.get());
                        jsonIndices[nodeEntry.getValue()] = jsonIndex++;
                    } else {
                        jsonIndices[nodeEntry.getValue()] = -1;
                        log.debug("Node with ID " + node.id().toString() + " reported connection with a non-existent AP and is being suppressed.");
                    }
                }

                Iterator<Link> linksIter = tvs.getUniqueLinks();
                ArrayNode links = root.putArray("links");

                // With no nodes the links array stays empty and the link iterator is not read.
                if (nodesList.size() > 0) {
                    while (linksIter.hasNext()) {
                        try {
                            Link tempLink = linksIter.next();
                            ObjectNode linkNode = mapper.createObjectNode();
                            // getIndex returns -1 for an element not in the snapshot.
                            // jsonIndices[-1] then throws ArrayIndexOutOfBoundsException, which
                            // the catch below logs, skipping that link.
                            int srcIndex = getIndex(nodesList, tempLink.src().elementId());
                            int dstIndex = getIndex(nodesList, tempLink.dst().elementId());
                            int jsonSrcIndex = jsonIndices[srcIndex];
                            int jsonDstIndex = jsonIndices[dstIndex];
                            log.debug("Index:{} ;{}", jsonSrcIndex, jsonDstIndex);
                            if (jsonSrcIndex != -1 && jsonDstIndex != -1) {
                                linkNode.put("source", jsonSrcIndex);
                                linkNode.put("target", jsonDstIndex);
                                String portName = "";
                                // Port names are looked up only for device endpoints. Any lookup
                                // failure just leaves "name" out, and the port number is always
                                // written as a string.
                                if (tempLink.src().elementId() instanceof DeviceId) {
                                    try {
                                        Interface intf = ds.getInterface((DeviceId) tempLink.src().elementId(), tempLink.src().interfaceId());
                                        if (intf != null) {
                                            portName = intf.name();
                                        }
                                    } catch (Exception e) {
                                        log.debug("Interface Id {} Source Port is not found due to exception", tempLink.src().interfaceId());
                                    }
                                }

                                ObjectNode srcPortNode = mapper.createObjectNode();
                                if (!portName.equals("")) {
                                    srcPortNode.put("name", portName);
                                }
                                srcPortNode.put("number", Long.toString(tempLink.src().interfaceId().port().toLong()));
                                linkNode.put("sourcePort", srcPortNode);

                                portName = "";//check for the destination port name and fill in if present
                                if (tempLink.dst().elementId() instanceof DeviceId) {
                                    try {
                                        Interface intf = ds.getInterface((DeviceId) tempLink.dst().elementId(), tempLink.dst().interfaceId());
                                        if (intf != null) {
                                            portName = intf.name();
                                        }
                                    } catch (Exception e) {
                                        log.debug("Interface Id {} Target Port is not found due to exception", tempLink.dst().interfaceId());
                                    }
                                }

                                ObjectNode dstPortNode = mapper.createObjectNode();
                                if (!portName.equals("")) {
                                    dstPortNode.put("name", portName);
                                }
                                dstPortNode.put("number", Long.toString(tempLink.dst().interfaceId().port().toLong()));
                                linkNode.put("targetPort", dstPortNode);

                                // For end-host links the destination is cast to Node, and its
                                // location element becomes "connectedTo". If its output entry
                                // carries an apMac that matches an emitted AP, the link is tagged
                                // LC and a second link from that AP to the host is added as well.
                                if (tempLink.type().equals(Link.Type.NODE)) {
                                    NetworkElement e = nodesList.get(dstIndex);
                                    String device = ((Node) e).location().elementId().toString();
                                    linkNode.put("connectedTo", device);
                                    if (nodes.get(jsonDstIndex).has("apMac") && apJsonIndices.containsKey(nodes.get(jsonDstIndex).get("apMac").asText())) { //check if the EH is actually connect to an AP
                                        linkNode.put("connectedToType", "LC");
                                        String apMac = nodes.get(jsonDstIndex).get("apMac").asText();
                                        int apJsonIndex = apJsonIndices.get(apMac);
                                        // The AP copy is added before the original, so an LC link
                                        // appears in the array just after its AP counterpart.
                                        links.add(createEndHostLinkToAP(linkNode, apMac, apJsonIndex));
                                    } else { //EH is connected to a switch
                                        linkNode.put("connectedToType", "SWITCH");
                                    }
                                } else {
                                    // Non-host links carry their enum name as "type", and host
                                    // links carry no "type".
                                    linkNode.put("type", tempLink.type().name());
                                }
                                links.add(linkNode);
                                log.debug("link node:{} link:{}", linkNode, tempLink.toString());
                            }

                        } catch (ArrayIndexOutOfBoundsException e) {
                            log.error("Exception:{} on links", e);
                        } catch (Exception e) {
                            log.error("Generic Exception: {}", e);
                        }

                    }
                }
            }
        } catch (ServiceNotFoundException e) {
            log.error("Error while reading  nodes and links from controller :{}", e);
            return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"Service not available\"}").build();
        } catch (ConcurrentModificationException e) {
            log.error("ConcurrentModificationException " + "Error while reading nodes and links from controller :{}", e);
            return Response.status(javax.ws.rs.core.Response.Status.CONFLICT)
                    .entity("{\"error\": \"Failed to fetch nodes and links\"}").build();
        } catch (Exception e) {
        	log.error("Error getting topology information: {}", e);
            return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"Failed to fetch nodes and links\"}").build();
        }
        // Unlike data, this response is compact rather than pretty-printed.
        return ok(root.toString()).build();
    }


    @Metric(op = "Node Location")
    @Path("d3/{username}/nodelocation")
    @POST
    public void saveNodeLocation(String nodeLocationjson, @PathParam("username") String userName) {
        // The request body is passed through as-is and stored under the username from the path.
        lts.saveNodeLocation(nodeLocationjson, userName);
    }

    @Metric(op = "Node Location")
    @Path("d3/{username}/nodelocation")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNodeLocation(@PathParam("username") String userName) {
        return ok(lts.getNodeLocation(userName)).build();
    }

    private String getDeviceName(DataPathInfo dpInfo) {
        // Looks up the device by the datapath id and reads its identity facet. It returns the
        // name, or null when the name is null or getName throws NoSuchElementException.
        Device device = ds.getDevice(dpInfo.dpid());
        DeviceIdentity identity = device.info().getFacet(DeviceIdentity.class);
        try {
            String name = identity.getName();
            if (name == null) {
                return null;
            }
            return name;
        } catch (NoSuchElementException e) {
            log.error("No such element:{}", dpInfo);
        }
        return null;
    }


    /**
     * Linear scan for the first element whose id equals the given id; returns -1 if there is none.
     * Because it is called twice per link, building links costs links times nodes comparisons.
     */
    private int getIndex(List<NetworkElement> elements, ElementId id) {
        int counter = -1;
        int index = -1;

        for (NetworkElement elem : elements) {
            counter++;
            if (elem.id().equals(id)) {
                index = counter;
                break;
            }
        }
        return index;
    }


    /**
     * The map parameter receives the output positions of emitted APs; only its keys are used here.
     * When the node sits on a mobility port, that port's hardware address is taken as the AP MAC.
     * If no such AP was emitted the node is suppressed with an empty Optional; otherwise the
     * BSSID, AP MAC and LC datapath are added.
     */
    private Optional<ObjectNode> createNodeJson(ObjectNode jsonNode, Node node, Map<String, Integer> apDevices) {
        jsonNode.put("id", node.id().toString());
        jsonNode.put("ip", node.ip() != null ? node.ip().toShortString() : "");
        jsonNode.put("mac", node.mac().toFormattedString(MacAddress.Format.MULTI_COLON));

        if (node.location() != null) {
            DeviceId nodeLocationId = node.location().elementId();
            Port tmpPort = tcs.getPort(nodeLocationId.dpid(), node.location().interfaceId().port());
            jsonNode.put("connectedTo", nodeLocationId.toString()); //for node to node links
            if (MobilityPortUtility.isMobilityPort(tmpPort)) {
                String portAddress = tmpPort.getHwAddress().toFormattedString(MacAddress.Format.MULTI_COLON);
                if (!apDevices.containsKey(portAddress)) {
                    return Optional.empty();
                }
                jsonNode.put("bssid", MobilityPortUtility.getBSSID(tmpPort).toFormattedString(MacAddress.Format.MULTI_COLON));
                jsonNode.put("apMac", portAddress); //for node to ap links
                jsonNode.put("lcDpid", nodeLocationId.toString());

            }

        }

        return Optional.of(jsonNode);

    }

    private ObjectNode createEndHostLinkToAP(ObjectNode lcLink, String apMac, int apIndex) {
        // A deep copy is used so that changing source and connectedTo for the AP link leaves the
        // original LC link intact.
        ObjectNode apLink = lcLink.deepCopy();
        apLink.put("source", apIndex);
        apLink.put("connectedTo", apMac);
        apLink.put("connectedToType", "AP");

        return apLink;
    }

    //for nodes obtained via device service.
    private ObjectNode createAPJson(ObjectNode json, NetworkElement element, Node node) {
        json.put("id", element.id().toString());
        json.put("type", AP);
        if (node != null) {
            json.put("remoteAddress", node.ip() != null ? node.ip().toShortString() : ""); //IP address
        } else {
            Device ap =  ds.getDevice((DeviceId) element.id());
            json.put("remoteAddress", ap.id().toString());  //DPID
        }

        json.put("hardwareDescription", "Access Point");
        json.put("negotiated", "Non-OpenFlow");

        if (node != null) {
            if (node.location() != null) {
                json.put("connectedTo", node.location().elementId().toString()); //this is link to switch
            }
        }
        return json;
    }

}
