/*
 * Tracks which datapaths (dpids) each session enters and leaves through, and answers session and
 * QoE queries by switch from that record. Flow notifications arrive at add, which keeps only
 * successful forward flows. It stamps the session id into a per-dpid ingress or egress cache,
 * whose entries expire 24 hours after their last write, stores the pair through the dpid session
 * database and, when teamed, publishes a topology event. At activation a background thread refills
 * both caches from the database for every device dpid in the topology. Queries fetch sessions from
 * the session service and intersect them with the cached ids, and per-user node-location text is
 * kept in files under a configurable directory.
 */
package com.hp.lyncqos.bl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.hp.lyncqos.api.FlowChangeListener;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.dao.api.DpidSessionDatabaseService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.TeamTopologyEvent;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.MetricIntervalDTO;
import com.hp.lyncqos.model.dto.QoEStatsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.NetworkElement;
import com.hp.sdn.tvue.TopologyViewerService;
import com.hp.util.ip.IpAddress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance both implements the topology service queries and receives flow notifications, so
 * the caches filled by add are the ones the queries read once activate has registered it.
 */
@Component(enabled = true)
@Service
public class LyncTopologyManager implements LyncTopologyService, FlowChangeListener {

    // The node-location directory is a setting (system property lyncqos.nodelocation.dir); the
    // first save creates it.
    private static final String PATH = System.getProperty("lyncqos.nodelocation.dir", "/opt/sdn/virgo/work/netopt") + "/";

    private static final Logger LOGGER = LoggerFactory.getLogger(LyncTopologyManager.class);

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile VegaNetworkService networkService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncSessionService sessionService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile TopologyViewerService networkTopologyService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile DpidSessionDatabaseService dpidSessionDatabaseService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncHAService lyncHAService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile AppService appService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile HealthService healthService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LocationBWQosService locBWQoSService;

    /**
     * Keyed by the ingress dpid's string form, each value is a cache from session id to the time
     * in milliseconds of its last put; the queries here read only the keys. The map is created in
     * activate and set to null in deactivate, so queries need an active component.
     */
    private Map<String, Cache<String, Long>> dpFlowMapIngress;

    /**
     * Same shape as the ingress map, keyed by the destination dpid where a session's flow leaves.
     */
    private Map<String, Cache<String, Long>> dpFlowMapEgress;

    /**
     * Counted in seconds, because buildTTLCache passes TimeUnit.SECONDS: 24*60*60 = 86400, so an
     * id drops out of a dpid's cache a day after its last write, and any new put restarts that
     * day.
     */
    private static final long TTL = (long)(24*60*60); // 24 Hours TTL
    
    private static final String THREAD_NAME = "Topo_Cache_builder";

    private Thread cacheBuilderThread;

    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * Also the id returned by HealthMonitor.id(), so updateHealth and removeHealthMonitor in
     * deactivate address the monitor added in activate.
     */
    private static final String APP_COMPONENT_ID = LyncTopologyManager.class.getCanonicalName();

    private final HealthMonitor healthMonitor = new HealthMonitor();

    @Activate
    public void activate() {
        LOGGER.info("Activating TopologyManager");
        // The maps must exist before the builder thread starts and before the listener is
        // registered, since both begin writing into them straight away.
        this.dpFlowMapIngress = new ConcurrentHashMap<String, Cache<String, Long>>();
        this.dpFlowMapEgress = new ConcurrentHashMap<String, Cache<String, Long>>();

        cacheBuilderThread = new Thread(new TopologyCacheBuilder(), THREAD_NAME);
        cacheBuilderThread.start();

        // From here on the network service may call add(Flow) on any thread, concurrently with the
        // cache builder.
        networkService.registerFlowChangeListener(this);
        if(healthService != null) {
			healthService.addHealthMonitor(healthMonitor);
        }
		LOGGER.info("TopologyMananger activated");
	}
	
