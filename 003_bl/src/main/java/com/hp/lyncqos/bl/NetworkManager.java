package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.FlowChangeListener;
import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.StaticQosNetworkService;
import com.hp.lyncqos.api.UninstallAppService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.bl.util.TableIdSelector;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.Health;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dao.DataStoreService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.tuple.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OPTIONAL policy lets the component activate without any configuration, in which case
 * parseProps falls back to the defaults.
 */
@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService , DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {
	private static final String TAG_SEPARATOR = "_";
	private static final String EMPTY_STR = "";
	public static final String LYNC_QOS_APP_NAME = "Aruba Optimizer App";
	private static final String APP_ID = NetworkManager.class.getCanonicalName();
	/**
	 * This is a fraction of capacity; for example, 0.90 of 200 licenses is 180.
	 */
	private static final double WARNING_LICENSE_NINTY_PERCENT = 0.90;

	/**
	 * This resolves to "_REVERSE".
	 */
	public static final String REVERSE_TAG = TAG_SEPARATOR + "REVERSE";

	private static final String TCP_PROTOCOL = "TCP-PASS";
	private static final String UDP_PROTOCOL = "UDP";

	public static final int COOKIE = 39321;
	/**
	 * In OpenFlow a timeout of 0 means the entry never expires, so flows carry no hard timeout.
	 */
	private static final int HARD_TIMEOUT = 0;
	private static final int IDLE_TIMEOUT_DEFAULT = 60;
	/**
	 * A value of 0 turns off idle expiry entirely.
	 */
	private static final int IDLE_TIMEOUT_INFINITE = 0;
	public static final int BARRIER_TIMEOUT = 2000;


	private static final int BE_TURN_OFF = 0x40;
	/**
	 * Session flows at 35010 sit just above control flows at 35000, and both sit above hardphone
	 * flows at 30000. OpenFlow applies the highest-priority entry when several match.
	 */
	static final int FLOW_ENTRY_VEGA_PRIO = 35010;
	private static final int FLOW_ENTRY_VEGA_CONTROL_PRIO = 35000;
	private static final int FLOW_ENTRY_VEGA_HARDPHONE_PRIO = 30000;

	/**
	 * The annotated constant is the configuration key, and intValue is its default, 60 seconds.
	 */
	@Property(intValue = IDLE_TIMEOUT_DEFAULT, description = "Flow Idle Timeout (in seconds)")
	private static final String IDLE_TIMEOUT_DEFAULT_DESC = "NetworkManager.flow.idletimeout.interval";
	private volatile int IDLE_TIMEOUT = IDLE_TIMEOUT_DEFAULT;

	private TableIdSelector tableIdSelector;

	private boolean overGraceReached = false;

	private boolean licenseWarningZone = false;

	/**
	 * SEND_FLOW_REM asks the switch to report each removed or expired flow back to the controller.
	 */
	private static final Set<FlowModFlag> FLAGS = EnumSet.of(
			FlowModFlag.SEND_FLOW_REM);

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

	/**
	 * DYNAMIC references can be rebound while the component is running, which is why these fields
	 * are volatile.
	 */
	@Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ControllerService controllerService;

	@Reference(name = "VegaFlowClass", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile VegaFlowClass vegaFlowClass;

	@Reference(name = "NodeManagerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile NodeService nodeService;

	@Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile AppService appService;

	@Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile SessionQueryService sessionQueryService;


	@Reference(name = "CACService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile CACService cacSvc;

	@Reference(name="SessionBandwidthService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	volatile SessionBandwidthService sessionBWSvc;

	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY, policy=ReferencePolicy.DYNAMIC)
	private volatile CoordinationService coordinationService = null;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile FlowQueryService flowQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SettingsService settingsService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile GatewayRegistrationService gatewayService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile VegaLicensingService licensingService;


	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncServerRegistrationService serverRegistrationService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile UninstallAppService uninstallAppService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService haSvc;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile UserGroupService userGrpService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LdapProfileService ldapProfileService;

	@Reference(policy= ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	volatile DeviceOwnerService devOwnerService;

	@Reference(name="HealthService", policy = ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	volatile HealthService healthService;

	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	volatile DataStoreService dataStoreService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile StaticQosNetworkService staticQosNetworkService;


	private String SWITCH_ADDED_TEMPLATE = "Switch added/connected. Data path ID: %s, IP Address: %s";
	private String SESSION_PREEMPTED_TEMPLATE = "Switch flow table full. Caller Priority:%s, Call Id: %s preempted, Caller IP/Port: %s / %s, Callee IP/Port: %s / %s";
	private String SWITCH_DELETED_TEMPLATE = "Switch deleted/disconnected. Data path ID: %s, IP Address: %s";
	private static final String NETWORK_MGR_SERVICE_ERROR = "Network manager service is in unhealthy state.";
	private static final String FAILED_TO_DELETE_FLOWMOD_IN_DB	= "Failed to delete flowmod for session [%s], ip [%s] in database.";
	private static final String FAILED_TO_CREATE_FLOW_MOD_IN_DB = "Failed to create flowmod for session [%s], ip [%s] in database.";


	private static final String FULL_OPTI_FLOWS_REMOVED = "FULL_OPTI_FLOWS_REMOVED";
	private static final String HALF_OPTI_FLOWS_REMOVED = "HALF_OPTI_FLOWS_REMOVED";
	private static final String NO_FLOWS_REMOVED = "NO_FLOWS_REMOVED";

	private ArrayList<FlowChangeListener> flowChangeListeners = new ArrayList<FlowChangeListener>();

	private Map<String, List<String>> logicMap;

	//ActiveSessions
	private final Set<String> activeSessionsID = new HashSet<>();
	private Map<String, DscpDTO> previousDSCPValues;

	//Policy MatchFields
	private Map<String, Pair<DataPathId, Match>> policyMatchFields = null;
	//Preempt MatchMap
	private Map<String, Pair<DataPathId, Match>> preemptMatchMap = null;
	//Flow DSCP
	private Map<String, DscpDTO> flowDscpCache = null;
	//Default ControlFlows Cache
	private Map<String, Pair<DataPathId, Match>> defaultControlFlows = null;
	//Edge Vlan Forwarding Cache
	private Map<String, Pair<DataPathId, Match>> edgeVlanForwardingCache = null;
	//Hardphone Vlan Forwarding Cache
	private Map<String, Pair<DataPathId, Match>> hardphoneVlanForwardingCache = null;

	//DistributedMap NameSpace
	static final Namespace ACTIVE_SESSIONS_NAME_SPACE = Namespace.valueOf("activeSessionsDistMap");
	static final Namespace FLOW_DSCP_NAME_SPACE = Namespace.valueOf("flowDscpDistCache");
	static final Namespace POLICY_MAT_FLD_NAME_SPACE = Namespace.valueOf("policyMatchFieldsDistCache");
	static final Namespace PREEMPT_MATCH_NAME_SPACE = Namespace.valueOf("preemptMatchMapDistCache");
	static final Namespace DEF_CTRL_FLOWS_NAME_SPACE = Namespace.valueOf("defaultControlFlowsDistCache");
	static final Namespace EDGE_VLAN_FWD_NAME_SPACE = Namespace.valueOf("edgeVlanForwardingDistCache");
	static final Namespace HARD_PHONE_VLAN_NAME_SPACE = Namespace.valueOf("hardphoneVlanFwdDistCache");
	static final Namespace ATOMIC_LOCK = Namespace.valueOf("FLOW_PUSH_LOCK");

	private DistributedMap<String, String> activeSessionsDistMap = null;
	DistributedMap<String, DscpDTO> flowDscpDistCache = null;
	/**
	 * The distributed maps hold Pair<String, String>, whereas the local caches hold DataPathId and
	 * Match.
	 */
	private DistributedMap<String, Pair<String, String>> policyMatchFieldsDistCache = null;
	private DistributedMap<String, Pair<String, String>> preemptMatchMapDistCache = null;
	private DistributedMap<String, Pair<String, String>> defaultControlFlowsDistCache = null;
	private DistributedMap<String, Pair<String, String>> edgeVlanForwardingDistCache = null;
	private DistributedMap<String, Pair<String, String>> hardphoneVlanFwdDistCache = null;

	private EntryListener<String, String> activeSessionListener = new ActiveSessionListener();
	private EntryListener<String, DscpDTO> flowDscpListener = new FlowDscpListener();
	private EntryListener<String, Pair<String, String>> policyMatchFieldsListener = new PolicyMatchFieldsLisenter();
	private EntryListener<String, Pair<String, String>> preemptMatchListener = new PreemptMatchListener();
	private EntryListener<String, Pair<String, String>> defaultControlFlowsListener = new DefaultControlFlowsListener() ;
	private EntryListener<String, Pair<String, String>> edgeVlanForwardingListener = new EdgeVlanForwardingListener();
	private EntryListener<String, Pair<String, String>> hardphoneVlanFwdListener = new HardPhoneVlanFwdListener();

	private final HealthMonitor healthMonitor = new HealthMonitor();
	private ExecutorService deviceOwnerListenerService = null;
	HAEventListener roleChangeListener = null;

	/**
	 * This reads one Java-serialized object and casts it; anything other than a DscpDTO fails with
	 * a ClassCastException.
	 */
	private static final StandardSerializer.ReadStrategy<DscpDTO> dscpStrategy = new StandardSerializer.ReadStrategy<DscpDTO>() {
		@Override
		public DscpDTO read(ObjectInputStream subnetListCache) throws ClassNotFoundException, IOException {
			return (DscpDTO) subnetListCache.readObject();
		}
	};
	final Serializer<DscpDTO> dscpSerializer = StandardSerializer.getInstance(dscpStrategy);
	private static final String GETTING_DISTRIBUTED_MAPS = "Network Manager - Initializing distributed maps failed.";

	protected void setPolicyMatchFields(
			Map<String, Pair<DataPathId, Match>> policyMatchFields) {
		this.policyMatchFields = policyMatchFields;
	}

	protected Map<String, Pair<DataPathId, Match>> getPolicyMatchFields() {
		return policyMatchFields;
	}


	protected void setControllerService(ControllerService controllerService) {
		this.controllerService = controllerService;
	}

	protected void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}


	protected void setFlowQueryService(FlowQueryService flowQueryService) {
		this.flowQueryService = flowQueryService;
	}

	protected void setLyncHaService(LyncHAService haSvc) {
		this.haSvc = haSvc;
	}

	protected void setCACService(CACService cacSvc) {
		this.cacSvc = cacSvc;
	}

	protected void setUserGroupService(UserGroupService ugService) {
		this.userGrpService = ugService;
	}
	
	@Override
	public void addToActiveSessions(String sessionId) {
		// The role is read before the lock is taken. The local set is always updated, but the
		// distributed map is written only when this instance is the leader. Both writes happen
		// under the same lock, so concurrent callers cannot interleave them and the two stay in
		// step.
		SystemRole role = haSvc.getRole();
		synchronized(activeSessionsID) {
			activeSessionsID.add(sessionId);			
			if(role == SystemRole.LEADER) {
				activeSessionsDistMap.put(sessionId, sessionId);
			}
		}		
	}

	@Override
	public void removeFromActiveSessions(String sessionId) {
		// This mirrors addToActiveSessions: the local entry is always removed, and the distributed
		// entry is removed only by the leader. Removing an id that is not present changes nothing.
		SystemRole role = haSvc.getRole();
		synchronized(activeSessionsID) {
			activeSessionsID.remove(sessionId);
			if(role == SystemRole.LEADER) {
				activeSessionsDistMap.remove(sessionId);
			}
		}		
	}

	public List<String> getActiveSessions() {
		List<String> activeSessions = null;
		synchronized (activeSessionsID) {
			// Callers get a copy taken under the lock, so they can iterate it while sessions are
			// added or removed.
			activeSessions = new ArrayList<String>(activeSessionsID);
		}
		return activeSessions;
	}

	private boolean isSessionActive(String sessionId) {
		boolean contains;
		// HashSet is not thread-safe, so even a single lookup goes through the lock.
		synchronized (activeSessionsID) {
			contains = activeSessionsID.contains(sessionId);
		}
		return contains;
	}
	

	private void parseProps(Map<String,Object> properties) {
		// IDLE_TIMEOUT_DEFAULT (60 seconds) is passed as the fallback value. The field is
		// volatile, so a value changed through modified() is seen by other threads.
		IDLE_TIMEOUT = ConfigUtils.readInt(properties, IDLE_TIMEOUT_DEFAULT_DESC, null, IDLE_TIMEOUT_DEFAULT);


		LOGGER.info("NetworkManager:IdleTimeout Set to [{}]", IDLE_TIMEOUT);
	}

	@Modified
	protected void modified(Map<String, Object> properties) {
		parseProps(properties);
	}

	@Activate
	public void activate(Map<String, Object> properties) {
		parseProps(properties);
		LOGGER.info("Activate NetworkManager");
		// A single thread named after this class, created before any of the listeners below are
		// registered.
		deviceOwnerListenerService = Executors.newSingleThreadExecutor(
				NamedThreadFactory.namedThreads(getName()));
		
		if (healthService != null)
			healthService.addHealthMonitor(healthMonitor);
		
		roleChangeListener = new RoleChangeListener();
		if (haSvc != null) {
			haSvc.addHAEventListener(roleChangeListener);
		}
		
		tableIdSelector = new TableIdSelector();
		if(settingsService != null){
			settingsService.addListener(this);
		}
		
		if(serverRegistrationService != null){
			serverRegistrationService.addListener(this);
		}
		
		// Each cache is created only while it is still null, so a map set earlier, for example
		// through setPolicyMatchFields, is kept rather than replaced.
		if (previousDSCPValues == null) {
			// A synchronized map only guards single calls; iterating over it still needs a lock on
			// the map itself.
			previousDSCPValues = Collections.synchronizedMap(new HashMap<String, DscpDTO>());
		}

		if(appService != null){
			appService.addAppEventListener(this);
		}
		
		if(devOwnerService != null){
			devOwnerService.addListener(this);
		}
		
		// ConcurrentSkipListMap rejects null keys and null values, so every entry put into these
		// caches needs both.
		if(policyMatchFields == null) {
			policyMatchFields = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
		}
		
		if(preemptMatchMap == null) {
			preemptMatchMap = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
		}
		
		if(defaultControlFlows == null) {
			defaultControlFlows = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
		}

		if(edgeVlanForwardingCache == null) {
			edgeVlanForwardingCache = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
		}

		if(hardphoneVlanForwardingCache == null) {
			hardphoneVlanForwardingCache = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
		}
		
		if(flowDscpCache == null) {
			flowDscpCache = new ConcurrentSkipListMap<String, DscpDTO>();
		}
		if(logicMap == null) {
			logicMap = new HashMap<String, List<String>>();
			populateLogicMap();
		}
		// The DscpDTO serializer is registered before any map is fetched, so values in
		// flowDscpDistCache can be read as soon as its listener is attached. A map that comes back
		// null is only logged; its field stays null and no listener is registered on it.
		if(coordinationService != null) {
			//Register the DSCP serializer with the Coordination Service
			coordinationService.registerSerializer(dscpSerializer, DscpDTO.class);
			activeSessionsDistMap =  coordinationService.getMap(ACTIVE_SESSIONS_NAME_SPACE);
			if(activeSessionsDistMap == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				activeSessionsDistMap.register(activeSessionListener);
			}
			
			flowDscpDistCache =  coordinationService.getMap(FLOW_DSCP_NAME_SPACE);
			if(flowDscpDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				flowDscpDistCache.register(flowDscpListener);
			}
			
			policyMatchFieldsDistCache =  coordinationService.getMap(POLICY_MAT_FLD_NAME_SPACE);
			if(policyMatchFieldsDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				policyMatchFieldsDistCache.register(policyMatchFieldsListener);
			}

			preemptMatchMapDistCache =  coordinationService.getMap(PREEMPT_MATCH_NAME_SPACE);
			if(preemptMatchMapDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				preemptMatchMapDistCache.register(preemptMatchListener);
			}

			defaultControlFlowsDistCache =  coordinationService.getMap(DEF_CTRL_FLOWS_NAME_SPACE);
			if(defaultControlFlowsDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				defaultControlFlowsDistCache.register(defaultControlFlowsListener);
			}

			edgeVlanForwardingDistCache =  coordinationService.getMap(EDGE_VLAN_FWD_NAME_SPACE);
			if(edgeVlanForwardingDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				edgeVlanForwardingDistCache.register(edgeVlanForwardingListener);
			}

			hardphoneVlanFwdDistCache =  coordinationService.getMap(HARD_PHONE_VLAN_NAME_SPACE);
			if(hardphoneVlanFwdDistCache == null) {
				EventLogUtils.logErrorEvent(String.format(GETTING_DISTRIBUTED_MAPS), EventLogArea.LYNCSERVICE);
			}else {
				hardphoneVlanFwdDistCache.register(hardphoneVlanFwdListener);
			}

			// This runs only after every listener above has been registered. Without a
			// coordination service the distributed maps stay null and only the local cache below
			// is populated.
			clearDistributedCache();
		}

		populateLocalCache();
	}

	private String getName() {
		return this.getClass().getName();
	}

	class RoleChangeListener implements HAEventListener{
		@Override
		public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
			LOGGER.info("Received role change event role [{}], isSelf {}", role.name(), isSelf);
			// Events are ignored unless the instance is teamed. Any LEADER event repopulates the
			// local cache, whatever isSelf says.
			if(!haSvc.isTeamed()) {
				return;
			}
			if(SystemRole.LEADER == role){
				populateLocalCache();
			}
		}

		@Override
		public void statusChange(SystemStatus systemStatus, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
		}

		@Override
		public String getListenerName() {
			return this.getClass().getCanonicalName();
		}
		
	}
	/**
	 * This is registered with the health service in activate and identified by APP_ID.
	 */
	class HealthMonitor implements HealthMonitorable {

		@Override
		public String id() {
			return APP_ID;
		}

		@Override
		public Health health() {
			// A null or empty message means healthy. Any other message is reported as critical,
			// and an error event is logged on every check that finds one.
			String healthMsg = areServicesHealthy();
			if (healthMsg == null || healthMsg.length() == 0)
				return Health.healthy();
			else{
				EventLogUtils.logErrorEvent(String.format(NETWORK_MGR_SERVICE_ERROR), EventLogArea.LYNCSERVICE);
				return Health.critical(healthMsg);
			}
		}

	}


}