	@Deactivate
	public void deactivate(){
		LOGGER.info("Deactivating TopologyManager");
		networkService.unregisterFlowChangeListener(this);
        if(cacheBuilderThread != null) {
            cacheBuilderThread.interrupt();
		}
		this.dpFlowMapIngress = null;
		this.dpFlowMapEgress = null;
		// The critical report is made only when this component stops while the application state
		// is still ACTIVE.
		Application.State state = appService.state(APP_LYNCQOS_ID);
		if(state == Application.State.ACTIVE) {
			final String msg = "Aruba Optimizer App Topology component deactivated";
            LOGGER.error(msg);
            healthService.updateHealth(APP_COMPONENT_ID, Health.critical(msg));
        }
        if(healthService != null) {
            healthService.removeHealthMonitor(APP_COMPONENT_ID);
		}
        LOGGER.info("TopologyManager deactivated");
	}

	

    /**
     * Each end is named either by a dpid or by a host IP, never both, and naming both for one end
     * returns null. Dpid filters intersect the session ids with that dpid's ingress (source) or
     * egress (destination) cache. Host filters then compare each remaining session's from or to IP
     * through sameSubnet. With all four end arguments null, every session from getIdSessionMap is
     * returned.
     */
    public List<SessionTableDTO> getSessionsByEndPoints(String srcHostIp, String srcMask, String srcDpId, String dstHostIp, String dstMask,
                                                        String dstDpId, SessionCriteriaDTO criteria)
    {
        if (srcDpId != null && srcHostIp != null) {
            return null;
        }
        if (dstDpId != null && dstHostIp != null) {
            return null;
        }
        // A host IP given without a mask gets the single-host mask; a null IP leaves the mask
        // unused.
        String srcIpMask = srcMask;
        if (srcHostIp != null && srcMask == null) {
            srcIpMask = "255.255.255.255";
        }

        String dstIpMask = dstMask;
        if (dstHostIp != null && dstMask == null) {
            dstIpMask = "255.255.255.255";
        }

        List<SessionTableDTO> sessions = new ArrayList<SessionTableDTO>();
        Map<String, SessionTableDTO> idSessionMap = getIdSessionMap(criteria);
        // Narrowing starts from the ids the session service returned, so an id present only in a
        // cache can never get into the result.
        Set<String> finalSessionIds = new HashSet<String>();
        finalSessionIds.addAll(idSessionMap.keySet());

        // Example: the criteria give sessions {a,b,c} and srcDpId's ingress cache holds {b,c,x};
        // retainAll leaves {b,c}, and x stays out because it is not in the session table.
        if (srcDpId != null && dpFlowMapIngress.containsKey(srcDpId)) {
            finalSessionIds.retainAll(dpFlowMapIngress.get(srcDpId).asMap().keySet());
        } else if (srcDpId != null) {
            finalSessionIds.clear();
        }

        if (dstDpId != null && dpFlowMapEgress.containsKey(dstDpId)) {
            finalSessionIds.retainAll(dpFlowMapEgress.get(dstDpId).asMap().keySet());
        } else if (dstDpId != null) {
            finalSessionIds.clear();
        }

        for (String id : finalSessionIds) {
            SessionTableDTO session = idSessionMap.get(id);
            if (session == null) {
                continue;
            }

            if (srcHostIp != null && !sameSubnet(srcHostIp, session.getFromIP(), srcIpMask)) {
                continue;
            }

            if (dstHostIp != null && !sameSubnet(dstHostIp, session.getToIP(), dstIpMask)) {
                continue;
            }
            sessions.add(session);
        }

        return sessions;
    }

    /**
     * Buckets the QoE of sessions that entered through dpId by the slot their end time falls in;
     * the egress map is not consulted. A null dpId or criteria returns null. A dpid with no
     * ingress cache gets the slots from getInitQoEStats with all counts zero.
     */
    public List<QoEStatsDTO> getQoEStatsBySwitch(String dpId, SessionCriteriaDTO criteria, int mins, int slots, long start) {
        if (dpId == null || criteria == null) {
            LOGGER.error("Criteria cannot be null");
            return null;
        }
        List<QoEStatsDTO> statsList = getInitQoEStats(mins, slots, start);
        if (!dpFlowMapIngress.containsKey(dpId)) {
            return statsList;
        }
        Map<String, SessionTableDTO> idSessionMap = getIdSessionMap(criteria);
        return getQoEStatsIngress(idSessionMap, dpId, statsList);
    }

    /**
     * Returns one slot list per device dpid now in the topology, keyed by DataPathId.toString(),
     * which has to equal the keys written to the caches. When locName is given, sessions are first
     * limited to that location. Each dpid gets its own fresh list, since getQoEStatsIngress adds
     * into the list it is handed.
     */
    public Map<String, List<QoEStatsDTO>> getQoEStatsForAllSwitches(SessionCriteriaDTO criteria,
     int mins, int slots, long start, String locName)
    {
        if (criteria == null) {
            LOGGER.error("Criteria cannot be null");
            return null;
        }

        Map<String, List<QoEStatsDTO>> maps = new HashMap<String, List<QoEStatsDTO>>();
        Map<String, SessionTableDTO> idSessionMap = getIdSessionMapLocationFilter(criteria, locName);

        Set<DataPathId> datapaths = new HashSet<DataPathId>();

        // Locks on the topology service object, the same monitor TopologyCacheBuilder takes while
        // reading nodes; the set collapses repeated dpids, and elements that are not devices or
        // have no dpid are skipped.
        synchronized(networkTopologyService) {
            for (NetworkElement element  : networkTopologyService.getNodes()) {
                if (!(element instanceof Device)) {
                    continue;
                }
                Device device = (Device) element;
                DataPathId datapath = device.dpid();
                if (datapath == null) {
                    continue;
                }
                datapaths.add(datapath);
            }
        }

        for (DataPathId datapath : datapaths) {
            String dpid = datapath.toString();
            List<QoEStatsDTO> statsList = getInitQoEStats(mins, slots, start);

            if (dpFlowMapIngress.containsKey(dpid)) {
                maps.put(dpid, getQoEStatsIngress(idSessionMap, dpid, statsList));
            } else {
                maps.put(dpid, statsList);
            }
        }

        return maps;
    }

    @Override
    public void addDpidSession(String sessionId, String srcDpid, String destDpid) {
        if (!srcDpid.equals("UNKNOWN")) {
            addToDpidSessionMap(srcDpid, sessionId, dpFlowMapIngress);
        }
        if (!destDpid.equals("UNKNOWN")) {
            addToDpidSessionMap(destDpid, sessionId, dpFlowMapEgress);
        }
        LOGGER.debug("dpFlowMapIngress size: [{}], dpFlowMapEgress size: [{}]", dpFlowMapIngress.size(), dpFlowMapEgress.size());

    }

    /**
     * Splits the window from startTimeStamp into consecutive slots of minutes/slots whole minutes.
     * Example: minutes 60 and slots 12 give slotTime 5*60*1000 = 300000 ms, and with start 0 the
     * slots run 1..300000, 300001..600000 and so on up to 3600000. The division is integer, so
     * minutes 10 with slots 3 gives 3-minute slots covering 9 minutes. Slots 0 throws
     * ArithmeticException.
     */
    protected List<QoEStatsDTO> getInitQoEStats(int minutes, int slots, long startTimeStamp) {
        List<QoEStatsDTO> statsList =  new ArrayList<QoEStatsDTO>(slots);
        final long slotTime = ((long) minutes / slots) * 60 * 1000;
        long start = startTimeStamp;

        for (int i = 0; i < slots; i++) {
            QoEStatsDTO data = new QoEStatsDTO();
            data.setAcceptable(0);
            data.setBad(0);
            data.setGood(0);
            MetricIntervalDTO interval = new MetricIntervalDTO();
            data.setInterval(interval);
            long endTime = start+slotTime;
            // Starting one past the previous slot's end keeps neighbouring slots from sharing a
            // millisecond.
            interval.setStartTime(start+1);
            interval.setEndTime(endTime);
            statsList.add(data);
            start = endTime;
        }
        return statsList;
    }

    /**
     * Adds into the given list once for each id in dpId's ingress cache that is also in
     * idSessionMap, so each call needs a fresh list. A session counts in the slot where its end
     * time is above getStartTime() and at most getEndTime(). Sessions with end time 0, or ending
     * outside every slot, are not counted.
     */
    protected List<QoEStatsDTO> getQoEStatsIngress(Map<String, SessionTableDTO> idSessionMap, String dpId, List<QoEStatsDTO> statsList) {
        if (!dpFlowMapIngress.containsKey(dpId)) {
            return statsList;
        }
        Cache<String, Long> cache = dpFlowMapIngress.get(dpId);
        // This is a live view of the Guava cache, so ids that expire or are added during the loop
        // may or may not be seen.
        ConcurrentMap<String, Long> concCache = cache.asMap();

        for (String id : concCache.keySet()) {
            if (!idSessionMap.containsKey(id)) {
                continue;
            }
            SessionTableDTO session = idSessionMap.get(id);
            long sessionEnd = session.getEndTime();
            int endIndex = -1;

            if (sessionEnd == 0) {
                continue;
            }
            // The scan keeps only the first match; with the bounds built by getInitQoEStats the
            // slots do not overlap, so at most one can match.
            for (int i = 0; i < statsList.size(); i++) {
                if (endIndex == -1 && sessionEnd != 0 && sessionEnd > statsList.get(i).getInterval().getStartTime() &&
                 sessionEnd <= statsList.get(i).getInterval().getEndTime())
                {
                    endIndex = i;
                }
            }
            if (endIndex == -1) {
                continue;
            }
            QoEStatsDTO entry = statsList.get(endIndex);
            // UNKNOWN QoE is counted as good, and a value not listed leaves the counts unchanged.
            switch (session.getQoe()) {
                case GOOD:
                case UNKNOWN:
                    entry.setGood(entry.getGood() + 1);
                    break;

                case ACCEPTABLE:
                    entry.setAcceptable(entry.getAcceptable() + 1);
                    break;

                case BAD:
                    entry.setBad(entry.getBad() + 1);
                    break;
            }
        }
        return statsList;
    }

    /**
     * Indexes the session table for the criteria by session id; a null table gives an empty map,
     * and a repeated id keeps the later session.
     */
    protected Map<String, SessionTableDTO> getIdSessionMap(SessionCriteriaDTO criteria) {
        Map<String, SessionTableDTO> idSessionMap = new HashMap<String, SessionTableDTO>();
        List<SessionTableDTO> allSessions = sessionService.getSessionTable(criteria);

        if (allSessions == null) {
            return idSessionMap;
        }
        for (SessionTableDTO session : allSessions) {
            idSessionMap.put(session.getId(), session);
        }
        return idSessionMap;
    }

    /**
     * Works like getIdSessionMap, but when locationName is non-empty and names a known subnet
     * list, it keeps only sessions whose from IP is in that list. A null, empty or unknown name
     * applies no filter. The loop walks an ImmutableSet copy, so removing from allSessions does
     * not disturb the iteration.
     */
    protected Map<String, SessionTableDTO> getIdSessionMapLocationFilter(SessionCriteriaDTO criteria, String locationName) {
        Map<String, SessionTableDTO> idSessionMap = new HashMap<String, SessionTableDTO>();
        List<SessionTableDTO> allSessions = sessionService.getSessionTable(criteria);

        if (allSessions == null) {
            return idSessionMap;
        }

        if (null != locationName && !locationName.isEmpty()) {
            SubnetListDTO subnetListToFilter = locBWQoSService.getSubnetListByName(locationName);
            if (null != subnetListToFilter) {
                Iterator iterator = ImmutableSet.copyOf(allSessions).iterator();
                while (iterator.hasNext()) {
                    SessionTableDTO session = (SessionTableDTO) iterator.next();
                    IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
                    IpAddress toIp = IpAddress.valueOf(session.getToIP());
                    // ToDo : Right now considering only from IP, can consider both from/to IP
                    if(subnetListToFilter.contains(fromIp)) {
                        continue;
                    } else {
                        allSessions.remove(session);
                    }
                }
            }
        }

        for (SessionTableDTO session : allSessions) {
            idSessionMap.put(session.getId(), session);
        }
        return idSessionMap;
    }


    protected boolean sameSubnet(String ip1, String ip2, String mask) {
        return ip1.equals(ip2); // ToDo: Fix me 
    }

    /**
     * Replaces the map that every later add and lookup uses, including the cache builder's writes.
     */
    protected void setIngressMap(Map<String, Cache<String, Long>> map) {
        this.dpFlowMapIngress = map;
    }

    protected void setEgressMap(Map<String, Cache<String, Long>> map) {
        this.dpFlowMapEgress = map;
    }

	/**
	 * Only flows passing considerFlow are recorded. The source dpid goes to the ingress cache and
	 * table and the destination dpid to the egress ones, with UNKNOWN skipping that direction; the
	 * cache is updated before the database write.
	 */
	@Override
	public void add(Flow flow) {
		LOGGER.debug("Flow added notification received");
        if (!considerFlow(flow)) {
            return;
        }
		String sessionId = flow.getSessionId();
		String srcDpid = flow.getSourceDpid();
		if (!srcDpid.equals("UNKNOWN")) {
			addToDpidSessionMap(srcDpid, sessionId, dpFlowMapIngress);
            writeToIngressDpidSessionTable(srcDpid, sessionId);
		}

		String destDpid = flow.getDestinationDpid();
		if (!destDpid.equals("UNKNOWN")) {
			addToDpidSessionMap(destDpid, sessionId, dpFlowMapEgress);
            writeToEgressDpidSessionTable(destDpid, sessionId);
		}

        // The team event is sent whenever the HA service reports a team, carrying both dpids as
        // given, UNKNOWN included.
        if (lyncHAService.isTeamed()) {
            TeamTopologyEvent topologyEvent = new TeamTopologyEvent(sessionId, srcDpid, destDpid, TeamTopologyEvent.Type.ADD);
            lyncHAService.publish(topologyEvent);
        }

        LOGGER.debug("dpFlowMapIngress size: [{}], dpFlowMapEgress size: [{}]", dpFlowMapIngress.size(), dpFlowMapEgress.size());
    }

	/**
	 * 
	 * Method which adds the given Dpid and its session ids into destMap
	 * 
	 * @param dpid
	 * @param sessionIds
	 * @param destMap
	 */
	void addToDpidSessionMap(String dpid, Set<String> sessionIds,
			Map<String, Cache<String, Long>> destMap) {

		// A null set or dpid adds nothing, but an empty set still creates an empty cache for the
		// dpid.
		if (sessionIds == null || dpid == null) {
			return;
		}

		// Doing the check and the put under the map's lock stops two first writers for one dpid
		// from each building a cache and one replacing the other, which would lose its entries.
		// The get after the block needs no lock because the shown code never removes a dpid's
		// cache.
		synchronized (destMap) {
			if (!destMap.containsKey(dpid)) {
	            Cache<String, Long> newCache = buildTTLCache();
				destMap.put(dpid, newCache);
			}
		}

		Cache<String, Long> cache = destMap.get(dpid);
		for (String id : sessionIds) {
			// Every id gets the current time, so ids restored from the database start a full
			// 24-hour expiry afresh.
			cache.put(id, System.currentTimeMillis());
		}
    }

	void addToDpidSessionMap(String dpid, String sessionId,
		Map<String, Cache<String, Long>> destMap) {

		// This single-id form follows the same null rules and lock as the set form above.
		if (sessionId == null || dpid == null) {
			return;
		}

		synchronized (destMap) {
			if (!destMap.containsKey(dpid)) {
				Cache<String, Long> newCache = buildTTLCache();
				destMap.put(dpid, newCache);
			}
		}

		destMap.get(dpid).put(sessionId, System.currentTimeMillis());
	}

	/**
	 * Expiry counts from an entry's last write, not its last read, and no size bound is set.
	 */
	private Cache<String, Long> buildTTLCache() {

		return CacheBuilder.newBuilder()
				.expireAfterWrite(TTL,TimeUnit.SECONDS).build();

	}

	/**
	 * Database failures are logged and swallowed, so the cache entry already added stays even when
	 * storing fails.
	 */
	void writeToIngressDpidSessionTable(String dpid, String sessionId) {
        try {
            this.dpidSessionDatabaseService.addIngressDpidSession(dpid, sessionId);
        } catch (Exception e) {
            LOGGER.error("exception while writing to ingress dpid session table {}", e.getMessage());
        }
    }

	void writeToEgressDpidSessionTable(String dpid, String sessionId) {
        try {
            this.dpidSessionDatabaseService.addEgressDpidSession(dpid, sessionId);
        } catch (Exception e) {
            LOGGER.error("exception while writing to egress dpid session table {}", e.getMessage());
        }
    }

    /**
     * Only flows whose DSCP remarking result is SUCCESS and that are not marked reverse are
     * recorded.
     */
    boolean considerFlow(Flow flow) {
        return flow.getResult() == DscpRemarkingResult.SUCCESS && !flow.isReverse();
    }

    /**
     * Exceptions pass to the caller; in TopologyCacheBuilder the first failing dpid ends the whole
     * rebuild.
     */
    Set<String> readIngressSessionForDpid(String dpid) throws Exception {
        return this.dpidSessionDatabaseService.getIngressSessionsForDpid(dpid);
    }

    Set<String> readEgressSessionForDpid(String dpid) throws Exception {
        return this.dpidSessionDatabaseService.getEgressSessionsForDpid(dpid);
    }

	/**
	 * Overwrites the user's file with location, because FileWriter truncates any earlier content.
	 * A user name that resolves outside PATH is refused with only a log line, and IO errors are
	 * logged, not thrown, so the caller gets no sign of failure.
	 */
	public void saveNodeLocation(String location, String user) {
		LOGGER.debug("Save User is {}",user);
		String path = PATH + user+"_nodeLocation.txt";
		try {
			File file = resolveNodeLocationFile(user);
			if (file == null) {
				LOGGER.error("Invalid node location file path {}", path);
				return;
			}

			// if file doesnt exists, then create it
			if (!file.exists()) {
				// Creates PATH and any missing parents on the first save.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(location);
			bw.close();

		} catch (IOException e) {
			LOGGER.error("Error in creating or writing to file {}",path);
		} 
	}

	/**
	 * Returns the stored text with its line breaks removed, since lines are appended without
	 * separators. Returns "[]" when the name resolves outside PATH, the file is absent, the
	 * content is under 3 characters, or reading fails.
	 */
	public String getNodeLocation(final String user) {
		LOGGER.info("Get User is {}",user);
		BufferedReader br = null;
		String path = PATH + user+"_nodeLocation.txt";
		try {
			File file = resolveNodeLocationFile(user);
			if (file == null) {
				LOGGER.error("Invalid node location file path {}", path);
				return "[]";
			}
			if(!(file.exists())){
				LOGGER.debug("Location's info file does not exist, may be this is first time load");
				return "[]";
			}
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			StringBuilder sb = new StringBuilder();

			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}

			// Example: a file holding [] (length 2) or nothing (length 0) yields "[]", while any 3
			// or more characters come back as read.
			if(sb.length()<3){
				return "[]";
			}

			return sb.toString();

		} catch (IOException e) {
			LOGGER.error("Error in reading from the node location info file with exception {}",e);
			return "[]";

		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				
			}
		}
	}

	/**
	 * Both the base and the candidate are made canonical, which resolves .. and symbolic links,
	 * and the result must lie strictly inside the base. A user of ../x resolves beside the
	 * directory, fails the test and gives null. Adding the separator makes a sibling directory
	 * whose name merely starts with the base name fail the test too.
	 */
	private File resolveNodeLocationFile(String user) throws IOException {
		File base = new File(PATH).getCanonicalFile();
		File file = new File(base, user + "_nodeLocation.txt").getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return file;
	}

	private void setDpidSessionDbSvcNull() {
		dpidSessionDatabaseService = null;
	}

	/**
	 * Method to verify if all the services that the topology component is
	 * dependent on are available.
	 * 
	 * @return a message naming the problem if any of the services is not
	 *         available, otherwise null
	 */
	private String areServicesHealthy() {
		String healthy = null;
		
		// healthService and locBWQoSService are not part of this check.
		if ((networkService == null) || (sessionService == null)
				|| (networkTopologyService == null)
				|| (dpidSessionDatabaseService == null)
				|| (appService == null) || (lyncHAService == null)) {
			healthy = "Aruba Optimizer App Topology component dependent service not available";
		}
		return healthy;
	}



	// SCR Methods
		
	/**
	 * Retrieve the Lync Network Service.
	 * 
	 * @return The {@link #networkService}.
	 */
	public VegaNetworkService getNetworkService() {
		return this.networkService;
	}

	/**
	 * Sets the Lync Network Service.
	 * 
	 * @param networkService
	 *            The networkService to set.
	 */
	public void setNetworkService(VegaNetworkService networkService) {
		this.networkService = networkService;
	}
	
	/**
	 * Retrieve the Session Service.
	 * 
	 * @return The {@link #sessionService}.
	 */
	public LyncSessionService getSessionService() {
		return this.sessionService;
	}

	/**
	 * Sets the Session Service.
	 * 
	 * @param sessionService
	 *            The sessionService to set.
	 */
	public void setSessionService(LyncSessionService sessionService) {
		this.sessionService = sessionService;
	}
		
	/**
	 * 
	 * Retrieve the VEGA Topology Service.
	 * 
	 * @return The {@link #networkTopologyService}.
	 */
	public TopologyViewerService getNetworkTopologyService() {
		return networkTopologyService;
	}

	/**
	 * Sets the VEGA Topology Service.
	 * 
	 * @param networkTopologyService
	 *            The networkTopologyService to set
	 */
	public void setNetworkTopologyService(
			TopologyViewerService networkTopologyService) {
		this.networkTopologyService = networkTopologyService;
	}
	
	/**
	 * 
	 * Retrieve the Dpid Session Database Service.
	 * 
	 * @return The {@link #dpidSessionDatabaseService}.
	 */
	public DpidSessionDatabaseService getDpidSessionDatabaseService() {
		return dpidSessionDatabaseService;
	}

	/**
	 * Sets the Dpid Session Database Service.
	 * 
	 * @param dpidSessionDatabaseService
	 *            The dpidSessionDatabaseService to set
	 */
	public void setDpidSessionDatabaseService(
			DpidSessionDatabaseService dpidSessionDatabaseService) {
		this.dpidSessionDatabaseService = dpidSessionDatabaseService;
	}
	
	/**
	 * 
	 * Retrieve the HA Service.
	 * 
	 * @return The {@link #lyncHAService}.
	 */
	public LyncHAService getLyncHAService() {
		return lyncHAService;
	}

	/**
	 * Sets the HA Service.
	 * 
	 * @param lyncHAService
	 *            The lyncHAService to set
	 */
	public void setLyncHAService(
			LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}
	
	/**
	 * 
	 * Retrieve Application Service.
	 * 
	 * @return The {@link #appService}.
	 */
	public AppService getAppService() {
		return appService;
	}

	/**
	 * Sets the Application Service.
	 * 
	 * @param appService
	 *            The appService to set
	 */
	public void setAppService(
			AppService appService) {
		this.appService = appService;
	}
	
	/**
	 * 
	 * Retrieve Health Service.
	 * 
	 * @return The {@link #healthService}.
	 */
	public HealthService getHealthService() {
		return healthService;
	}

	/**
	 * Sets the Health Service.
	 * 
	 * @param healthService
	 *            The healthService to set.
	 */
	public void setHealthService(
			HealthService healthService) {
		this.healthService = healthService;
	}

	/**
	 * 
	 * Retrieve LocationBWQosService.
	 * 
	 * @return The {@link #locBWQoSService}.
	 */
	public LocationBWQosService getLocBWQoSService() {
		return locBWQoSService;
	}

	/**
	 * Sets the LocationBWQosService.
	 * 
	 * @param locBWQoSService
	 *            The locBWQoSService to set.
	 */
	public void setLocBWQoSService(
			LocationBWQosService locBWQoSService) {
		this.locBWQoSService = locBWQoSService;
	}

	
	/**
	 * SCR bind and unbind pairs for the dynamic references: each bind replaces the held service
	 * outright.
	 */
	protected void bindNetworkService(VegaNetworkService networkService) {
		this.networkService = networkService;
	}

	/**
	 * The field is cleared only when the departing service is the one held, so a replacement bound
	 * before the old one's unbind is kept.
	 */
	protected void unbindNetworkService(VegaNetworkService service) {
		if (networkService == service) {
			networkService = null;
		}
	}
	
	protected void bindSessionService(LyncSessionService sessionService) {
		this.sessionService = sessionService;
	}

	protected void unbindSessionService(LyncSessionService service) {
		if (sessionService == service) {
			sessionService = null;
		}
	}
	
	protected void bindNetworkTopologyService(
			TopologyViewerService networkTopologyService) {
		this.networkTopologyService = networkTopologyService;
	}

	protected void unbindNetworkTopologyService(
			TopologyViewerService service) {
		if (networkTopologyService == service) {
			networkTopologyService = null;
		}
	}
	
	protected void bindDpidSessionDatabaseService(
			DpidSessionDatabaseService dpidSessionDatabaseService) {
		this.dpidSessionDatabaseService = dpidSessionDatabaseService;
	}

	protected void unbindDpidSessionDatabaseService(
			DpidSessionDatabaseService service) {
		if (dpidSessionDatabaseService == service) {
			dpidSessionDatabaseService = null;
		}
	}
	
	protected void bindLyncHAService(
			LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void unbindLyncHAService(
			LyncHAService service) {
		if (lyncHAService == service) {
			lyncHAService = null;
		}
	}
		
	protected void bindAppService(
			AppService appService) {
		this.appService = appService;
	}

	protected void unbindAppService(
			AppService service) {
		if (appService == service) {
			appService = null;
		}
	}

	protected void bindHealthService(
			HealthService healthService) {
		this.healthService = healthService;
	}

	protected void unbindHealthService(
			HealthService service) {
		if (healthService == service) {
			healthService = null;
		}
	}

	protected void bindLocBWQoSService(LocationBWQosService locBWQoSService) {
		this.locBWQoSService = locBWQoSService;
	}

	protected void unbindLocBWQoSService(LocationBWQosService service) {
		if (locBWQoSService == service) {
			locBWQoSService = null;
		}
	}

	 
	/**
	 * Reports critical with the message from areServicesHealthy while a checked dependency is
	 * missing, and healthy otherwise; it is added in activate and removed in deactivate under the
	 * same id.
	 */
	class HealthMonitor implements HealthMonitorable{

		public String id() {
			return APP_COMPONENT_ID;
		}

		public Health health() {
			String healthMsg = areServicesHealthy();
			if(healthMsg == null || healthMsg.length() == 0) {
				return Health.healthy(); 
			} else {
				return Health.critical(healthMsg);
			}
		}
    }
    
    /**
	 * 
	 * This class runs as a separate thread to build of the cache required for
	 * getting all the ingress and egress dpid session when server comes up.
	 * 
	 */
	class TopologyCacheBuilder implements Runnable {
		
		/**
		 * Runs once after activation. It collects device dpids under the topology service lock,
		 * then loads each dpid's stored ingress and egress session ids into the caches. Any
		 * exception, including a database failure for a single dpid, ends the whole pass, and
		 * entries already loaded stay. Flows arriving meanwhile go through add concurrently, and
		 * both paths share addToDpidSessionMap and its lock.
		 */
		@Override
		public void run() {
			LOGGER.info("Topology cache builder thread started");
			try {
				Set<String> sessionIds = null;
				Set<DataPathId> datapaths = new HashSet<DataPathId>();

				synchronized(networkTopologyService) {
					for (NetworkElement element  : networkTopologyService.getNodes()) {
						if (!(element instanceof Device)) {
							continue;
						}
						Device device = (Device) element;
						DataPathId datapath = device.dpid();
						if (datapath == null) {
							continue;
						}
						datapaths.add(datapath);
					}
				}
				
				for (DataPathId datapath : datapaths) {
					String dpid = datapath.toString();
					// Build the ingress cache
					sessionIds = readIngressSessionForDpid(dpid);
					addToDpidSessionMap(dpid, sessionIds, dpFlowMapIngress);
					
					// Build the egress cache
					sessionIds = readEgressSessionForDpid(dpid);
					addToDpidSessionMap(dpid, sessionIds, dpFlowMapEgress);
				}
				LOGGER.info("dpFlowMapIngress size: [{}], dpFlowMapEgress size: [{}]", dpFlowMapIngress.size(), dpFlowMapEgress.size());
			} catch (InterruptedException ie) {
				LOGGER.warn("Topology Manager cache builder thread interrupted...exiting");
			} catch (Exception e) {
				LOGGER.error("Exception in Topology Manager cache builder thread: {}", e.getMessage());
			}
			LOGGER.info("Topology cache builder thread ended");
		}
	}
}
