/*
 * Programs OpenFlow entries that rewrite the DSCP of call media and apply a VLAN priority or
 * output queue, records each resulting flow in the flow store, and keeps the caller and callee
 * DSCP status of sessions current. Media flows pass through applyFlow, configureDscpOnDatapathId
 * and pushFlow, and the installed matches are kept in policyMatchFields so deleteFlowEntry can
 * strict-delete them and getSessionIdByMatch can map flow-removed reports back to sessions. A full
 * flow table triggers preemption: sessions in lower classes chosen through logicMap are removed
 * and recorded as best-effort before the flow is pushed again. Static server control and VLAN
 * forwarding entries are added or removed on application lifecycle, settings, server registration
 * and device ownership events. Local caches are mirrored into cluster distributed maps, and remote
 * changes come back through entry listeners, while most switch work is guarded by a mastership
 * check on the datapath.
 */
package com.hp.lyncqos.bl;

import com.hp.api.Id;
import com.hp.api.NotFoundException;
import com.hp.api.ServiceNotAvailableException;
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
import com.hp.lyncqos.bl.util.HardphoneVlans;
import com.hp.lyncqos.bl.util.TableIdSelector;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Gateway;
import com.hp.lyncqos.model.LyncServerEvent;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.SettingsEvent;
import com.hp.lyncqos.model.TeamSessionEvent;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.json.OfJsonFactory;
import com.hp.of.json.OfmFlowModCodec;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.dt.VId;
import com.hp.of.lib.err.ECodeFlowModFailed;
import com.hp.of.lib.err.ErrorType;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.MFieldBasicPort;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.DataPathMessageFuture;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageBatchFuture;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmError;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.app.Health;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dao.DataStoreService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.VlanId;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative services component. The container injects the volatile references below, calls
 * activate once they are bound, modified when configuration changes and deactivate on shutdown.
 * During activate the instance registers itself as device owner, application event, server and
 * settings listener, so those callbacks run on container or service threads at the same time as
 * API calls. For that reason the shared caches are concurrent maps, and writers also synchronize
 * on the map object itself.
 */
@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService , DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {
	private static final String TAG_SEPARATOR = "_";
	private static final String EMPTY_STR = "";
	public static final String LYNC_QOS_APP_NAME = "Aruba Optimizer App";
	private static final String APP_ID = NetworkManager.class.getCanonicalName();
	private static final double WARNING_LICENSE_NINTY_PERCENT = 0.90;

	/**
	 * Evaluates to "_REVERSE", the same suffix that the cache-key code in this class appends as a
	 * literal to mark the reverse direction of a session on a datapath.
	 */
	public static final String REVERSE_TAG = TAG_SEPARATOR + "REVERSE";

	/**
	 * Protocol strings as stored on flows and DTOs. The match builders compare case-insensitively
	 * against "TCP-PASS" and treat every other value as UDP, and fromMatchToFlowDTO writes these
	 * exact strings back when it decodes a match.
	 */
	private static final String TCP_PROTOCOL = "TCP-PASS";
	private static final String UDP_PROTOCOL = "UDP";

	/**
	 * Cookie stamped on every add and strict-delete flow mod built in this class, including the
	 * JSON form that getJsonMatch stores in the distributed caches.
	 */
	public static final int COOKIE = 39321;
	/**
	 * A zero hard timeout means OpenFlow never ages entries out by absolute time. Removal comes
	 * only from the idle timeout or from explicit strict deletes.
	 */
	private static final int HARD_TIMEOUT = 0;
	/**
	 * Media flows default to a 60-second idle timeout, so a switch drops a call's entry after 60
	 * seconds without matching packets and, because FLAGS asks for it, reports the removal. Static
	 * control and VLAN entries use the infinite value 0, which OpenFlow treats as no idle expiry.
	 */
	private static final int IDLE_TIMEOUT_DEFAULT = 60;
	private static final int IDLE_TIMEOUT_INFINITE = 0;
	/**
	 * Wait passed to future.await for confirmed flow mods. When await returns false the code
	 * treats it as no reply from the switch.
	 */
	public static final int BARRIER_TIMEOUT = 2000;


	/**
	 * Sentinel DSCP. When a DTO arrives with this configured DSCP, addFlow and createPreemptedFlow
	 * store the flow with configured DSCP -1 instead.
	 */
	private static final int BE_TURN_OFF = 0x40;
	/**
	 * The priorities are ordered: media flows (35010) sit above server control flows (35000),
	 * which sit above hardphone and edge VLAN forwarding (30000). A packet that matches an
	 * overlapping call rule therefore takes the call rule first. Strict deletes must pass the same
	 * priority the entry was installed with, which is why deleteStaticEntry takes the priority as
	 * an argument.
	 */
	static final int FLOW_ENTRY_VEGA_PRIO = 35010;
	private static final int FLOW_ENTRY_VEGA_CONTROL_PRIO = 35000;
	private static final int FLOW_ENTRY_VEGA_HARDPHONE_PRIO = 30000;

	/**
	 * Configuration property holding the idle timeout. parseProps reads it into IDLE_TIMEOUT on
	 * activate and on modified, and falls back to IDLE_TIMEOUT_DEFAULT when the property is
	 * absent.
	 */
	@Property(intValue = IDLE_TIMEOUT_DEFAULT, description = "Flow Idle Timeout (in seconds)")
	private static final String IDLE_TIMEOUT_DEFAULT_DESC = "NetworkManager.flow.idletimeout.interval";
	/**
	 * Volatile because configuration updates and updateIdleTimeOut write it on one thread while
	 * flow-pushing threads read it when they build flow mods.
	 */
	private volatile int IDLE_TIMEOUT = IDLE_TIMEOUT_DEFAULT;

	/**
	 * Created in activate. It decides per datapath whether the priority action is a VLAN PCP
	 * set-field or a SET_QUEUE action.
	 */
	private TableIdSelector tableIdSelector;

	/**
	 * Latch so the over-grace license event is logged once per crossing.
	 * modifyApplyFlowWithValidLicense clears it whenever a flow with a known source host is
	 * handled under a valid license.
	 */
	private boolean overGraceReached = false;

	/**
	 * Latch for the 90 percent license warning. It is set when the warning is logged and cleared
	 * when usage drops back to 90 percent or less, so the event fires once per crossing.
	 */
	private boolean licenseWarningZone = false;

	/**
	 * SEND_FLOW_REM asks the switch to report each removed entry. getSessionIdByMatch maps those
	 * reports back to a session, and checkIfPreempted filters out the entries that preemption
	 * deleted.
	 */
	private static final Set<FlowModFlag> FLAGS = EnumSet.of(
			FlowModFlag.SEND_FLOW_REM);

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

	/**
	 * Every service reference here is mandatory, unary and dynamic, so the container may swap an
	 * implementation while the component runs, using the bind and unbind methods at the end of the
	 * class. The fields are volatile for that reason. An unbind clears a field only if it still
	 * holds the departing service.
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


	/**
	 * Event log texts. String.format fills each placeholder with the datapath id and switch IP,
	 * or, for preemption, with the priority, call id and both endpoints taken in
	 * selectivePreemption.
	 */
	private String SWITCH_ADDED_TEMPLATE = "Switch added/connected. Data path ID: %s, IP Address: %s";
	private String SESSION_PREEMPTED_TEMPLATE = "Switch flow table full. Caller Priority:%s, Call Id: %s preempted, Caller IP/Port: %s / %s, Callee IP/Port: %s / %s";
	private String SWITCH_DELETED_TEMPLATE = "Switch deleted/disconnected. Data path ID: %s, IP Address: %s";
	private static final String NETWORK_MGR_SERVICE_ERROR = "Network manager service is in unhealthy state.";
	private static final String FAILED_TO_DELETE_FLOWMOD_IN_DB	= "Failed to delete flowmod for session [%s], ip [%s] in database.";
	private static final String FAILED_TO_CREATE_FLOW_MOD_IN_DB = "Failed to create flowmod for session [%s], ip [%s] in database.";


	/**
	 * Outcomes reported by removeFlowTableFull. preemptSession compares against the same literal
	 * strings, so renaming one side breaks the comparison.
	 */
	private static final String FULL_OPTI_FLOWS_REMOVED = "FULL_OPTI_FLOWS_REMOVED";
	private static final String HALF_OPTI_FLOWS_REMOVED = "HALF_OPTI_FLOWS_REMOVED";
	private static final String NO_FLOWS_REMOVED = "NO_FLOWS_REMOVED";

	/**
	 * Guarded by synchronized(this) in the register, unregister and notify methods. deactivate
	 * sets it to null, and after that notifyFlowAdd skips notification.
	 */
	private ArrayList<FlowChangeListener> flowChangeListeners = new ArrayList<FlowChangeListener>();

	/**
	 * Preemption table filled by populateLogicMap. The key is the priority_media class of the
	 * session whose push hit a full table. The value lists the priority_media classes it may
	 * evict, in the order handleSessionMedia tries them.
	 */
	private Map<String, List<String>> logicMap;

	//ActiveSessions
	private final Set<String> activeSessionsID = new HashSet<>();
	/**
	 * Latest DSCP and VLAN PCP per media type value. setDSCPValues writes it, and only for CONTROL
	 * and BEST_EFFORT. Every best-effort fallback in this class reads the BEST_EFFORT entry and
	 * uses DefaultDSCP and DefaultVlanPcp when that entry is missing.
	 */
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
	/**
	 * Cluster-wide map names. The local caches declared above have counterparts in these
	 * namespaces: active session ids, flow DSCP, installed media matches (policy), preempted
	 * matches, server control entries, edge VLAN entries and hardphone VLAN entries.
	 */
	static final Namespace FLOW_DSCP_NAME_SPACE = Namespace.valueOf("flowDscpDistCache");
	static final Namespace POLICY_MAT_FLD_NAME_SPACE = Namespace.valueOf("policyMatchFieldsDistCache");
	static final Namespace PREEMPT_MATCH_NAME_SPACE = Namespace.valueOf("preemptMatchMapDistCache");
	static final Namespace DEF_CTRL_FLOWS_NAME_SPACE = Namespace.valueOf("defaultControlFlowsDistCache");
	static final Namespace EDGE_VLAN_FWD_NAME_SPACE = Namespace.valueOf("edgeVlanForwardingDistCache");
	static final Namespace HARD_PHONE_VLAN_NAME_SPACE = Namespace.valueOf("hardphoneVlanFwdDistCache");
	static final Namespace ATOMIC_LOCK = Namespace.valueOf("FLOW_PUSH_LOCK");

	/**
	 * Distributed counterparts of the local caches. Match values are stored as (dpid text, JSON
	 * flow mod) pairs rather than Match objects, and getJsonMatch and getMatchJson convert in each
	 * direction. A field stays null when getMap returned null in activate, and some writers below
	 * check for that.
	 */
	private DistributedMap<String, String> activeSessionsDistMap = null;
	DistributedMap<String, DscpDTO> flowDscpDistCache = null;
	private DistributedMap<String, Pair<String, String>> policyMatchFieldsDistCache = null;
	private DistributedMap<String, Pair<String, String>> preemptMatchMapDistCache = null;
	private DistributedMap<String, Pair<String, String>> defaultControlFlowsDistCache = null;
	private DistributedMap<String, Pair<String, String>> edgeVlanForwardingDistCache = null;
	private DistributedMap<String, Pair<String, String>> hardphoneVlanFwdDistCache = null;

	/**
	 * Listeners registered in activate and removed in deactivate. Each one ignores events raised
	 * by this node, whose local cache already holds the change, and applies remote events to the
	 * matching local cache.
	 */
	private EntryListener<String, String> activeSessionListener = new ActiveSessionListener();
	private EntryListener<String, DscpDTO> flowDscpListener = new FlowDscpListener();
	private EntryListener<String, Pair<String, String>> policyMatchFieldsListener = new PolicyMatchFieldsLisenter();
	private EntryListener<String, Pair<String, String>> preemptMatchListener = new PreemptMatchListener();
	private EntryListener<String, Pair<String, String>> defaultControlFlowsListener = new DefaultControlFlowsListener() ;
	private EntryListener<String, Pair<String, String>> edgeVlanForwardingListener = new EdgeVlanForwardingListener();
	private EntryListener<String, Pair<String, String>> hardphoneVlanFwdListener = new HardPhoneVlanFwdListener();

	/**
	 * Registered with the health service in activate. It reports health from areServicesHealthy.
	 */
	private final HealthMonitor healthMonitor = new HealthMonitor();
	/**
	 * Single-thread executor created in activate, so device ownership events are handled one at a
	 * time, in arrival order, away from the notifying thread.
	 */
	private ExecutorService deviceOwnerListenerService = null;
	HAEventListener roleChangeListener = null;

	/**
	 * Reads a DscpDTO back with Java serialization. activate registers the serializer built from
	 * it with the coordination service, so flowDscpDistCache can carry DscpDTO values, and
	 * deactivate unregisters it.
	 */
	private static final StandardSerializer.ReadStrategy<DscpDTO> dscpStrategy = new StandardSerializer.ReadStrategy<DscpDTO>() {
		@Override
		public DscpDTO read(ObjectInputStream subnetListCache) throws ClassNotFoundException, IOException {
			return (DscpDTO) subnetListCache.readObject();
		}
	};
	final Serializer<DscpDTO> dscpSerializer = StandardSerializer.getInstance(dscpStrategy);
	private static final String GETTING_DISTRIBUTED_MAPS = "Network Manager - Initializing distributed maps failed.";

	/**
	 * Replaces the installed-match cache. activate keeps a map set here rather than creating a new
	 * one, because it creates caches only while they are still null.
	 */
	protected void setPolicyMatchFields(
			Map<String, Pair<DataPathId, Match>> policyMatchFields) {
		this.policyMatchFields = policyMatchFields;
	}

	protected Map<String, Pair<DataPathId, Match>> getPolicyMatchFields() {
		return policyMatchFields;
	}


	/**
	 * These setters let collaborators be set directly, outside the container's bind methods; they
	 * write the same volatile fields.
	 */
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
	
	/**
	 * Records an id in the local active set, which is guarded by its own monitor; DSCP status
	 * updates are written only for sessions found in that set. The HA role is read before the lock
	 * is taken. Only the leader writes the distributed map, and other members receive the id
	 * through ActiveSessionListener. Adding an id twice leaves one entry.
	 */
	@Override
	public void addToActiveSessions(String sessionId) {
		SystemRole role = haSvc.getRole();
		synchronized(activeSessionsID) {
			activeSessionsID.add(sessionId);			
			if(role == SystemRole.LEADER) {
				activeSessionsDistMap.put(sessionId, sessionId);
			}
		}		
	}

	/**
	 * Counterpart of addToActiveSessions: the leader also removes the id from the distributed map.
	 * Removing an unknown id changes nothing.
	 */
	@Override
	public void removeFromActiveSessions(String sessionId) {
		SystemRole role = haSvc.getRole();
		synchronized(activeSessionsID) {
			activeSessionsID.remove(sessionId);
			if(role == SystemRole.LEADER) {
				activeSessionsDistMap.remove(sessionId);
			}
		}		
	}

	/**
	 * Returns a copy taken under the lock, so callers such as populateLocalCache can iterate while
	 * other threads add or remove sessions.
	 */
	public List<String> getActiveSessions() {
		List<String> activeSessions = null;
		synchronized (activeSessionsID) {
			activeSessions = new ArrayList<String>(activeSessionsID);
		}
		return activeSessions;
	}

	/**
	 * Checked by the DSCP status updaters. A session missing from the set gets no status write.
	 */
	private boolean isSessionActive(String sessionId) {
		boolean contains;
		synchronized (activeSessionsID) {
			contains = activeSessionsID.contains(sessionId);
		}
		return contains;
	}
	

	/**
	 * ConfigUtils.readInt falls back to 60 when the property is absent. The new value only affects
	 * flow mods built afterwards; entries already installed keep the timeout they were pushed
	 * with.
	 */
	private void parseProps(Map<String,Object> properties) {
		IDLE_TIMEOUT = ConfigUtils.readInt(properties, IDLE_TIMEOUT_DEFAULT_DESC, null, IDLE_TIMEOUT_DEFAULT);


		LOGGER.info("NetworkManager:IdleTimeout Set to [{}]", IDLE_TIMEOUT);
	}

	@Modified
	protected void modified(Map<String, Object> properties) {
		parseProps(properties);
	}

	/**
	 * Order matters here. Caches are created only while still null, so injected maps survive. The
	 * leader then clears the distributed maps, and populateLocalCache refills the local and
	 * distributed state from the database. Clearing after populating would wipe the entries that
	 * were just written.
	 */
	@Activate
	public void activate(Map<String, Object> properties) {
		parseProps(properties);
		LOGGER.info("Activate NetworkManager");
		// The thread is named after this class. deactivate shuts the executor down.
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
		
		// The skip-list maps below allow reads without locking, while writers in this class also
		// synchronize on the map so that the paired local and distributed updates stay together.
		if (previousDSCPValues == null) {
			previousDSCPValues = Collections.synchronizedMap(new HashMap<String, DscpDTO>());
		}

		if(appService != null){
			appService.addAppEventListener(this);
		}
		
		if(devOwnerService != null){
			devOwnerService.addListener(this);
		}
		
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
		// The logic map is built on first activation, and again after deactivate has set it to
		// null.
		if(logicMap == null) {
			logicMap = new HashMap<String, List<String>>();
			populateLogicMap();
		}
		// Without a coordination service the distributed maps stay null and only the local caches
		// are kept.
		if(coordinationService != null) {
			//Register the DSCP serializer with the Coordination Service
			coordinationService.registerSerializer(dscpSerializer, DscpDTO.class);
			activeSessionsDistMap =  coordinationService.getMap(ACTIVE_SESSIONS_NAME_SPACE);
			if(activeSessionsDistMap == null) {
				// A missing map is reported as an error event and left null, and its listener is
				// not registered.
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

			clearDistributedCache();
		}

		populateLocalCache();
	}

	private String getName() {
		return this.getClass().getName();
	}

	/**
	 * HA listener registered in activate. On a standalone system role events are ignored. When
	 * teamed, any event naming LEADER reloads the active sessions and match caches from the
	 * database, whether or not the event is about this instance.
	 */
	class RoleChangeListener implements HAEventListener{
		@Override
		public void roleChange(SystemRole role, boolean isSelf, Id<SystemInformation, UUID> instanceId) {
			LOGGER.info("Received role change event role [{}], isSelf {}", role.name(), isSelf);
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
	 * Reports healthy when areServicesHealthy returns null or an empty string. Otherwise it logs
	 * an error event and reports critical with that message.
	 */
	class HealthMonitor implements HealthMonitorable {

		@Override
		public String id() {
			return APP_ID;
		}

		@Override
		public Health health() {
			String healthMsg = areServicesHealthy();
			if (healthMsg == null || healthMsg.length() == 0)
				return Health.healthy();
			else{
				EventLogUtils.logErrorEvent(String.format(NETWORK_MGR_SERVICE_ERROR), EventLogArea.LYNCSERVICE);
				return Health.critical(healthMsg);
			}
		}

	}

    /**
     * Runs in two passes. First, active sessions from the database are added to the active set,
     * and on the leader also to the distributed map. Second, for each active session, the stored
     * forward flows on datapaths this instance masters are turned back into matches and cached, so
     * strict deletes and flow-removed lookups keep working after a restart or role change. Reverse
     * flows are skipped. A failure on one flow is logged and the loop moves on to the next.
     */
    private void populateLocalCache() {
        try {
            String status =SessionStatus.ACTIVE.getCode();
            List<Session> sessions = sessionQueryService.getSessionsByCallStatus(status);
            for (Session session : sessions) {
                addToActiveSessions(session.getSessionId());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to populate local cache from db {}", e.getMessage());
        }
        
        try {
            List<String> activeSessions = getActiveSessions();
            for (String activeSessionId : activeSessions) {
                if (activeSessionId == null) {
                    continue;
                }
                List<Flow> flows = getAllFlows(activeSessionId);
                if (flows == null || flows.size() == 0) {
                    continue;
                }
                for (Flow f : flows) {
                    try {
                        if (f.isReverse()) {
                            // we are not interested in reverse flows mods
                            continue;
                        }
                        DataPathId dpid = DataPathId.valueOf(f.getSourceDpid());
                        if (dpid != null && haSvc.isMaster(dpid)) {
                            DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
                            // createImmutableMatch rebuilds the same fields
                            // configureDscpOnDatapathId used, and a strict delete needs exactly
                            // those fields to hit the installed entry.
                            Match match = createImmutableMatch(f, dpInfo.negotiated());
                            addMatchForLaterFlowDeletion(dpid, f, match);
                        }
                    } catch(Exception e) {
                        LOGGER.error("Failed to process flow {}", e.getMessage());
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.error("Failed to populate policy match map {}", ex.getMessage());
        }        
        LOGGER.info("Policy Match Fields map populates from database {}",policyMatchFields.keySet());
    }
    
    private Match createImmutableMatch(Flow flow, ProtocolVersion ofProtocolVersion) {
        IpProtocol protocol = flow.getProtocol().equalsIgnoreCase("TCP-PASS") ? IpProtocol.TCP : IpProtocol.UDP;
        OxmBasicFieldType srcPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;
        OxmBasicFieldType dstPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_DST : OxmBasicFieldType.UDP_DST;
        MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_PROTO, protocol))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, srcPortType, PortNumber.valueOf(flow.getSourcePort().intValue())))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, dstPortType, PortNumber.valueOf(flow.getDestinationPort().intValue())));
        if (!flow.getSourceIp().equals("*")) {
            match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(flow.getSourceIp())));
        }
        if (!flow.getDestinationIp().equals("*")) {
            match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_DST, IpAddress.valueOf(flow.getDestinationIp())));
        }
        return match.toImmutable();
    }
    
    /**
     * Only the leader clears the cluster-wide maps, and other nodes leave them untouched. A
     * failure on one map is logged and the remaining maps are still cleared.
     */
    private void clearDistributedCache() {
        if (haSvc.getRole() == SystemRole.LEADER) {
            clearDistributedMap(activeSessionsDistMap);
            clearDistributedMap(flowDscpDistCache);
            clearDistributedMap(policyMatchFieldsDistCache);
            clearDistributedMap(preemptMatchMapDistCache);
            clearDistributedMap(defaultControlFlowsDistCache);
            clearDistributedMap(edgeVlanForwardingDistCache);
            clearDistributedMap(hardphoneVlanFwdDistCache);
        }
    }

    /**
     * A null map, left by a failed getMap, is skipped. ServiceNotAvailableException gets its own
     * warning text; other exceptions share a generic one.
     */
    private void clearDistributedMap(DistributedMap<?, ?> map) {
        if (map == null) {
            return;
        }
        try {
            map.clear();
        } catch (Exception ex) {
            if (ex instanceof ServiceNotAvailableException) {
                LOGGER.warn("clearDistributedCache::ServiceNotAvailableException[{}]",ex.getMessage());
            } else {
                LOGGER.warn("clearDistributedCache::Exception[{}]", ex.getMessage());
            }
        }
    }
    
    /**
     * The classes form one sequence: low, then medium, then high, each taken as
     * applicationsharing, video, audio. Each class maps to every class listed before it. Example:
     * medium_video may evict low_applicationsharing, low_video, low_audio and
     * medium_applicationsharing, while high_audio may evict the eight classes before it.
     * low_applicationsharing maps to an empty list, so it can evict nothing. List order is the
     * order in which preemption tries classes, lowest first.
     */
    private void populateLogicMap() {
        List<String> lapList = new ArrayList<String>();
        List<String> lvList = new ArrayList<String>();
        lvList.add("low_applicationsharing");
        
        List<String> laList = new ArrayList<String>();
        laList.add("low_applicationsharing");
        laList.add("low_video");

        List<String> mapList = new ArrayList<String>();
        mapList.add("low_applicationsharing");
        mapList.add("low_video");
        mapList.add("low_audio");

        List<String> mvList = new ArrayList<String>();
        mvList.add("low_applicationsharing");
        mvList.add("low_video");
        mvList.add("low_audio");
        mvList.add("medium_applicationsharing");
        
        List<String> maList = new ArrayList<String>();
        maList.add("low_applicationsharing");
        maList.add("low_video");
        maList.add("low_audio");
        maList.add("medium_applicationsharing");
        maList.add("medium_video");


        List<String> hapList = new ArrayList<String>();
        hapList.add("low_applicationsharing");
        hapList.add("low_video");
        hapList.add("low_audio");
        hapList.add("medium_applicationsharing");
        hapList.add("medium_video");
        hapList.add("medium_audio");

        List<String> hvList = new ArrayList<String>();
        hvList.add("low_applicationsharing");
        hvList.add("low_video");
        hvList.add("low_audio");
        hvList.add("medium_applicationsharing");
        hvList.add("medium_video");
        hvList.add("medium_audio");
        hvList.add("high_applicationsharing");

        List<String> haList = new ArrayList<String>();
        haList.add("low_applicationsharing");
        haList.add("low_video");
        haList.add("low_audio");
        haList.add("medium_applicationsharing");
        haList.add("medium_video");
        haList.add("medium_audio");
        haList.add("high_applicationsharing");
        haList.add("high_video");

        logicMap.put("low_applicationsharing", lapList);
        logicMap.put("low_video", lvList);
        logicMap.put("low_audio", laList);
        logicMap.put("medium_applicationsharing", mapList);
        logicMap.put("medium_video", mvList);
        logicMap.put("medium_audio", maList);
        logicMap.put("high_applicationsharing", hapList);
        logicMap.put("high_video", hvList);
        logicMap.put("high_audio", haList);        
        
    }
    
    /**
     * Reverses activate. It removes the listeners, stops the owner-event executor, marks health
     * critical if the application is still ACTIVE, and empties the caches. The policy, preempt,
     * DSCP and logic maps are set to null, while the control and VLAN caches are replaced with new
     * empty maps. Distributed map listeners are unregistered, but the map contents are left in the
     * cluster.
     */
    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivate NetworkManager");
        if (haSvc != null) {
            haSvc.removeHAEventListener(roleChangeListener);
            roleChangeListener = null;
        }
        
        try {
            if (deviceOwnerListenerService != null) {
                deviceOwnerListenerService.shutdown();
            }
        } catch(Exception e) {
            LOGGER.error("Failed to shutdown device owner listener {}", e.getMessage());
        }
        
        if  (settingsService != null) {
            settingsService.removeListener(this);
        }
        if (serverRegistrationService != null) {
            serverRegistrationService.removeListener(this);
        }
        
        if (appService != null) {
            Application.State state = appService.state("com.hp.lyncqos");
            LOGGER.info("APP status: {}", state);
            if (state == Application.State.ACTIVE)
            {
                healthService.updateHealth(APP_ID, Health.critical("Network manager service is in unhealthy state."));
            }
            appService.removeAppEventListener(this);
        }
        if (healthService != null) {
            healthService.removeHealthMonitor(APP_ID);
        }
        if (devOwnerService != null) {
            devOwnerService.removeListener(this);
        }
        if (policyMatchFields != null) {
            policyMatchFields.clear(); 
            policyMatchFields=null;
        }
        if (logicMap != null) {
            logicMap.clear();
            logicMap = null;
        }
        if (preemptMatchMap != null) {
            preemptMatchMap.clear();
            preemptMatchMap = null;
        }
        if (defaultControlFlows != null) {
            defaultControlFlows.clear();
            defaultControlFlows = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
        }
        if (edgeVlanForwardingCache != null) {
            edgeVlanForwardingCache.clear();
            edgeVlanForwardingCache = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
        }
        if (hardphoneVlanForwardingCache != null) {
            hardphoneVlanForwardingCache.clear();
            hardphoneVlanForwardingCache = new ConcurrentSkipListMap<String, Pair<DataPathId, Match>>();
        }        
        if (flowDscpCache != null) {
            flowDscpCache.clear();
            flowDscpCache = null;
        }
        flowChangeListeners = null;
        if (coordinationService != null) {
            coordinationService.unregisterSerializer(DscpDTO.class);
            if (flowDscpDistCache != null) flowDscpDistCache.unregister(flowDscpListener);
            if (activeSessionsDistMap != null) activeSessionsDistMap.unregister(activeSessionListener);
            if (policyMatchFieldsDistCache != null) policyMatchFieldsDistCache.unregister(policyMatchFieldsListener);
            if (preemptMatchMapDistCache != null) preemptMatchMapDistCache.unregister(preemptMatchListener);
            if (defaultControlFlowsDistCache != null) defaultControlFlowsDistCache.unregister(defaultControlFlowsListener);
            if (edgeVlanForwardingDistCache != null) edgeVlanForwardingDistCache.unregister(edgeVlanForwardingListener);
            if (hardphoneVlanFwdDistCache != null) hardphoneVlanFwdDistCache.unregister(hardphoneVlanFwdListener);
        }
    }

    
    /**
     * Stores the flow record, notifies listeners and updates the session DSCP status. If parsing
     * the source dpid throws, the leader does this work; if it parses, the instance that masters
     * that datapath does. When neither guard holds on this instance, nothing happens. An unknown
     * session also ends the call without storing anything.
     */
    public void createNewFlow(FlowDTO dto) {
        try {
            Session sessionAssociated = getSessionById(dto);
            if (sessionAssociated == null) {
                return;
            }
            DataPathId fromDpid = null;
            try{
                fromDpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                // datapath not found, so only the leader stores the flow
                if (haSvc.getRole() == SystemRole.LEADER) {
                    Flow flow = addFlow(dto);
                    notifyFlowAdd(flow);
                    updateCallerDscpStatus(sessionAssociated, dto);
                    updateCalleeDscpStatus(sessionAssociated, dto);
                }
            }
            if (fromDpid != null) {
                LOGGER.info("NM: haSvc.isMaster(fromDpid) {} ", haSvc.isMaster(fromDpid) );
            }
            if(fromDpid != null && haSvc.isMaster(fromDpid)){
                LOGGER.info("Adding Flow to DB for DTO Object :"+ dto.toString());
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
                updateCallerDscpStatus(sessionAssociated, dto);
                updateCalleeDscpStatus(sessionAssociated, dto);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: CreateNewFlow()" + e.getMessage());           
        }
    }
    
    /**
     * Unlike createNewFlow, there is no mastership check, and a dpid that cannot be parsed ends
     * the call. Only the caller-side DSCP status is updated.
     */
    @Override
    public void createRoamingFlow(FlowDTO dto) {
        try {
            Session session = getSessionById(dto);
            if (session == null) {
                return;
            }
            DataPathId dpid = null;
            try{
                dpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                // datapath not found, nothing to store
                LOGGER.error("Could not find datapath {}", dto.getSourceDpid());
                return;
            }
            if(dpid != null){
                LOGGER.info("Adding Flow to DB for DTO Object : {}", dto.toString());
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
                updateCallerDscpStatus(session, dto);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: CreateRoamingFlow() - {}", e.getMessage());           
        }
    }
    
    /**
     * Database errors become warning events and are swallowed. The Flow built from the DTO is
     * returned either way, so callers notify listeners even when the insert failed.
     */
    private Flow addFlow(FlowDTO dto) {
        Flow flow = Flow.valueOf(dto);
        try {
            if (dto.getConfiguredDscp() == BE_TURN_OFF) {
               flow.setConfiguredDscp(-1);
            }
            flowQueryService.createAddFlowQuery(flow);
        } catch (RuntimeException re) {
            EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
                    dto.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }
        catch(Exception e){
            EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
                    dto.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }
        return flow;
    }
    
    /**
     * Used during failover. It looks up an existing record with the same source and destination
     * dpids and physical ports, deletes it, and inserts the new one, so the session keeps one
     * record per switch pairing. An unparseable source dpid skips both steps.
     */
    private void findOrCreateFlow(FlowDTO dto) {
        try {
            Session sessionAssociated = getSessionById(dto);
            if (sessionAssociated == null) {
                return;
            }
            DataPathId fromDpid = null;
            try{
            fromDpid = DataPathId.dpid(dto.getSourceDpid());
            }
            catch(Exception e){
                LOGGER.error("findOrCreateFlow {}", e.getMessage());
            }
            if(fromDpid != null){
                // check if it exists
                Flow f = findFlow(dto);
                if(f != null){
                    // found delete it
                    deleteFlow(f);
                }
                // now create it
                LOGGER.info("FlowMod not present in database, creating it");
                Flow flow = addFlow(dto);
                notifyFlowAdd(flow);
            }
        } catch(Exception e){
            LOGGER.warn("Exception: findOrCreateFlow()" + e.getMessage());           
        }
    }

    /**
     * Deletes the database record only; failures are logged and not rethrown.
     */
    void deleteFlow(Flow f) {
        try {
            flowQueryService.createDeleteFlowQuery(f);
        } catch (Exception e) {
            LOGGER.error("Failed to delete flow mod {}", e.getMessage());
        }
    }

    /**
     * Matches on datapath ids and physical ports only, not on IPs or transport ports, and the
     * first hit wins. Returns null when nothing matches or the query throws.
     */
    Flow findFlow(FlowDTO dto) {
        Flow foundFlow = null;
        Flow flow = Flow.valueOf(dto);
        try{
            List <Flow> flows= getAllFlows(dto.getSessionId());
            for(Flow f : flows){
                LOGGER.info("after flow mod {}", f.toFlowDTO().toString());
                  if(f.getSourceDpid().equals(flow.getSourceDpid()) && f.getDestinationDpid().equals(flow.getDestinationDpid()) && f.getSourcePhysicalPort().equals(flow.getSourcePhysicalPort()) && f.getDestinationPhysicalPort().equals(flow.getDestinationPhysicalPort())) {
                    foundFlow = f;
                    break;
                  }
            }
          }catch(Exception e){
              LOGGER.error("findFlow failed {}", e.getMessage());
          }
        return foundFlow;
      }

    /**
     * Returns null when the session is not found or the query throws. Callers treat null as
     * nothing to do.
     */
    private Session getSessionById(FlowDTO dto) {
        Session sessionAssociated = null;
        try {
            sessionAssociated = sessionQueryService.getSessionsbById(dto.getSessionId());
        } catch (Exception e) {
            LOGGER.error("DB Exception: Obtaining the session to update call status. " + e.getMessage());
        }
        return sessionAssociated;
    }
    
    /**
     * Forward DTOs update the caller side; reverse DTOs are left to updateCalleeDscpStatus. The
     * session must be in the active set, and errors are logged rather than rethrown.
     */
    private void updateCallerDscpStatus(Session sessionAssociated, FlowDTO dto) {
        try {
            if (sessionAssociated != null && isSessionActive(sessionAssociated.getSessionId())  && !dto.isReverse()){
                LOGGER.info("FWD Session ID:" + dto.getSessionId() + "Start time:" + sessionAssociated.getCallStart() + "Caller Session Status:" + parseDSCPReason(dto.getResult()).toString());
                updateSessionCallerDSCPStatus(sessionAssociated, parseDSCPReason(dto.getResult()), dto.getSourceDpid(), dto.getSourceSwitchIp());
            }
         } catch (Exception e) {
            LOGGER.error("DB Exception: Updating session caller status. " + e.getMessage());
          }
    }
    
    /**
     * Callee counterpart: only reverse DTOs of active sessions update the callee status.
     */
    private void updateCalleeDscpStatus(Session sessionAssociated, FlowDTO dto) {
        try {
            if (sessionAssociated != null && isSessionActive(sessionAssociated.getSessionId()) && dto.isReverse()){
                LOGGER.info("REVERSE Session ID:" + dto.getSessionId() + "Start time:" + sessionAssociated.getCallStart() +"Callee Session Status:" + parseDSCPReason(dto.getResult()).toString());
                updateSessionCalleeDSCPStatus(sessionAssociated, parseDSCPReason(dto.getResult()), dto.getSourceDpid(), dto.getSourceSwitchIp());
            }
        } catch (Exception e2) {
                LOGGER.error("DB Exception: While updating session callee status. " + e2.getMessage());
            }
    }

    /**
     * Writes the session table first, and a failure there propagates to the caller, which logs it.
     * Standalone, the active-session record is updated directly. When teamed, a copy carrying the
     * new caller status and dpid is published, so team members apply it through the HA service.
     */
    private void updateSessionCallerDSCPStatus(Session session, SessionDSCPStatus status, String dpid, String ip) throws Exception {
        
        sessionQueryService.updateSessionCallerDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        
        if(!haSvc.isTeamed()){
            sessionQueryService.updateActiveSessionCallerDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        }else{
            try{
                Session s= new Session(session);
                s.setCallerDscpStatus(status);
                s.setCallerDpid(dpid);
                publishActiveSessionUpdate(s,TeamSessionEvent.Type.UPDATE_CALLER_ACTIVE_SESSION);
            }catch(Exception e){
                LOGGER.error("Failed to publish {} ", e.getMessage());
            }
        }
    }


    /**
     * Callee mirror of updateSessionCallerDSCPStatus, publishing UPDATE_CALLEE_ACTIVE_SESSION when
     * teamed.
     */
    private void updateSessionCalleeDSCPStatus(Session session, SessionDSCPStatus status, String dpid, String ip) throws Exception {

        sessionQueryService.updateSessionCalleeDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);

        if(!haSvc.isTeamed()){
            sessionQueryService.updateActiveSessionCalleeDSCPStatus(session.getSessionId(), session.getCallStart(), status,dpid,ip);
        }else{
            try{
                Session s= new Session(session);
                s.setCalleeDscpStatus(status);
                s.setCalleeDpid(dpid);
                publishActiveSessionUpdate(s,TeamSessionEvent.Type.UPDATE_CALLEE_ACTIVE_SESSION);
            }catch(Exception e){
                LOGGER.error("Failed to publish {} ", e.getMessage());
            }
        }
    }

    /**
     * Wraps the session copy in a team event of the given type and hands it to the HA service for
     * distribution.
     */
    private void publishActiveSessionUpdate(Session s,TeamSessionEvent.Type type) {

        TeamSessionEvent event = new TeamSessionEvent(s,type);
        haSvc.publish(event);
    }
    
    /**
     * Deletes only database records; switch entries and caches are untouched. Flows whose source
     * dpid is null, empty or "UNKNOWN" are kept, as are flows on datapaths another instance
     * masters. An empty result returns early.
     */
    public void deleteAllFlowsBySession(String sessionId) {

        List<Flow> flowToRemove = new ArrayList<Flow>();
        flowToRemove.addAll(flowQueryService.getFlowsForSession(sessionId));
        if (flowToRemove.isEmpty()) {
            return;
        }
        // Remove from database
        for (Flow flow : flowToRemove) {
            String dpid = flow.getSourceDpid();
            if (dpid != null && !dpid.isEmpty() && !dpid.equalsIgnoreCase("UNKNOWN")) {
                try {
                    if (this.haSvc.isMaster(DataPathId.valueOf(dpid))) {
                        // Remove from database
                        deleteFlowModInDb(flow);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to delete flow from db: {} ", e.getMessage());
                }
            }
        }

    }
    
    private void deleteFlowModInDb(Flow flow) {
        
        try {
            flowQueryService.createDeleteFlowQuery(flow);
        } catch (Exception e) {
            EventLogUtils.logWarnEvent(String.format("Failed to delete flowmod for session [%s], ip [%s] in database.",
                    flow.getSessionId(), flow.getSourceIp()), EventLogArea.LYNCSERVICE);
        }

    }
    
    private void cleanPreemptedFlow(Flow f) {
        
        //Remove from database
        if (f != null) {
            deleteFlowModInDb(f);
        }
    }
    
    /**
     * SUCCESS and HARDPHONE_VLAN map to OK. Every other result, including TABLE_FULL,
     * UNKNOWN_DEVICE and PREEMPTED, maps to FAILED.
     */
    private SessionDSCPStatus parseDSCPReason(DscpRemarkingResult result) {
        
        if (result.equals(DscpRemarkingResult.SUCCESS) || result.equals(DscpRemarkingResult.HARDPHONE_VLAN)) {
            return SessionDSCPStatus.OK;
        } else {
            return SessionDSCPStatus.FAILED;
        }
    }
    
    @Override
    public List<Flow> getAllFlows(String sessionId) throws Exception {
        
        return flowQueryService.createFindFlowsQuery(sessionId, 0L, 0L, 0);
    }
    
    /**
     * Filters by the ordinal of the result, so reordering the DscpRemarkingResult constants
     * changes which stored flows match.
     */
    protected List<Flow> getFlows(DscpRemarkingResult result) throws Exception {
        
        return this.flowQueryService.createFindFlowsQuery(null, 0L, 0L, result.ordinal());
    }
    
    protected List<Flow> getFlowsWithTimeFilter(DscpRemarkingResult result, Long start, Long end) throws Exception {
        
        return this.flowQueryService.createFindFlowsQuery(null, start, end, result.ordinal());
    }
    
    /**
     * Checks the session id again on each returned flow before converting it to a DTO.
     */
    public List<FlowDTO> getSessionFlows(String sessionId) throws Exception {

        List<FlowDTO> flowDtos = new ArrayList<>();
        List<Flow> flows = getAllFlows(sessionId);
        for (Flow storedFlow : flows) {
            if (storedFlow.getSessionId().equals(sessionId)) {
                flowDtos.add(storedFlow.toFlowDTO());
            }
        }
        return flowDtos;
    }
    
    /**
     * @param flow
     *            Flow whose source and destination hosts are looked up
     * @return Pair of the source and destination host nodes
     */
    protected Pair<Node,Node> getHostNodes(Flow flow){
        Pair<Node,Node> hosts=null;
        if(flow==null){
            return null;
        }
        IpAddress ipSrc = IpAddress.valueOf(flow.getSourceIp());
        IpAddress ipDst = IpAddress.valueOf(flow.getDestinationIp());
        Node srcHost = getHostByIpAddress(ipSrc);
        Node dstHost = getHostByIpAddress(ipDst);
        hosts=Pair.valueOf(srcHost,dstHost);
        return hosts;
    }

    /**
     * A null address gives null; otherwise the host is resolved through getHostByIpAddress.
     */
    protected Node getHostNode(String ipAddr) {

        if (ipAddr == null) {
            return null;
        }

        IpAddress ipSrc = IpAddress.valueOf(ipAddr);
        return getHostByIpAddress(ipSrc);
    }

    /**
     * @param host
     *            which paired up with a switch
     * @return Switch connection information for the host
     */
    public Pair<DataPathId,BigPortNumber> getSwitchConnection(Node host){

        // The element id text of the host's location is parsed as the switch dpid, and the
        // interface id supplies the port. A null host gives null, which updateSwitchInfo treats as
        // "leave those fields".
        Pair<DataPathId,BigPortNumber> switchConnection=null;
        if(host==null)
        {
            return null;
        }
        NodeLocation location = host.location();
        String dpId= location.elementId().toString();
        BigPortNumber port= location.interfaceId().port();
        switchConnection=Pair.valueOf(DataPathId.valueOf(dpId),port);
        return switchConnection;

    }

    /*
     * Get the host node for the given IP address of the endpoint
     */
    public Node getHostByIpAddress(IpAddress ipAddress) {
        // NodeService returns candidate nodes for the address. The first one whose ip equals it
        // exactly is used, and null is returned if none does.
        Node host = null;
        Set<Node> nodes = this.nodeService.getNodes(ipAddress);
        for (Node node : nodes) {
            if (node.ip().equals(ipAddress)) {
                host = node;
                break;
            }
        }
        return host;
    }
    
    //Convert Match to Json. this will be used as a value in distributed cache
    private String getJsonMatch(Match match) {
        // The JSON codec encodes whole flow mods, so the match is wrapped in an ADD flow mod with
        // the usual timeouts, cookie and priority; getMatchJson later reads back only the match.
        // Versions above OpenFlow 1.0 also get a table id and an out group. Returns null on
        // failure, and callers then skip the distributed write.
        try{
            OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(match.getVersion(), MessageType.FLOW_MOD);
            TableId tableId = TableId.valueOf(100); // 0x64
            if(match.getVersion().gt(ProtocolVersion.V_1_0)){
            	flowMod.idleTimeout(IDLE_TIMEOUT).
                  hardTimeout(HARD_TIMEOUT).
                  tableId(tableId).
                  bufferId(BufferId.NO_BUFFER).
                  cookie(COOKIE).
                  priority(FLOW_ENTRY_VEGA_PRIO).
                  match(match).
                  outGroup(GroupId.ANY).
                  flowModFlags(FLAGS).
                  command(FlowModCommand.ADD);
            }else{
            	flowMod.idleTimeout(IDLE_TIMEOUT).
                hardTimeout(HARD_TIMEOUT).
                bufferId(BufferId.NO_BUFFER).
                cookie(COOKIE).
                priority(FLOW_ENTRY_VEGA_PRIO).
                match(match).
                flowModFlags(FLAGS).
                command(FlowModCommand.ADD);
            }
            OfmFlowModCodec codec = (OfmFlowModCodec)OfJsonFactory.instance().codec(OfmFlowMod.class);
            return codec.encode(flowMod, true);
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
    
    // convert Json String to Match 
    private Match getMatchJson(String match) {
        // Decodes a flow mod produced by getJsonMatch and keeps only its match. Returns null on
        // failure.
        try{
            OfmFlowModCodec codec = (OfmFlowModCodec)OfJsonFactory.instance().codec(OfmFlowMod.class);
             return codec.decode(match).getMatch();
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        } 
    }
    
    /**
     * Converts a local cache value into the (dpid text, JSON) pair stored in the distributed maps.
     */
    private Pair<String, String> getDpidMatchPair(DataPathId dpid, Match match) {
        try{
            String flowmod =  getJsonMatch(match);
            return Pair.valueOf(dpid.toString(), flowmod);
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        } 
    }
    
    /**
     * Inverse of the private overload, used by the entry listeners. It returns null on any
     * failure, and the listeners skip null.
     */
    Pair<DataPathId, Match> getDpidMatchPair(Pair<String, String> val) {
        try{
            String match = val.getSecond();
            Match m = getMatchJson(match);
            DataPathId dpid = DataPathId.valueOf(val.getFirst());
            
            return Pair.valueOf(dpid,  m);
        } catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Runs with preemptMatchMap locked so the local and distributed copies change together. A null
     * JSON pair leaves the distributed entry unwritten.
     */
    private void addMatchToPreemptMap(String key, DataPathId datapathId, Match match) {
        synchronized (preemptMatchMap) {
            // Add to local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            LOGGER.info("addMatchToPreemptMap key {} val {}", key, flowEntryInfo);
            preemptMatchMap.put(key, flowEntryInfo);
            
            //add to distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                preemptMatchMapDistCache.put(key, entry);
            }

            LOGGER.debug("CAC Adding {} to preemptMap", key);
        }
    }
    
    /**
     * Skipped on non-masters, so a key is removed by the instance that masters the datapath. Key
     * example: session "s1" on dpid D gives "s1D", or "s1D_REVERSE" for a reverse flow.
     */
    protected void removeMatchFromPreemptMap(Flow flow) {
        String key = "";
        
        String srcDpid  = flow.getSourceDpid();
        
        if(!haSvc.isMaster(DataPathId.valueOf(srcDpid))) {
        	return ;
        }
        if (flow.isReverse()) {
            key = flow.getSessionId() + srcDpid + "_REVERSE";
        }
        else {
            key = flow.getSessionId() + srcDpid;
        }
        LOGGER.info("removeMatchFromPreemptMap:: CAC Removing {} from preemptMap", key);
        synchronized (preemptMatchMap) {
            
            preemptMatchMap.remove(key);
            preemptMatchMapDistCache.remove(key);
        }
    }
    
    /**
     * The key is the session id immediately followed by the dpid text, with no separator, plus
     * "_REVERSE" for reverse flows. Besides the match, the desired DSCP and PCP are recorded under
     * the same key in the flow DSCP caches. The distributed maps are written only when they exist.
     */
    protected void addMatchForLaterFlowDeletion(DataPathId datapathId, Flow flow, Match match ) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(policyMatchFields) {
            if (flow.isReverse())
                key = flow.getSessionId() + datapathId.toString() + "_REVERSE";
            else
                key = flow.getSessionId() + datapathId.toString();
            
            // Insert to local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId,  match);
            policyMatchFields.put(key, flowEntryInfo);
            LOGGER.info("addMatchForLaterFlowDeletion key {}, flowEntryInfo {}, flow {}, datapathId {}",
                    new Object[] { key, flowEntryInfo, flow.toFlowDTO().toString(), datapathId.toString() });
            
            // Insert to distributed cache
            if(policyMatchFieldsDistCache != null) {
                Pair<String, String> entry = getDpidMatchPair(datapathId, match);
                if (entry != null) {
                    policyMatchFieldsDistCache.put(key, entry);
                }
            }

            DscpDTO dscpDto = new DscpDTO(null, flow.getDesiredDscp(), flow.getDesiredVlanPcp());
            LOGGER.info("addMatchForLaterFlowDeletion key {}, dscpDto {}", key, dscpDto.toString());
            flowDscpCache.put(key, dscpDto);
            if(flowDscpDistCache != null) {
                flowDscpDistCache.put(key, dscpDto);
            }
        }
    }
    
    /*
     * Remove the cached match of the flow
     */
    protected Pair<DataPathId, Match> removeMatchFromCache(Flow flow) {
        
        // Get the key, find the DpId and Match and use that
        // to delete the previous flow
        String key = "";
        
        // Removes the match and DSCP entries under the same key and returns the removed pair.
        // Returns null when the source dpid is null, empty or "UNKNOWN", or is mastered elsewhere.
        synchronized(policyMatchFields) {
            
            String srcDpid  = flow.getSourceDpid();
            
            if(srcDpid == null || srcDpid.isEmpty() || srcDpid.equalsIgnoreCase("UNKNOWN")) {
            	return null;
            }
            
            if(!haSvc.isMaster(DataPathId.valueOf(srcDpid))) {
            	return null;
            }            
            if (flow.isReverse())
                key = flow.getSessionId() + srcDpid + "_REVERSE";
            else
                key = flow.getSessionId() + srcDpid;
            flowDscpCache.remove(key);
            flowDscpDistCache.remove(key);
            LOGGER.info("removeMatchFromCache Key:{}, Src IP:{}, Dest IP:{}", new Object[] { key, flow.getSourceIp(),
                    flow.getDestinationIp() });
            Pair<DataPathId, Match> ret = policyMatchFields.remove(key);
            policyMatchFieldsDistCache.remove(key);
            return ret;
        }
    }
    
    /**
     * Keys are dpid_server, plus "_REVERSE" when the entry matches the server as source.
     * deleteStaticEntries rebuilds the same keys.
     */
    protected void addStaticControlMatchForLaterFlowDeletion(DataPathId datapathId, String server, Match match, boolean reverse) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(defaultControlFlows) {
            if (reverse)
                key = datapathId.toString() + "_" + server + "_REVERSE";
            else
                key = datapathId.toString() + "_" + server;

            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            defaultControlFlows.put(key, flowEntryInfo);
            //update distributed cache

            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                defaultControlFlowsDistCache.put(key, entry);
            }
        }
    }
    
    /**
     * The key is dpid_vlan. The delete-all path of deleteVlanNoBEEntries splits it on "_" and
     * parses the first part back as the datapath id.
     */
    protected void addStaticVlanEdgeForwardingMatchForLaterFlowDeletion(DataPathId datapathId, Integer vlanID, Match match) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(edgeVlanForwardingCache) {
            key = datapathId.toString() + "_" + vlanID;
            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            edgeVlanForwardingCache.put(key, flowEntryInfo);
            //update distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                edgeVlanForwardingDistCache.put(key, entry);
            }
        }
    }
    
    /**
     * Same dpid_vlan key scheme for hardphone VLANs, read back by deleteHardphoneNoBEEntries.
     */
    protected void addStaticHardphoneForwardingMatchForLaterFlowDeletion(DataPathId datapathId, Integer vlanID, Match match) {

        // For later deletion, we'll need the datapathId and the match.
        String key = "";
        synchronized(hardphoneVlanForwardingCache) {
            key = datapathId.toString() + "_" + vlanID;
            //update local cache
            Pair<DataPathId, Match> flowEntryInfo = Pair.valueOf(datapathId, match);
            hardphoneVlanForwardingCache.put(key, flowEntryInfo);
            //update distributed cache
            Pair<String, String> entry = getDpidMatchPair(datapathId, match);
            if (entry != null) {
                hardphoneVlanFwdDistCache.put(key, entry);
            }
        }
    }
    
    /**
     * Expects two DTOs, forward at index 0 and reverse at index 1. Switch details are filled from
     * the hosts of both source IPs. The switch entries are strict-deleted before the cache entries
     * are dropped, because deleteFlowEntry reads the matches from policyMatchFields.
     */
    @Override
    public void eraseDSCPRewritting(List<FlowDTO> flowDto) {

        Node hostFirst = getHostNode(flowDto.get(0).getSourceIp());
        Node hostSecond = getHostNode(flowDto.get(1).getSourceIp());
        List<FlowDTO> dto = updateFlowDtoWithSwitchConDetails(flowDto, hostFirst, hostSecond);
        Flow flow = Flow.valueOf(dto.get(0));
        Flow revFlow = Flow.valueOf(dto.get(1));

        deleteFlowEntry(flow);
        deleteFlowEntry(revFlow);
        removeMatchFromCache(flow);
        removeMatchFromCache(revFlow);
        removeMatchFromPreemptMap(flow);
        removeMatchFromPreemptMap(revFlow);
    }

    /**
     * Same order as eraseDSCPRewritting for a single flow: switch entry first, then the match and
     * preempt caches.
     */
    @Override
    public void removeFlow(Flow flow) {

        deleteFlowEntry(flow);
        removeMatchFromCache(flow);
        removeMatchFromPreemptMap(flow);
    }

    /**
     * Reprograms a flow and its reverse on one datapath. The forward push is marked
     * source-connected, so its match is cached; the reverse push passes false, so its match is
     * not. Both are treated as ingress for bandwidth accounting, and the forward result is
     * returned.
     */
    @Override
    public Flow addFlow(Session session, Flow flow, DataPathId datapathId) {

        Flow f = this.configureDscpOnDatapathId(datapathId, flow, true, session.getFromURI(), session.getType(),
                null, true, SessionMediaType.getEnum(session.getType()),
                SessionMediaType.getEnum(session.getType()), session.getSessionBandwidth());

        Flow rf = this.configureDscpOnDatapathId(datapathId, flow.createReverseFlow(), false, session.getToURI(),
                session.getType(), null, true, SessionMediaType.getEnum(session.getType()),
                SessionMediaType.getEnum(session.getType()), session.getSessionBandwidth());

        if (f != null && rf != null) {
            LOGGER.debug("Flow programmed successfully on the new LC!");
        }

        return f;
    }

    /**
     * Reads settings with true on every call. A null node passes a null VLAN to the hardphone VLAN
     * check.
     */
    protected boolean hostBelongsToHardphoneVlan(Node node) throws Exception {
        Integer vlan=null;
        SettingsDTO settings = settingsService.getSettings(true);
        HardphoneVlans hdVlans= HardphoneVlans.valueOf(settings.getHardphoneVlans());
        if(node!=null){
            vlan=node.segmentId().value();
        }
        if(hdVlans.contains(vlan)){
            return true;
        }
        return false;
    }

	/**
	 * The egress pair fills the source side of the DTO and the ingress pair the destination side.
	 * A null pair leaves those fields as they were. The switch IP comes from getIpAddressByDpid
	 * and is empty when unknown.
	 */
	protected FlowDTO updateSwitchInfo(FlowDTO dto, Pair<DataPathId, BigPortNumber> egressSwitch, Pair<DataPathId, BigPortNumber> ingressSwitch) {
        if (egressSwitch != null) {
            String dpid = egressSwitch.getFirst().toString();
            String ip = getIpAddressByDpid(dpid);
            dto.setSourceDpid(dpid);
            dto.setSourceSwitchIp(ip);
            dto.setSourcePhysicalPort(egressSwitch.getSecond().toLong());
        }
        if (ingressSwitch != null) {
            String dpid = ingressSwitch.getFirst().toString();
            String ip = getIpAddressByDpid(dpid);
            dto.setDestinationDpid(dpid);
            dto.setDestinationSwitchIp(ip);
            dto.setDestinationPhysicalPort(ingressSwitch.getSecond().toLong());
        }
        
        return dto;
    }

    /**
     * Returns an empty string when the dpid cannot be parsed or the controller does not know it.
     */
    private String getIpAddressByDpid(String dpid) {
        String ip = "";
        try {
            DataPathId dataPathId = DataPathId.valueOf(dpid);
            DataPathInfo dpInfo = controllerService.getDataPathInfo(dataPathId);
            if (dpInfo != null) {
                ip = dpInfo.remoteAddress().toString();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get IP from given dpid {}", dpid);
        }
        return ip;
    }

    /**
     * Check if given node belongs to gateway configuration
     * 
     * @param node - host entity received from NodeManager
     * @return - the Gateway object if host belongs to configuration, or null
     * @throws Exception
     */
    protected Gateway hostBelongsToGatewayConfiguration(Node node) throws Exception {
        // Get all gateways
        List<Gateway> gateways = gatewayService.getAllGateways(false);

        // For each gateway, look at subnet to see if not in a known subnet
        for (Gateway gateway : gateways) {
            // Generate subnet string
            Subnet subnet = Subnet.valueOf(String.format("%s/%s", gateway.getIpAddress(), gateway.getSubnet()));
            if (subnet.contains(node.ip())) {
                return gateway;
            }
        }
        return null;
    }

    /**
     * Configure hosts routers with flow rules
     * 
     * @param flow - Flow object to apply rules
     * @param srcNode - source Node, null means source ip is external
     * @param dstNode - destination Node, null means destination ip is external
     * @param fromURI -
     * @param mediaType -
     * @param bandwidth
     * @throws Exception
     */
    protected void applyFlow(Flow flow, Node srcNode, Node dstNode, String fromURI, String mediaType, Match match,
            double bandwidth, SessionMediaType srcType,
            SessionMediaType dstType) throws Exception {
        // Obtain necessary info from License API
        Integer licensedUsers = licensingService.getTotalLicensedUsers();
        Integer currentUsers = licensingService.getConcurrentUsers();
        // Checks run in order: no license, over grace, no bandwidth, otherwise valid license.
        // Example: with 100 licensed, a grace limit of 110 and 120 concurrent users, the flow
        // becomes an over-grace best-effort flow; with 95 concurrent users and bandwidth available
        // it goes to modifyApplyFlowWithValidLicense. The first three branches only mark the flow
        // with best-effort values and push nothing to a switch.
        Integer graceLimit = licensingService.getGraceExtension();

        // Check if there is no valid license installed
        if (licensedUsers.equals(0)) {
            // Apply No License DSCP
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asNoLicenseFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asNoLicenseFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }

            // Check if concurrent users exceed the grace limit
        } else if (currentUsers > graceLimit) {
            if (!overGraceReached) {
                overGraceReached = true;
                EventLogUtils.logErrorEvent(String.format("License is over grace limit: %s", "Voice Priority Suite"),
                        EventLogArea.LICENSE);
            }
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asOverGraceFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asOverGraceFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        }
        // Check if concurrent users still in range
        else if (!flow.isBandwidthAvailable()) {
            // Apply Bandwidth Exceeded DSCP
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asBandwidthOrCountExceededFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asBandwidthOrCountExceededFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        } else {
            modifyApplyFlowWithValidLicense(flow, srcNode, dstNode, fromURI, mediaType, match, bandwidth, srcType,
                    dstType);
        }

    }

    /**
     * Ingress is the source host's switch, or the gateway's datapath when NodeService does not
     * know the source IP but a gateway covers it; egress is chosen the same way for the
     * destination. An unknown source with no gateway is marked best effort and has no ingress, so
     * nothing is pushed. The ingress push runs first. Its returned flow is pushed again on egress
     * only when the two datapaths differ.
     */
    protected void modifyApplyFlowWithValidLicense(Flow flow, Node srcNode, Node dstNode, String fromURI,
            String mediaType, Match match, double bandwidth, SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {
        // DataPathId to save configured Datapath IDs
        DataPathId egressDpId = null;
        DataPathId ingressDpId = null;

        String srcIp = flow.getSourceIp();
        String dstIp = flow.getDestinationIp();
        Gateway gatewayConfiguration = null;

        // If source is null they must belong to external gateway
        if ((srcNode == null)
                && (gatewayConfiguration = gatewayService.getGatewayByIpAddress(IpAddress.valueOf(srcIp), true)) != null) {
            flow.modifyForGatewayAsIngress(gatewayConfiguration);
            ingressDpId = DataPathId.dpid(gatewayConfiguration.getDpid());
        } else if (srcNode == null) {
            // If source ip doesn't exist in Gateway configuration, but ip
            // presented, we don't know how to
            // deal with such host
            // so it's safe to give no rewriting but BE priority
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            if (beDscp != null) {
                flow.asUnknownHostFlow(beDscp.getDscpValue(), beDscp.getVlanPcp());
            } else {
                flow.asUnknownHostFlow(DefaultDSCP.BEST_EFFORT, DefaultVlanPcp.BEST_EFFORT);
            }
        } else {
            ingressDpId = DataPathId.valueOf(srcNode.location().elementId().toString());

            // Obtain necessary info from License API
            Integer licensedUsers = licensingService.getTotalLicensedUsers();
            Integer currentUsers = licensingService.getConcurrentUsers();

            // Issue a warning if over 90% concurrent users and prevent from
            // reentry
            if (currentUsers > (0.9 * licensedUsers)) {
                if (!licenseWarningZone) {
                    licenseWarningZone = true;
                    EventLogUtils.logWarnEvent(String.format("License is over 90%% limit: %s", "Voice Priority Suite"),
                            EventLogArea.LICENSE);
                }
            } else {
                licenseWarningZone = false;
            }

            // reset the overGraceReached to suppress flag
            overGraceReached = false;
        } // else

        // If destination is null they must belong to external gateway
        if ((dstNode == null)
                && (gatewayConfiguration = gatewayService.getGatewayByIpAddress(IpAddress.valueOf(dstIp), true)) != null) {
            flow.modifyForGatewayAsEgress(gatewayConfiguration);
            egressDpId = DataPathId.dpid(gatewayConfiguration.getDpid());
        } else if (dstNode != null) {
            egressDpId = DataPathId.valueOf(dstNode.location().elementId().toString());
        }

        if (ingressDpId != null) {
            Flow flowModified = configureDscpOnDatapathId(ingressDpId, flow, true, fromURI, mediaType, match, true,
                    srcType, dstType, bandwidth);

            // Setup egress if sources are at different dp id
            if ((egressDpId != null) && (ingressDpId.compareTo(egressDpId) != 0)) {
                configureDscpOnDatapathId(egressDpId, flowModified, true, fromURI, mediaType, match, false, srcType,
                        dstType, bandwidth);
            }
        }

    }

    /**
     * Public entry point. Resolves hosts from the source IPs of the forward (index 0) and reverse
     * (index 1) DTOs, fills in the switch details, then programs both directions.
     */
    @Override
    public List<FlowDTO> dscpRewritting(List<FlowDTO> dto, String fromURI , String mediaType, double bandwidth,
                                        SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {

        Node hostFirst = getHostNode(dto.get(0).getSourceIp());
        Node hostSecond =  getHostNode(dto.get(1).getSourceIp());
        List<FlowDTO> flowDto = updateFlowDtoWithSwitchConDetails(dto, hostFirst, hostSecond);

        return  dscpRewritting(flowDto, fromURI,  mediaType,  null, hostFirst, hostSecond, bandwidth, srcType, dstType);

    }

    /**
     * Same preparation as dscpRewritting, but it reprograms only the directions whose session
     * status is not yet OK.
     */
    @Override
    public List<FlowDTO> failoverDscpRewritting(List<FlowDTO> dto, String fromURI , String mediaType, double bandwidth,
                                                SessionMediaType srcType, SessionMediaType dstType)
            throws Exception {

        Node hostFirst = getHostNode(dto.get(0).getSourceIp());
        Node hostSecond =  getHostNode(dto.get(1).getSourceIp());
        List<FlowDTO> flowDto = updateFlowDtoWithSwitchConDetails(dto, hostFirst, hostSecond);

        return  failoverDscpRewritting(flowDto, fromURI,  mediaType,  null, hostFirst, hostSecond, bandwidth, srcType, dstType);
    }

    /**
     * The list is a new ArrayList that holds the same DTO objects, so the caller's DTOs are
     * updated too. The forward DTO gets the first host's switch as source and the second host's as
     * destination; the reverse DTO gets them swapped.
     */
    private List<FlowDTO> updateFlowDtoWithSwitchConDetails(final List<FlowDTO> dto, final Node hostFirst, final Node hostSecond) {
        List<FlowDTO> updatedFlows = new ArrayList<>(dto);
        Pair<DataPathId, BigPortNumber> egressSwitch =  getSwitchConnection(hostFirst);
        Pair<DataPathId, BigPortNumber> ingressSwitch =  getSwitchConnection(hostSecond);
        // update the ingress/egress switch details to flow DTO
        updateSwitchInfo(updatedFlows.get(0), egressSwitch, ingressSwitch);
        updateSwitchInfo(updatedFlows.get(1), ingressSwitch, egressSwitch);

        return updatedFlows;
    }

    /**
     * Deletes the session's stored flow records first. Then, for each direction, it either marks a
     * hardphone flow, which is not pushed, or runs applyFlow, and records the result through
     * createNewFlow. The returned DTOs carry the configured DSCP and result of each direction.
     */
    private List<FlowDTO>  dscpRewritting(List<FlowDTO> dto, String fromURI, String mediaType, List<Match> updateMatches,
                                         Node hostFirst, Node hostSecond, double bandwidth, SessionMediaType srcType,
                                         SessionMediaType dstType) throws Exception {

        List<FlowDTO> configuredFlows = new ArrayList<>();
        Match match = null;
        //Always remove the existing flows of the corresponding session
        deleteAllFlowsBySession(dto.get(0).getSessionId());
        Flow outgoingFlow = Flow.valueOf(dto.get(0));
        Flow reverseFlow = Flow.valueOf(dto.get(1));
        //Programming flow for the caller
        if (hostBelongsToHardphoneVlan(hostFirst)) {
            outgoingFlow.asHardphoneFlow();
        } else {
            if (null != updateMatches && !updateMatches.isEmpty()) {
                match = updateMatches.get(0);
            }
            applyFlow(outgoingFlow, hostFirst, hostSecond, fromURI, mediaType, match, bandwidth, srcType, dstType);
        }

        configuredFlows.add(outgoingFlow.toFlowDTO());
        //Always create the flow DTO for the corresponding session 
        createNewFlow(outgoingFlow.toFlowDTO());
        //Programming flow for the callee
        if (hostBelongsToHardphoneVlan(hostSecond)) {
            reverseFlow.asHardphoneFlow();
        } else {
            if (null != updateMatches && !updateMatches.isEmpty()) {
                match = updateMatches.get(1);
            }
            applyFlow(reverseFlow, hostSecond, hostFirst, fromURI, mediaType, match, bandwidth, srcType, dstType);

        }
        configuredFlows.add(reverseFlow.toFlowDTO());
        //Always create the flow DTO for the corresponding session 
        createNewFlow (reverseFlow.toFlowDTO());

        return configuredFlows;
    }

    /**
     * Only directions whose session DSCP status is not OK and whose host switch this instance
     * masters are reprogrammed, and their records are replaced through findOrCreateFlow. The
     * session is read again before the callee step because the caller step may have changed its
     * stored status. Returns only the DTOs reprogrammed here.
     */
    private List<FlowDTO> failoverDscpRewritting(List<FlowDTO> dto, String fromURI, String mediaType, List<Match> updateMatches,
                                                 Node hostFirst, Node hostSecond, double bandwidth, SessionMediaType srcType,
                                                 SessionMediaType dstType) throws Exception {

        List<FlowDTO> configuredFlows = new ArrayList<>();
        Match match = null;
        Flow outgoingFlow = Flow.valueOf(dto.get(0));
        Flow reverseFlow = Flow.valueOf(dto.get(1));
        Session session = getSessionById(outgoingFlow.toFlowDTO());
        if (session == null) {
            LOGGER.error("failoverDscpRewritting: session not found for {}", outgoingFlow.getSessionId());
            return configuredFlows;
        }
        LOGGER.info("failoverDscpRewritting session.getCallerDscpStatus() {}, session.getCalleeDscpStatus() {}",
                session.getCallerDscpStatus(), session.getCalleeDscpStatus());

        //Programming flow for caller

        if ((hostFirst != null) && (hostFirst.location() != null)
                && (hostFirst.location().elementId() != null) && (hostFirst.location().elementId().toString() != null)) {

            DataPathId ingressDpid = DataPathId.valueOf(hostFirst.location().elementId().toString());

            if (session.getCallerDscpStatus() != SessionDSCPStatus.OK && haSvc.isMaster(ingressDpid)) {
                LOGGER.info("programming caller");

                if (hostBelongsToHardphoneVlan(hostFirst)) {
                    outgoingFlow.asHardphoneFlow();
                } else {
                    if (null != updateMatches && !updateMatches.isEmpty()) {
                        match = updateMatches.get(0);
                    }
                    applyFlow(outgoingFlow, hostFirst, hostSecond, fromURI, mediaType, match, bandwidth, srcType, dstType);
                }

                configuredFlows.add(outgoingFlow.toFlowDTO());
                findOrCreateFlow(outgoingFlow.toFlowDTO());
                updateCallerDscpStatus(session, outgoingFlow.toFlowDTO());
            }
        } else {
            LOGGER.error("Failed to get caller's switch connection details from Node Manager");
        }

        //Programming flow for callee

        if ((hostSecond != null) && (hostSecond.location() != null)
                && (hostSecond.location().elementId() != null) && (hostSecond.location().elementId().toString() != null)) {


            session = getSessionById(outgoingFlow.toFlowDTO());   
            if (session == null) {
                LOGGER.error("failoverDscpRewritting: session not found for {}", outgoingFlow.getSessionId());
                return configuredFlows;
            }
            LOGGER.info("failoverDscpRewritting1 session.getSessionId() {},session.getCallerDscpStatus() {}, session.getCalleeDscpStatus() {} ",
                        new Object[]{session.getSessionId(), session.getCallerDscpStatus(), session.getCalleeDscpStatus()});

            DataPathId egressDpid = DataPathId.valueOf(hostSecond.location().elementId().toString());

            if (session.getCalleeDscpStatus() != SessionDSCPStatus.OK && haSvc.isMaster(egressDpid)) {
                LOGGER.info("programming callee");

                if (hostBelongsToHardphoneVlan(hostSecond)) {
                    reverseFlow.asHardphoneFlow();
                } else {
                    if (null != updateMatches && !updateMatches.isEmpty()) {
                        match = updateMatches.get(1);
                    }
                    applyFlow(reverseFlow, hostSecond, hostFirst, fromURI, mediaType, match, bandwidth, srcType, dstType);

                }

                configuredFlows.add(reverseFlow.toFlowDTO());
                findOrCreateFlow(reverseFlow.toFlowDTO());

                updateCalleeDscpStatus(session, reverseFlow.toFlowDTO());
            }
        } else {
            LOGGER.error("Failed to get callee's switch connection details from Node Manager");
        }

        return configuredFlows;
    }

    /**
     * Returns the flow untouched on non-masters. An unknown datapath marks it best effort with
     * UNKNOWN_DEVICE and pushes nothing. Otherwise it builds a DSCP rewrite, a priority action and
     * output NORMAL over the given or rebuilt match, pushes with confirmation, and returns the
     * flow with its result set.
     */
    protected Flow configureDscpOnDatapathId(DataPathId datapathId, Flow flow, boolean isSwitchConnectedToSourceHost, String fromURI, String mediaType, Match updateMatch, boolean isIngressDpid, SessionMediaType srcType, SessionMediaType dstType, double bandwidth) {
        DataPathInfo dpInfo = null;
        LOGGER.info("configureDscpOnDatapathId datapathId {} flow {}", datapathId, flow.toFlowDTO().toString());
        if (!haSvc.isMaster(datapathId)) {
            return flow;
        }

        try {
            dpInfo = controllerService.getDataPathInfo(datapathId);

        } catch (NotFoundException e) {
            LOGGER.error(String.format("[QoS] Error while pushing flows to device. %s", e.getMessage()));
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            Integer dscpValue = null;
            Integer vlanPcp = null;
            if(beDscp!=null) {
                dscpValue = beDscp.getDscpValue();
                vlanPcp = beDscp.getVlanPcp();
            }
	    flow.setConfiguredDscp(dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue);
            flow.setConfiguredVlanPcp(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
            flow.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
            flow.setTimestamp(System.currentTimeMillis());
        }

        if (dpInfo != null) {
            ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
            IpProtocol protocol = flow.getProtocol().equalsIgnoreCase("TCP-PASS") ? IpProtocol.TCP : IpProtocol.UDP;
            OxmBasicFieldType srcPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;
            OxmBasicFieldType dstPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_DST : OxmBasicFieldType.UDP_DST;

            OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD, FlowModCommand.ADD);
            Action actionRewriteDSCP = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_DSCP, flow.getDesiredDscp()));
            Action prioritizationAction = null;
            // Uses a VLAN PCP set-field on datapaths that either selector check flags, and on
            // OpenFlow 1.0. Otherwise it uses SET_QUEUE with the PCP number as the queue id, so
            // PCP 5 selects queue 5.
            if (getTableIdSelector().isProvisionDatapath(dpInfo) || getTableIdSelector().isArubaLC(dpInfo) || !dpInfo.negotiated().gt(ProtocolVersion.V_1_0)) { //Ex :Vlan PCP for 1.0 OF
                prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.VLAN_PCP, flow.getDesiredVlanPcp()));
            } else {
                prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_QUEUE, QueueId.valueOf(flow.getDesiredVlanPcp()));
            }

            Match immutableMatch = null;
            if (null != updateMatch) {
                immutableMatch = updateMatch;
            } else {
                // Same field set as createImmutableMatch; keep the two identical so cached and
                // rebuilt matches stay interchangeable.
                MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_PROTO, protocol))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, srcPortType, PortNumber.valueOf(flow.getSourcePort().intValue())))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, dstPortType, PortNumber.valueOf(flow.getDestinationPort().intValue())));

                if (!flow.getSourceIp().equals("*")) {
                    match = match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(flow.getSourceIp())));
                }

                if (!flow.getDestinationIp().equals("*")) {
                    match = match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_DST, IpAddress.valueOf(flow.getDestinationIp())));
                }

                immutableMatch = match.toImmutable();
            }
            Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT, Port.NORMAL);
            int idleTimeout = IDLE_TIMEOUT;
            if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
                InstrMutableAction instr = InstructionFactory.createMutableInstruction(ofProtocolVersion, InstructionType.APPLY_ACTIONS).addAction(actionRewriteDSCP);
                // With a desired DSCP of 0, only the rewrite and the output are applied, with no
                // priority action.
                if (flow.getDesiredDscp() > 0) {
                    instr.addAction(prioritizationAction);
                }
                instr.addAction(outputNormal);
                flowMod.idleTimeout(idleTimeout)
                        .hardTimeout(HARD_TIMEOUT)
                        .bufferId(BufferId.NO_BUFFER)
                        .cookie(COOKIE)
                        .priority(FLOW_ENTRY_VEGA_PRIO)
                        .match(immutableMatch)
                        .outGroup(GroupId.ANY)
                        .flowModFlags(FLAGS)
                        .addInstruction(instr.toImmutable());
            } else {
                flowMod.idleTimeout(idleTimeout)
                        .hardTimeout(HARD_TIMEOUT)
                        .bufferId(BufferId.NO_BUFFER)
                        .cookie(COOKIE)
                        .priority(FLOW_ENTRY_VEGA_PRIO)
                        .match(immutableMatch)
                        .addAction(actionRewriteDSCP)
                        .flowModFlags(FLAGS);
                if (flow.getDesiredDscp() > 0) {
                    flowMod.addAction(prioritizationAction);
                }
                flowMod.addAction(outputNormal);
            }

            try {
                flow = pushFlow(flowMod, flow, bandwidth, mediaType, datapathId, fromURI, isSwitchConnectedToSourceHost, immutableMatch, isIngressDpid, srcType, dstType);
            } catch (OpenflowException e) {
                // An OpenflowException drops the cached match and falls back to best-effort values
                // with result SWITCH_OUT_OF_RESOURCES.
                LOGGER.error("Cannot add flow entry!");
                removeMatchFromCache(flow);
                DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
                Integer dscpValue = null;
                Integer vlanPcp = null;
                if(beDscp!=null) {
                    dscpValue = beDscp.getDscpValue();
                    vlanPcp = beDscp.getVlanPcp();
                }
		flow.setConfiguredDscp(dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue);
                flow.setConfiguredVlanPcp(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
                flow.setResult(DscpRemarkingResult.SWITCH_OUT_OF_RESOURCES);
                flow.setTimestamp(System.currentTimeMillis());

            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return flow;
    }

    /**
     * Sends with one retry, then sets the result. On an error reply the first failed future's
     * OfmError is examined. TABLE_FULL with LDAP profiles configured runs preemption, which pushes
     * the flow again by itself. A failed reply that preemption did not rescue yields best effort
     * with TABLE_FULL or UNKNOWN_DEVICE. Otherwise the forward flow's bandwidth is consumed, the
     * match is cached if source-connected, and SUCCESS is recorded. A forward flow that did not
     * end in SUCCESS has its bandwidth reclaimed.
     */
    private Flow pushFlow(OfmMutableFlowMod flowMod, Flow flow, double bandwidth, String mediaType, DataPathId datapathId, String fromURI, boolean isSwitchConnectedToSourceHost, Match immutableMatch, boolean isIngressDpid, SessionMediaType srcType, SessionMediaType dstType) throws InterruptedException, OpenflowException {

        boolean cacError = false;
        Pair<MessageBatchFuture, Boolean> pair = sendConfirmedFlowMod(flowMod, datapathId);
        MessageBatchFuture future = pair.getFirst();
        boolean replied = pair.getSecond();
        boolean handleOFTableFullStatus = false;

        if (!replied) {
            LOGGER.warn("Request Timed out.");
        } else {
            if (future.result().equals(MessageFuture.Result.OFM_ERROR)) {
                LOGGER.error("NM:configureDscpOnDatapathId() :: sendConfirmedFlowMod Failure - the message request failed due to an error returned from the datapath.");
                LOGGER.error("NM:Error :: " + future.problemString());

                //If there is an Error message received then extract the type and code of this error.
                List<DataPathMessageFuture> allFailed = future.getFailedFutures();
                MessageFuture failed = allFailed.get(0);
                OfmError error = (OfmError) failed.reply();

                if (error.getErrorType().equals(ErrorType.FLOW_MOD_FAILED) && error.getErrorCode().equals(ECodeFlowModFailed.TABLE_FULL)) {
                    cacError = true;
                    // Without LDAP profiles no preemption is attempted, and the table-full failure
                    // stands.
                    if(!ldapProfileService.getLDAPProfiles().isEmpty()){
                        handleOFTableFullStatus = handleOFTableFull(flowMod, datapathId, fromURI, mediaType);
                    } else {
                        LOGGER.debug("No LDAP profiles configured. Not Entertaining Preemption");
                    }
                } else if (error.getErrorType().equals(ErrorType.FLOW_MOD_FAILED) && error.getErrorCode().equals(ECodeFlowModFailed.UNKNOWN)) {
                    LOGGER.warn("Flow Push Failed ::::::: Possible reasson : switch busy");
                }
            }
        }
        // When preemption pushed the flow, handleOFTableFullStatus is true and the error reply is
        // not treated as a failure here.
        if (replied && future.result().isFailure() == true && !handleOFTableFullStatus) {
            LOGGER.debug("Error Barrier message returned from Switch " + datapathId.toString() + " for session " + flow.getSessionId());
            LOGGER.error("Error message is " + future.reply().toDebugString());
            DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
            Integer dscpValue = null;
            Integer vlanPcp = null;
            if(beDscp!=null) {
                dscpValue = beDscp.getDscpValue();
                vlanPcp = beDscp.getVlanPcp();
            }
	    flow.setConfiguredDscp(dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue);
            flow.setConfiguredVlanPcp(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
            if (cacError) {
                flow.setResult(DscpRemarkingResult.TABLE_FULL);
            } else {
                flow.setResult(DscpRemarkingResult.UNKNOWN_DEVICE);
            }

        } else {
            if (!flow.isReverse()) {
                IpAddress srcIp = IpAddress.valueOf(flow.getSourceIp());
                IpAddress dstIp = IpAddress.valueOf(flow.getDestinationIp());
                // Ingress charges the source media type from source to destination; egress charges
                // the destination type with the IPs swapped.
                if(isIngressDpid) {
                    consumeBandwidth(flow, bandwidth, srcType, srcIp, dstIp);
                } else {
                    consumeBandwidth(flow, bandwidth, dstType, dstIp, srcIp);
                }
            }
            // Cached under the session id plus this datapath, so the ingress and egress pushes of
            // one flow get separate keys.
            if (isSwitchConnectedToSourceHost) {
                addMatchForLaterFlowDeletion(datapathId, flow, immutableMatch);
            }
            LOGGER.info("Flow Mod pushed successfully {}", flow.toFlowDTO().toString());
	     flow.setConfiguredDscp(flow.getDesiredDscp());
            flow.setConfiguredVlanPcp(flow.getDesiredVlanPcp());
            flow.setResult(DscpRemarkingResult.SUCCESS);
        }
        flow.setTimestamp(System.currentTimeMillis());
        if (!flow.isReverse() && flow.getResult() != DscpRemarkingResult.SUCCESS) {
            IpAddress srcIp = IpAddress.valueOf(flow.getSourceIp());
            IpAddress dstIp = IpAddress.valueOf(flow.getDestinationIp());
            if(isIngressDpid) {
                reclaimBandwidth(flow, srcIp, dstIp);
            } else {
                reclaimBandwidth(flow, dstIp, srcIp);
            }
        }

        return flow;
    }

    /**
     * When the switch replied with an error or failure, it waits 100 ms and sends the same flow
     * mod once more. The pair holds the last future and whether that wait got a reply.
     */
    private Pair<MessageBatchFuture, Boolean> sendConfirmedFlowMod(OfmMutableFlowMod flowMod, DataPathId datapathId) throws OpenflowException, InterruptedException {
        OfmFlowMod flowToBePush = (OfmFlowMod) flowMod.toImmutable();
        MessageBatchFuture future = (MessageBatchFuture) controllerService.sendConfirmedFlowMod(flowToBePush, datapathId, vegaFlowClass.getFlowClass(controllerService, flowToBePush));
        boolean result = future.await(BARRIER_TIMEOUT);

        if ((result == true) && ((future.result().equals(MessageFuture.Result.OFM_ERROR)) || (future.result().isFailure() == true))) {
            Thread.sleep(100);
            future = (MessageBatchFuture) controllerService.sendConfirmedFlowMod(flowToBePush, datapathId, vegaFlowClass.getFlowClass(controllerService, flowToBePush));
            result = future.await(BARRIER_TIMEOUT);
        }
        return Pair.<MessageBatchFuture, Boolean>valueOf(future, result);
    }

    /**
     * Both bandwidth calls lock the CAC service object, so consume and reclaim calls made from
     * this class do not interleave.
     */
    private void reclaimBandwidth(Flow flow, IpAddress srcIp, IpAddress dstIp) {
        synchronized (cacSvc) {
            cacSvc.reclaimBandwidth(flow.getSessionId(), srcIp, dstIp);
        }
    }

    private void consumeBandwidth(Flow flow, double bandwidth, SessionMediaType srcType, IpAddress srcIp, IpAddress dstIp) {
        synchronized (cacSvc) {
            cacSvc.consumeBandwidth(srcIp, dstIp, srcType, bandwidth, flow.getSessionId());
        }
    }

    /**
     * Installs a permanent control-priority entry for one direction of server traffic: reverse
     * matches the server as IPv4 source, forward as IPv4 destination. DSCP and PCP come from the
     * stored CONTROL values or the defaults. The send is not confirmed, and the match is cached
     * for deletion as soon as the send does not throw.
     */
    protected void configureServerTrafficToControlPriority(DataPathId datapathId, IpAddress serverIP, boolean isReverseTraffic) {
        DataPathInfo dpInfo = controllerService.getDataPathInfo(datapathId);
        ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
        OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD, FlowModCommand.ADD);
        DscpDTO controlDscp = previousDSCPValues.get(SessionMediaType.CONTROL.getValue());
        Integer dscpValue = DefaultDSCP.CONTROL;
        Integer vlanPcp = DefaultVlanPcp.CONTROL;
        if(controlDscp!=null) {
            dscpValue = controlDscp.getDscpValue();
            vlanPcp = controlDscp.getVlanPcp();
        }

        Action actionRewriteDSCP = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_DSCP, dscpValue));
        Action prioritizationAction = null;
        if (getTableIdSelector().isProvisionDatapath(dpInfo) || getTableIdSelector().isArubaLC(dpInfo) || !dpInfo.negotiated().gt(ProtocolVersion.V_1_0)) { //Ex :Vlan PCP for 1.0 OF
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.VLAN_PCP, vlanPcp));
        } else {
            prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_QUEUE, QueueId.valueOf(vlanPcp));
        }

        MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                .addField(FieldFactory.createBasicField(ofProtocolVersion, (isReverseTraffic == true) ? OxmBasicFieldType.IPV4_SRC : OxmBasicFieldType.IPV4_DST, serverIP));
        Match immutableMatch = match.toImmutable();
        Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT, Port.NORMAL);

        if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
            InstrMutableAction instr = InstructionFactory.createMutableInstruction(ofProtocolVersion, InstructionType.APPLY_ACTIONS).addAction(actionRewriteDSCP);
            // The priority action is skipped when the control DSCP is 0.
            if (dscpValue > 0) {
                instr.addAction(prioritizationAction);
            }
            instr.addAction(outputNormal);
            flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE)
                    .hardTimeout(HARD_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(FLOW_ENTRY_VEGA_CONTROL_PRIO)
                    .match(immutableMatch)
                    .outGroup(GroupId.ANY)
                    .flowModFlags(FLAGS)
                    .addInstruction(instr.toImmutable());
        } else {
            flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE)
                    .hardTimeout(HARD_TIMEOUT)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(COOKIE)
                    .priority(FLOW_ENTRY_VEGA_CONTROL_PRIO)
                    .match(immutableMatch)
                    .addAction(actionRewriteDSCP)
                    .flowModFlags(FLAGS);
            if (dscpValue > 0) {
                flowMod.addAction(prioritizationAction);
            }
            flowMod.addAction(outputNormal);
        }

        try {
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), datapathId, vegaFlowClass.getFlowClass(controllerService, flowMod));
            addStaticControlMatchForLaterFlowDeletion(datapathId, serverIP.toString(), immutableMatch, isReverseTraffic);
        } catch (OpenflowException e) {
            LOGGER.error("Cannot add flow entry for edge DSCP rewritting.");
        }
    }

	/**
	 * Forwards IPv4 packets on one VLAN normally at hardphone priority, with no DSCP rewrite, and
	 * waits for confirmation. With status true the outcome is logged, and a failure on a mastered
	 * datapath raises an info event saying the VLAN is not configured on the device.
	 */
	protected void configureHardphoneVLANForwardNoBE(DataPathId datapathId,
			VId vlanId, boolean status) {
		DataPathInfo dpInfo = controllerService.getDataPathInfo(datapathId);
		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory
				.create(ofProtocolVersion, MessageType.FLOW_MOD,
						FlowModCommand.ADD);

		MutableMatch match = MatchFactory
				.createMatch(ofProtocolVersion)
				.addField(
						FieldFactory.createBasicField(ofProtocolVersion,
								OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
				.addField(
						FieldFactory.createBasicField(ofProtocolVersion,
								OxmBasicFieldType.VLAN_VID,
								VlanId.valueOf(vlanId.toInt())));

		Match immutableMatch = match.toImmutable();

		Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(),
				ActionType.OUTPUT, Port.NORMAL);

		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			InstrMutableAction instr = InstructionFactory
					.createMutableInstruction(ofProtocolVersion,
							InstructionType.APPLY_ACTIONS).addAction(
							outputNormal);
			flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE)
					.hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER)
					.cookie(COOKIE)
					.priority(FLOW_ENTRY_VEGA_HARDPHONE_PRIO)
					.match(immutableMatch)
					.outGroup(GroupId.ANY)
					.flowModFlags(FLAGS);
			flowMod.addInstruction(instr.toImmutable());
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE).hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(FLOW_ENTRY_VEGA_HARDPHONE_PRIO).match(immutableMatch)
					.flowModFlags(FLAGS).addAction(outputNormal);
		}

		try {
			MessageFuture future = controllerService.sendConfirmedFlowMod(
					(OfmFlowMod) flowMod.toImmutable(), datapathId,
					vegaFlowClass.getFlowClass(controllerService, flowMod));

			boolean replied = future.await(BARRIER_TIMEOUT);
			if (replied && status) {
				if (future.result().isSuccess()) {
					LOGGER.info("Hardphone VLAN: Flow PUSHED SUCCESSFULLY!");
				}

				else if (haSvc.isMaster(datapathId)) {

					EventLogUtils.logInfoEvent(String
							.format("Flow push failed for "
									+ "datapath [%s], vlan [%s] is not configured on device.",
									datapathId, vlanId),
							EventLogArea.CONFIGURATION);

					LOGGER.warn("Hardphone VLAN Pushflow failed. "
							+ future.reply().toDebugString());
				}
			}
			// Cached even when the switch rejected the entry or did not answer, so a later delete
			// still targets it.
			addStaticHardphoneForwardingMatchForLaterFlowDeletion(datapathId,
					vlanId.toInt(), immutableMatch);
		} catch (OpenflowException e) {
			LOGGER.error("Cannot add flow entry for Hardphone VLAN DSCP rewritting.");
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Edge VLAN counterpart of configureHardphoneVLANForwardNoBE at priority 30000, cached in
	 * edgeVlanForwardingCache.
	 */
	protected void configureEdgeVLANForwardNoBE(DataPathId datapathId,
			VId vlanId, boolean status) {
		DataPathInfo dpInfo = controllerService.getDataPathInfo(datapathId);

		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory
				.create(ofProtocolVersion, MessageType.FLOW_MOD,
						FlowModCommand.ADD);

		MutableMatch match = MatchFactory
				.createMatch(ofProtocolVersion)
				.addField(
						FieldFactory.createBasicField(ofProtocolVersion,
								OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
				.addField(
						FieldFactory.createBasicField(ofProtocolVersion,
								OxmBasicFieldType.VLAN_VID,
								VlanId.valueOf(vlanId.toInt())));

		Match immutableMatch = match.toImmutable();

		Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(),
				ActionType.OUTPUT, Port.NORMAL);

		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			InstrMutableAction instr = InstructionFactory
					.createMutableInstruction(ofProtocolVersion,
							InstructionType.APPLY_ACTIONS).addAction(
							outputNormal);
			flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE)
					.hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER)
					.cookie(COOKIE)
					.priority(0x7530 /* 30000 */)
					.match(immutableMatch)
					.outGroup(GroupId.ANY)
					.flowModFlags(FLAGS);
			flowMod.addInstruction(instr.toImmutable());
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT_INFINITE).hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(0x7530 /* 30000 */).match(immutableMatch)
					.flowModFlags(FLAGS).addAction(outputNormal);
		}

		try {
			MessageFuture future = controllerService.sendConfirmedFlowMod(
					(OfmFlowMod) flowMod.toImmutable(), datapathId,
					vegaFlowClass.getFlowClass(controllerService, flowMod));

			boolean replied = future.await(BARRIER_TIMEOUT);
			if (replied && status) {
				if (future.result().isSuccess()) {
					LOGGER.info("Edge VLAN:Flow PUSHED SUCCESSFULLY!");
				}

				else if (haSvc.isMaster(datapathId)) {
					EventLogUtils.logInfoEvent(String
							.format("Flow push failed for "
									+ "datapath [%s], vlan [%s] is not configured on device.",
									datapathId, vlanId),
							EventLogArea.CONFIGURATION);

					LOGGER.warn("Edge VLAN Pushflow failed. "
							+ future.reply().toDebugString());
				}
			}

			addStaticVlanEdgeForwardingMatchForLaterFlowDeletion(datapathId,
					vlanId.toInt(), immutableMatch);

		} catch (OpenflowException e) {
			LOGGER.error("Cannot add flow entry for edge DSCP rewritting.");
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Strict-deletes both directions cached for the flow's session on its source dpid: key for the
	 * flow's own direction, revKey for the opposite one. The cache entries are left in place, and
	 * callers remove them. An unknown datapath returns at once, which skips the other direction.
	 */
	protected void deleteFlowEntry(Flow flow) {
		LOGGER.info("Inside deleteFlowEntry flow {}", flow.toFlowDTO()
				.toString());
		DataPathId datapathId = null;
		Match match = null;
		String key = "";
		String revKey = "";
		DataPathInfo dpInfo = null;

		synchronized (policyMatchFields) {
			if (flow.isReverse()) {
				key = flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
				revKey = flow.getSessionId() + flow.getSourceDpid();
			} else {
				key = flow.getSessionId() + flow.getSourceDpid();
				revKey = flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
			}
			LOGGER.info("deleteFlowEntry:: delete key {} revKey {}", key,
					revKey);
			// Own-direction entry. If it is absent, that is logged and the opposite direction is
			// still tried.
			Pair<DataPathId, Match> flowEntryInfo = policyMatchFields.get(key);
			if (flowEntryInfo != null) {
				datapathId = flowEntryInfo.getFirst();
				match = flowEntryInfo.getSecond();

				try {
					dpInfo = controllerService.getDataPathInfo(datapathId);
				} catch (NotFoundException e) {
					LOGGER.error(String
							.format("[QoS] Error while deleting flows from device. %s",
									e.getMessage()));
					return;
				}

				ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
				OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory
						.create(ofProtocolVersion, MessageType.FLOW_MOD,
								FlowModCommand.DELETE_STRICT);
				if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
					flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
							.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
							.priority(FLOW_ENTRY_VEGA_PRIO).match(match)
							.flowModFlags(FLAGS);
				} else {
					flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
							.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
							.priority(FLOW_ENTRY_VEGA_PRIO).match(match)
							.flowModFlags(FLAGS);
				}

				// Only the datapath master sends the delete and reclaims bandwidth.
				if (haSvc.isMaster(datapathId)) {
					try {
						controllerService.sendFlowMod(
								(OfmFlowMod) flowMod.toImmutable(), datapathId,
								vegaFlowClass.getFlowClass(controllerService,
										flowMod));
						LOGGER.debug("Deleted flow entry successfully!");
					} catch (OpenflowException e) {
						LOGGER.error("Cannot delete flow entry!");
					}

					// Bandwidth is reclaimed for non-RTCP flows on the own-direction entry. The IP
					// order depends on whether the cached datapath is the flow's source or
					// destination, and if it is neither, nothing is reclaimed.
					if (!flow.isRTCP()) {
						IpAddress srcIp = IpAddress.valueOf(flow
								.getSourceIp()), dstIp = IpAddress.valueOf(flow
								.getDestinationIp());
						LOGGER.debug(
								"Going to reclaim Bandwidth srcIp [{}] dstIp [{}]",
								srcIp.toShortString(), dstIp.toShortString());
						if (datapathId.equals(DataPathId.dpid(flow
								.getSourceDpid()))) {
							reclaimBandwidth(flow, srcIp, dstIp);
							LOGGER.debug(
									"reclaimed Bandwidth srcIp [{}] dstIp [{}]",
									srcIp.toShortString(), dstIp.toShortString());
						} else if (datapathId.equals(DataPathId.dpid(flow
								.getDestinationDpid()))) {
							reclaimBandwidth(flow, dstIp, srcIp);
							LOGGER.debug(
									"reclaimed Bandwidth srcIp [{}] dstIp [{}]",
									dstIp.toShortString(), srcIp.toShortString());
						}
					}
				}

			} else {
				LOGGER.info(
						"deleteFlowEntry:: flow entry not found in policy match {}",
						key);

			}

			Pair<DataPathId, Match> flowEntryInfoRev = policyMatchFields
					.get(revKey);
			if (flowEntryInfoRev != null) {
				datapathId = flowEntryInfoRev.getFirst();
				Match reverseMatch = flowEntryInfoRev.getSecond();

				try {
					dpInfo = controllerService.getDataPathInfo(datapathId);
				} catch (NotFoundException e) {
					LOGGER.error(String
							.format("[QoS] Error while deleting flows from device. %s",
									e.getMessage()));
					return;
				}

				ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
				OfmMutableFlowMod flowModRev = (OfmMutableFlowMod) MessageFactory
						.create(ofProtocolVersion, MessageType.FLOW_MOD,
								FlowModCommand.DELETE_STRICT);
				if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
					flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
							.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
							.priority(FLOW_ENTRY_VEGA_PRIO).match(reverseMatch)
							.flowModFlags(FLAGS);
				} else {
					flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
							.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
							.priority(FLOW_ENTRY_VEGA_PRIO).match(reverseMatch)
							.flowModFlags(FLAGS);
				}

				try {
					if (haSvc.isMaster(datapathId)) {
						controllerService.sendFlowMod(
								(OfmFlowMod) flowModRev.toImmutable(),
								datapathId, vegaFlowClass.getFlowClass(
										controllerService, flowModRev));
					}
					LOGGER.debug("Deleted reverse flow entry successfully!");
				} catch (OpenflowException e) {
					LOGGER.error("Cannot delete flow entry(reverse)!");
				}

			} else {
				LOGGER.info(
						"deleteFlowEntry:: reverse flow entry not found in policy match revKey {}",
						revKey);

			}

		}
	}

	/**
	 * Strict-deletes the switch entries for every stored flow of the active sessions; database
	 * records and caches are not changed.
	 */
	private void deleteFlowsOnUninstall() {
		List<Flow> flowToRemove = new ArrayList<Flow>();
		List<Session> sessions = new ArrayList<Session>();
		try {
			String status = SessionStatus.ACTIVE.getCode();
			sessions = sessionQueryService.getSessionsByCallStatus(status);
		} catch (Exception ex) {
			LOGGER.error("Exception [{}] getting active sessions",
					ex.getMessage());
		}

		// A failed query leaves the list empty, and the method returns.
		if (sessions.isEmpty()) {
			return;
		}
		for (Session session : sessions) {
			flowToRemove
					.addAll(flowQueryService.getFlowsForSession(session.getSessionId()));
		}

		if (flowToRemove.isEmpty()) {
			return;
		}

		for (Flow flow : flowToRemove) {
			deleteFlowEntry(flow);
		}
	}

	/**
	 * A strict delete needs the same match and priority the entry was installed with. Without a
	 * controller service this does nothing.
	 */
	protected void deleteStaticEntry(DataPathInfo dpInfo, int priority,
			Match match) {
		if (controllerService == null) {
			return;
		}

		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(
				ofProtocolVersion, MessageType.FLOW_MOD,
				FlowModCommand.DELETE_STRICT);
		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(priority).match(match).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT)
					.bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(priority).match(match).flowModFlags(FLAGS);
		}
		try {
			controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(),
					dpInfo.dpid(),
					vegaFlowClass.getFlowClass(controllerService, flowMod));
		} catch (OpenflowException e) {
			LOGGER.error("Cannot delete flow entry!");
		}
	}

	/**
	 * A null server means every registered server. For each mastered datapath, both the plain and
	 * the _REVERSE keys are looked up; a hit is strict-deleted at control priority and removed
	 * from the local and distributed caches. Keys of datapaths the controller no longer lists are
	 * not visited.
	 */
	protected void deleteStaticEntries(LyncServerDTO lyncServer) {
		String key = "";
		Pair<DataPathId, Match> pair = null;
		List<LyncServerDTO> servers = new ArrayList<>();

		if (defaultControlFlows == null) {
			return;
		}
		synchronized (defaultControlFlows) {
			if (controllerService == null) {
				return;
			}
			if (lyncServer != null) {
				servers.add(lyncServer);
			} else {
				try {
					servers = serverRegistrationService.getAllLyncServers();
				} catch (Exception e1) {
					LOGGER.error("Failed to get lync servers in order to insert rules for control traffic");
					return;
				}
			}

			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				if (!haSvc.isMaster(dpInfo.dpid()))
					continue;
				for (LyncServerDTO server : servers) {
					// control flows are keyed by "<dpid>_<server ip>", with a "_REVERSE" suffix for the return direction
					key = dpInfo.dpid().toString() + "_"
							+ server.getIpAddress();
					pair = defaultControlFlows.get(key);
					if (pair != null) {
						// The strict delete only hits control flows installed at exactly this
						// priority.
						deleteStaticEntry(dpInfo, FLOW_ENTRY_VEGA_CONTROL_PRIO, pair.getSecond());
						defaultControlFlows.remove(key);
						if (defaultControlFlowsDistCache != null)
							defaultControlFlowsDistCache.remove(key);
					}
					key += "_REVERSE";
					pair = defaultControlFlows.get(key);
					if (pair != null) {
						deleteStaticEntry(dpInfo, FLOW_ENTRY_VEGA_CONTROL_PRIO, pair.getSecond());
						defaultControlFlows.remove(key);
						if (defaultControlFlowsDistCache != null)
							defaultControlFlowsDistCache.remove(key);
					}
				}
			}
		}
	}

	/**
	 * A null or empty assignedVlans takes the delete-all path: every cached key is parsed back to
	 * its datapath and skipped if that datapath is unknown or mastered elsewhere. Otherwise the
	 * listed VLANs are deleted on the given datapath, or on every connected one when dpInfo is
	 * null. For example, datapath D with VLAN 10 removes only key D_10.
	 */
	protected void deleteVlanNoBEEntries(DataPathInfo dpInfo, String assignedVlans) {
		Pair<DataPathId, Match> pair = null;
		Set<DataPathInfo> datapaths = new TreeSet<DataPathInfo>();
		String vlans = assignedVlans;
		HardphoneVlans edgeClassVlans = null;
	
		synchronized (edgeVlanForwardingCache) {

			if (null == controllerService) {
				return;
			}

			LOGGER.info("vlans are {}",vlans);
			if (null != dpInfo) {
				datapaths.add(dpInfo);
			} else {
				Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
				for (DataPathInfo dp : dpInfos) {
					datapaths.add(dp);
				}
			}

			//build the vlans list
			
			if (null != vlans) {
				edgeClassVlans = HardphoneVlans.valueOf(vlans);
				
			} else
				// if the vlans are not given, it means we need to delete all flows
				vlans="";

			
			// cleanup edge vlans no BE

			
			if (vlans.isEmpty()) {
				//delete all this vlans
				Set<String> keys = edgeVlanForwardingCache.keySet();
				// The text before the first underscore is parsed as the datapath id.
				for (String key : keys) {
					String[] part = key.split("_");
					DataPathInfo dp;
					try {
						dp = controllerService.getDataPathInfo(DataPathId.valueOf(part[0]));
					} catch (NotFoundException e) {
						LOGGER.warn("deleteVlanNoBEEntries - datapath not found for key {}", key);
						continue;
					}
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					pair =  edgeVlanForwardingCache.get(key);
					if (pair != null) {
						// 30000 is the edge VLAN install priority; any other value would miss the
						// strict delete.
						deleteStaticEntry(dp, 30000, pair.getSecond());
						edgeVlanForwardingCache.remove(key);
						edgeVlanForwardingDistCache.remove(key);
					}
				}
				
			} else {//vlan specified. delete per specified vlans
				
				if (null == edgeClassVlans)
					return;
			
				for (DataPathInfo dp : datapaths) {
					
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					Collection<Integer> vlanCollection = edgeClassVlans.getAll();
					for (Integer vlan : vlanCollection) {
						String key = dp.dpid().toString() + "_" + vlan;
						pair = edgeVlanForwardingCache.get(key);
						if (pair != null) {
							deleteStaticEntry(dp, 30000, pair.getSecond());
							edgeVlanForwardingCache.remove(key);
							edgeVlanForwardingDistCache.remove(key);
						}
					}
				}
			}
		} // synch
	}

	/**
	 * Same structure as deleteVlanNoBEEntries, for hardphone entries at
	 * FLOW_ENTRY_VEGA_HARDPHONE_PRIO.
	 */
	protected void deleteHardphoneNoBEEntries(DataPathInfo dpInfo, String assignedVlans) {
		Pair<DataPathId, Match> pair = null;
		Set<DataPathInfo> datapaths = new TreeSet<DataPathInfo>();
		String vlans = assignedVlans;
		HardphoneVlans hardphoneVlans = null;
		
		synchronized (hardphoneVlanForwardingCache) {
			if (null == controllerService) {
				return;
			}

			if (null != dpInfo) {
				datapaths.add(dpInfo);
			} else {
				Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
				for (DataPathInfo dp : dpInfos) {
					datapaths.add(dp);
				}
			}

			//build the vlans list
			if (null != vlans) {
				hardphoneVlans = HardphoneVlans.valueOf(vlans);
				
			} else
				// if the vlans are not given, it means we need to delete all flows
				vlans="";
			
			if (vlans.isEmpty()) {
				//delete all this vlans
				Set<String> keys = hardphoneVlanForwardingCache.keySet();
				for (String key : keys) {
					String[] part = key.split("_");
					DataPathInfo dp;
					try {
						dp = controllerService.getDataPathInfo(DataPathId.valueOf(part[0]));
					} catch (NotFoundException e) {
						LOGGER.warn("deleteHardphoneNoBEEntries - datapath not found for key {}", key);
						continue;
					}
					
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					
					pair =  hardphoneVlanForwardingCache.get(key);
					if (pair != null) {
						deleteStaticEntry(dp, FLOW_ENTRY_VEGA_HARDPHONE_PRIO, pair.getSecond());
						hardphoneVlanForwardingCache.remove(key);
						hardphoneVlanFwdDistCache.remove(key);
					}
				}
				
			} else {//vlan specified. delete per specified vlans
				 
				if (null == hardphoneVlans)
					return;
				for (DataPathInfo dp : datapaths) {
					
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					Collection<Integer> hpVlans = hardphoneVlans.getAll();
					for (Integer vlan : hpVlans) {
						String key = dp.dpid().toString() + "_" + vlan;
						pair = hardphoneVlanForwardingCache.get(key);
						if (pair != null) {
							deleteStaticEntry(dp, FLOW_ENTRY_VEGA_HARDPHONE_PRIO, pair.getSecond());
							hardphoneVlanForwardingCache.remove(key);
							hardphoneVlanFwdDistCache.remove(key);
						}
					}
				}
			}
		} //synch
	}
	
	
	/******************************************************************************
	 * MANAGE server control port entries
	 * don't use the cache.
	 */
	
	/**
	 * Adds control traffic static entries.
	 * If a null parameter was passed in, then apply to all
	 * @param dpId
	 * @param lyncServer
	 */
	private void addServerControlEntries(DataPathId dpId, LyncServerDTO lyncServer) {
		List<LyncServerDTO> servers = new ArrayList<LyncServerDTO>();
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		
		if (null == controllerService) {
			return;
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		// determine servers
		if (null != lyncServer) {
			servers.add(lyncServer);
		} else {
			try {
				servers = serverRegistrationService.getAllLyncServers();
			} catch (Exception e1) {
				LOGGER.error("Failed to get lync servers in order to insert rules for control traffic");
				return;
			}
		}

		// write the cross product
		for (DataPathId dp : datapaths) {
			
			// Two entries per server on each mastered datapath: one matching the server as source
			// and one as destination.
			if(!haSvc.isMaster(dp))
				continue;
			
			for (LyncServerDTO server : servers) {
				IpAddress serverIP = IpAddress.valueOf(server.getIpAddress());
				if (null == serverIP)
					continue;

				// configure static entries to/from access.
				configureServerTrafficToControlPriority(dp, serverIP, true);
				// configure reverse route
				configureServerTrafficToControlPriority(dp, serverIP, false);
			}
		}
	}
	
	
	private void addVlanNoBEEntries(DataPathId dpId, String assignedVlans, boolean status) {
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		String vlans = assignedVlans;
		
		// Adding for all datapaths clears the local cache first, before any early return, so a
		// missing controller still leaves it empty; adding for one datapath keeps the others'
		// entries for their later deletion. The distributed cache is not touched here.
		if (null != edgeVlanForwardingCache && null == dpId)
			edgeVlanForwardingCache.clear();
		
		HardphoneVlans edgeClassVlans = null;

		if (null == controllerService) {
			return;
		}
		// if assignedVlans is null, it means we want to add all
		if (null == vlans) {
			// A null VLAN list means the configured edge VLANs. A settings failure ends the call
			// with no entries added, although the cache may already have been cleared above.
			try {
				vlans = settingsService.getSettings(false).getEdgeClassifyingVlans();
			} catch (Exception e) {
				LOGGER.error("EdgeClassifyingVlans Exception caught {}",e.getMessage());
				return;
			}
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		//get the vlans list
		if (null != vlans) {
			edgeClassVlans = HardphoneVlans.valueOf(vlans);
			// write the cross product
			for (DataPathId dp : datapaths) {
				
				// Entries are written only on datapaths this instance masters, one
				// configureEdgeVLANForwardNoBE call per VLAN.
				if(!haSvc.isMaster(dp))
					continue;
				
				Collection<Integer> edgeVlans = edgeClassVlans.getAll();
				for (Integer vlan : edgeVlans) {
					configureEdgeVLANForwardNoBE(dp, VId.valueOf(vlan), status);
				}
			}
		}
	}
	
	/**
	 * Hardphone counterpart of addVlanNoBEEntries; unlike it, this method does not clear the local
	 * cache first.
	 */
	private void addHardphoneVlanNoBEEntries(DataPathId dpId, String assignedVlans, boolean status) {
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		String vlans = assignedVlans;
		HardphoneVlans hardPhoneVlans = null;

		if (null == controllerService) {
			return;
		}
		// if assignedVlans is null, it means we want to add all
		if (null == vlans) {
			try {
				vlans = settingsService.getSettings(false).getHardphoneVlans();
			} catch (Exception e) {
				LOGGER.error("HardphoneVlans Exception caught {}",e.getMessage());
				return;
			}
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		// determine vlans
		if (null != vlans) {
			hardPhoneVlans = HardphoneVlans.valueOf(vlans);
			// write the cross product
			for (DataPathId dp : datapaths) {
				
				if(!haSvc.isMaster(dp))
					continue;
				
				Collection<Integer> hpVlans = hardPhoneVlans.getAll();
				for (Integer vlan : hpVlans) {
					configureHardphoneVLANForwardNoBE(dp, VId.valueOf(vlan), status);
				}
			}
		}
	}
	
	/**
	 * Returns immediately. The event runs on deviceOwnerListenerService, so ownership events are
	 * processed one at a time in arrival order.
	 */
	public void ownerChanged(final DeviceOwnerEvent dataPathEvent)
	{
		deviceOwnerListenerService.execute(new Runnable() {
		    @Override
		    public void run() {
		    	processDeviceOwnerEvent(dataPathEvent);
		    }
		});
		
	}
	/*
	 * When our device owner set of devices change, then we need to add the
	 * static entries
	 */
	private void processDeviceOwnerEvent(DeviceOwnerEvent dataPathEvent){

		DataPathId dpid = dataPathEvent.dataPathId();
		IpAddress ipAddr = dataPathEvent.deviceIp();
		String ip = "";
		
		if(ipAddr !=null){
			ip=ipAddr.toString();
		}
		
		
		if(dpid==null){
			LOGGER.error("DataPathId is NULL returned from infrastructure device owner event type {}", dataPathEvent.type());
			return;
		}
		// On acquisition: control entries, edge and hardphone VLAN entries (status false, so push
		// outcomes are not logged) and static QoS flows for the datapath. On loss: the datapath is
		// removed from static QoS policies and its VLAN entries are removed; server control cache
		// entries are left.
		switch(dataPathEvent.type()){
		case OWNERSHIP_ACQUIRED:
				//Write static control traffic entries for the device
				LOGGER.info("[QoS] Device ownership acquired {} ", dpid);
				EventLogUtils.logInfoEvent(String.format(SWITCH_ADDED_TEMPLATE, dpid, ip), EventLogArea.LYNCSERVICE,false);
				addServerControlEntries(dpid, null);
				//add Vlan
				addVLANConfig(dpid);
				
				addStaticQosFlows(dpid);
				break;
	        case OWNERSHIP_LOST:
	        	LOGGER.info("[QoS] Device ownership lost {} ", dpid);
	        	EventLogUtils.logWarnEvent(String.format(SWITCH_DELETED_TEMPLATE, dpid, ip), EventLogArea.LYNCSERVICE,false);
	        	deleteDpidFromAllStaticQosPolicies(dpid);
	        	removeVLANEdge(dpid);			
		default:
			break;
		}
		
	}

	/**
	 * The edge and hardphone lists are read in separate try blocks, so one failing does not
	 * prevent the other.
	 */
	private void addVLANConfig(DataPathId dpId) {
		String edgeVlans =  null;
		String harphoneVlans=null;
		  
		try
		{
		 edgeVlans = settingsService.getSettings(false).getEdgeClassifyingVlans();
		}
		catch(Exception e)
		{
		  LOGGER.error("EdgeClassifyingVlans Exception caught {}",e.getMessage());
		}
		
		try
		{
		   harphoneVlans = settingsService.getSettings(false).getHardphoneVlans();
		}
		catch(Exception e)
		{
		    LOGGER.error("HardphoneVlans Exception caught {}",e.getMessage());
		          
		}
		if (null != dpId &&  null != edgeVlans)
			addVlanNoBEEntries(dpId,edgeVlans,false);
		
		if (null != dpId &&  null != harphoneVlans)
			addHardphoneVlanNoBEEntries(dpId,harphoneVlans,false);
		
	}
	
	/**
	 * The lookups run in order: datapath, edge list, hardphone list. An exception leaves the later
	 * values null, and a null value skips its delete.
	 */
	private void removeVLANEdge(DataPathId dpId)
	{
		DataPathInfo dpInfo=null;
		String edgeVlans=null;
		String hardphoneVlans=null;
		if (null != controllerService) {
			try{
				dpInfo=controllerService.getDataPathInfo(dpId);
				edgeVlans =  settingsService.getSettings(false).getEdgeClassifyingVlans();
				hardphoneVlans = settingsService.getSettings(false).getHardphoneVlans();
			}catch(NotFoundException e){
			    LOGGER.warn("removeVLANEdge - NotFoundException: {}", e.getMessage());
			}
			catch(Exception e)
			{
				LOGGER.warn("removeVLANEdge - exption: {}", e.getMessage());
			}
			if (null != dpInfo &&  null != edgeVlans){
				deleteVlanNoBEEntries(dpInfo,edgeVlans);
			}
			if (null != dpInfo &&  null != hardphoneVlans){
				deleteHardphoneNoBEEntries(dpInfo,hardphoneVlans);
			}
		}
	}
	 
 
	
	/**
	 * Only events for this application's id are handled. DISABLING, UNINSTALLING and UPGRADING
	 * remove static entries, and uninstall also strict-deletes call flows. INSTALLING and STARTED
	 * push control and VLAN entries to the connected datapaths this instance masters, and STARTED
	 * also adds static QoS flows.
	 */
	public void handleAppEvent(ApplicationEventType eventType, Application app) {
		
		if(!app.id().equalsIgnoreCase("com.hp.lyncqos"))
			return;

		switch (eventType) {
		case DISABLING:
			// On DISABLING, delete all static entries for all Datapaths
			deleteHardphoneNoBEEntries(null, null);
			deleteVlanNoBEEntries(null, null);
			deleteStaticEntries(null);
			deleteStaticQosFlows();
			EventLogUtils.logWarnEvent(String.format("Service disabled: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			break;

		case INSTALLING:
			LOGGER.warn("[QoS] App is being installed");
			addServerControlEntries(null, null);
			addVlanNoBEEntries(null, null, false);
			addHardphoneVlanNoBEEntries(null, null, false);
			break;
		case STARTED:
			EventLogUtils.logInfoEvent(String.format("Service started: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			addServerControlEntries(null, null);
			addVlanNoBEEntries(null, null, false);
			addHardphoneVlanNoBEEntries(null, null, false);
			addStaticQosFlows(null);
			break;
		case STOPPED:
			LOGGER.warn("[QoS] App has been stopped");
			break;
		case UNINSTALLING:
			// delete all static entries from all Datapaths
			LOGGER.warn("[QoS] App is uninstalling");
			deleteVlanNoBEEntries(null, null);
			deleteHardphoneNoBEEntries(null, null);
			deleteStaticEntries(null);
			deleteFlowsOnUninstall();
			deleteStaticQosFlows();
			break;
		case UPGRADING:
			deleteStaticEntries(null);
			deleteStaticQosFlows();
			EventLogUtils.logWarnEvent(String.format("Service upgrading: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The DTO carries only the IP. ADDED pushes control entries for that server on each mastered
	 * datapath; REMOVED strict-deletes them.
	 */
	@Override
	public void handleLyncServerEvent(LyncServerEvent evt, String ipAddress) {
		LyncServerDTO server = new LyncServerDTO();
		server.setIpAddress(ipAddress);
		// On add, create the appropriate controls entries
		switch (evt) {
		case ADDED:
			addServerControlEntries(null, server);
			break;
		case REMOVED:
			deleteStaticEntries(server);
			break;
		default:
			break;
		}

	}

	/**
	 * A VLAN change deletes every cached entry of that kind, then adds the new list from param
	 * with status true so push outcomes are logged. A null param makes the add step read the list
	 * from settings.
	 */
	@Override
	public void handleSettingsEvent(SettingsEvent evt, String param) {
		 	boolean status = true;
		 	
			switch (evt) {
			case EDGE_VLANS_CHANGED:
				//we want to delete all edge vlans first and re-add the config
				deleteVlanNoBEEntries(null, null);
				addVlanNoBEEntries(null, param, status);
				break;
			case HARD_PHONE_VLANS_CHANGED:
				deleteHardphoneNoBEEntries(null, null);
				addHardphoneVlanNoBEEntries(null, param, status);
				break;
			default:
				break;
			}
		

	}
	/**
	 * fromMatchToFlowDTO attempts to transform an Of match to an FlowDTO model
	 * object, it will not describe all matchfields in the existing flow, but it
	 * will make a best attempt to describe a flow that the field represents
	 * 
	 * @param match
	 *            - OF lib match of the flow
	 * @return A FlowDTO that represents this flow
	 */
	@Override
	public FlowDTO fromMatchToFlowDTO(Match match) {

		FlowDTO dto = new FlowDTO();
		MFieldBasicPort bp = null;
		MFieldBasicIp ip = null;

		for (MatchField field : match.getMatchFields()) {

			OxmBasicFieldType type = (OxmBasicFieldType) field.getFieldType();

			switch (type) {
			case IPV4_SRC:
				ip = (MFieldBasicIp) field;
				dto.setSourceIp(ip.getIpAddress().toString());
				break;

			case IPV4_DST:

				ip = (MFieldBasicIp) field;
				dto.setDestinationIp(ip.getIpAddress().toString());
				break;

			case TCP_SRC:
				dto.setProtocol("TCP-PASS");
				bp = (MFieldBasicPort) field;
				dto.setSourcePort(bp.getPort().toInt());
				break;

			case TCP_DST:
				dto.setProtocol("TCP-PASS");
				bp = (MFieldBasicPort) field;
				dto.setDestinationPort(bp.getPort().toInt());
				break;

			case UDP_SRC:
				dto.setProtocol("UDP");
				bp = (MFieldBasicPort) field;
				dto.setSourcePort(bp.getPort().toInt());
				break;

			case UDP_DST:
				dto.setProtocol("UDP");
				bp = (MFieldBasicPort) field;
				dto.setDestinationPort(bp.getPort().toInt());
				break;

			default:
				break;
			}

		}
		return dto;

	}

	/**
	 * setDSCPValues remembers the given DSCP values per media type; when the
	 * control values change, the control entries are pushed again
	 * 
	 * @param dscp
	 *            - this value contains a medium type, vlan pcp value and dscp
	 *            value associated with that medium type.
	 * 
	 */
	@Override
	public void setDSCPValues(DscpDTO dscp) {

		if (dscp == null)
			return;

		DscpDTO prevDSCP = previousDSCPValues.get(dscp.getMediaType().getValue());

		Integer previousValue = null, previousVlanPcp = null;

		if (prevDSCP != null) {

			previousValue = prevDSCP.getDscpValue();
			previousVlanPcp = prevDSCP.getVlanPcp();

		}

		Integer value = dscp.getDscpValue();
		Integer vlanPcp = dscp.getVlanPcp();

		SessionMediaType mediaType = dscp.getMediaType();

		// A change means the DSCP differs or the PCP differs, where two null PCPs count as equal.
		// Example: a stored CONTROL value of 34/4 and a new 34/5 differ in PCP, so the new value
		// is stored and the control entries are added again, replacing the installed ones that
		// have the same match and priority. Media types other than CONTROL and BEST_EFFORT are not
		// stored.
		if (!value.equals(previousValue)
				|| (vlanPcp == null ? previousVlanPcp != null : !vlanPcp.equals(previousVlanPcp))) {
			switch (mediaType) {

			// if media type is control, repush control entries
			case CONTROL:

				previousDSCPValues.put(mediaType.getValue(), dscp);
				addServerControlEntries(null, null);
				break;

			case BEST_EFFORT:
				previousDSCPValues.put(mediaType.getValue(), dscp);
				break;

			default:
				break;
			}

		}
		 
	}
	
	
	/**
	 * getSessionIdByMatch uses the IP and port fields of a passed in match
	 * to find the session ID of the cached flow on the same datapath
	 * 
	 * @param match
	 *            - the match passed in from the flowRemoved stream
	 * @param dpid
	 *            - the datapath of the flow
	 * 
	 * @return return the session ID associated with this match
	 */

	@Override
	public String getSessionIdByMatch(Match match, DataPathId dpid) {

		// A null match, or one recorded as preempted, returns null, so that flow-removed report
		// does not end a call.
		if (null == match)
			return null;
		
		if(checkIfPreempted(match)){
			LOGGER.info("CAC Preempt flow match found. Ignore for Session termination......");
			return null;
		}

		FlowDTO flow = fromMatchToFlowDTO(match);
		Set<String> keys = policyMatchFields.keySet();
		for (String key : keys) {
			Pair<DataPathId, Match> pairMap = policyMatchFields.get(key);
			if (pairMap != null) {
				DataPathId cachedDpid = pairMap.getFirst();
				Match cachedMatch = pairMap.getSecond();
				FlowDTO flowCached = fromMatchToFlowDTO(cachedMatch); 

				// Entries cached on another datapath are skipped.
				if (cachedDpid != null && !cachedDpid.equals(dpid))
					continue;

				// Compares source and destination IPs and ports. A removed match that lacks an IP
				// or a port field never matches.
				if (flow.getSourceIp() != null && flow.getSourceIp().equals(flowCached.getSourceIp())
						&& flow.getDestinationIp() != null
						&& flow.getDestinationIp().equals(flowCached.getDestinationIp())
						&& flow.getSourcePort() != null && flow.getSourcePort().equals(flowCached.getSourcePort())
						&& flow.getDestinationPort() != null
						&& flow.getDestinationPort().equals(flowCached.getDestinationPort())) {
					// this is the session_id to return
					key = key.replaceAll("_REVERSE", "");
					// Strips the suffix and the dpid text from the key, so "s1" + D + "_REVERSE"
					// gives "s1". replaceAll treats both strings as regular expressions.
					key = key.replaceAll(dpid.toString(), "");

					LOGGER.info("getSessionIdByMatch:: session id {}", key);
					return key.trim();
				}

			}

		}

		return null;
	}

	/**
	 * An entry on any datapath with the same IPs and ports counts. Entries stay in the preempt map
	 * after they match.
	 */
	private boolean checkIfPreempted(Match match) {
		boolean status = false;
		FlowDTO flow = fromMatchToFlowDTO(match);
		for (String key : preemptMatchMap.keySet()) {
			Match cachedMatch = preemptMatchMap.get(key).getSecond();
			FlowDTO flowCached = fromMatchToFlowDTO(cachedMatch);
			if (flow.getSourceIp() != null && flow.getSourceIp().equals(flowCached.getSourceIp())
					&& flow.getDestinationIp() != null && flow.getDestinationIp().equals(flowCached.getDestinationIp())
					&& flow.getSourcePort() != null && flow.getSourcePort().equals(flowCached.getSourcePort())
					&& flow.getDestinationPort() != null
					&& flow.getDestinationPort().equals(flowCached.getDestinationPort())) {
				status = true;
			}
		}

		return status;
	}

	public List<Flow> getNewFlowsSinceTimestamp(long timestamp, int result) throws Exception {
		return flowQueryService.createFindFlowsQuery(null, timestamp, 0L, result);
	}

	/**
	 * Only flow mods built after this call use the new timeout.
	 */
	public void updateIdleTimeOut(int time) {
		LOGGER.debug("Updating current idle time {} with {}", IDLE_TIMEOUT, time);
		this.IDLE_TIMEOUT = time;
	}

	public int getIdleTimeOut() {
		LOGGER.debug("current idle time {}", this.IDLE_TIMEOUT);
		return this.IDLE_TIMEOUT;
	}

	/**
	 * Returns true when the sizes are equal and each subnet of the first list is in the second.
	 * Duplicates are not counted, so [A, A] against [A, B] returns true.
	 */
	boolean checkEqualsTrue(List<Subnet> sub1, List<Subnet> sub2) {
		if (sub1.size() != sub2.size())
			return false;

		for (Subnet s1 : sub1) {
			if (!sub2.contains(s1))
				return false;
		}

		return true;
	}

	/**
	 * Drops the cached matches and DSCP entries for the session's flows whose source dpid equals
	 * dpId. Switch entries and stored records stay.
	 */
	@Override
	public void deleteSessionFlowsByDpid(String sessionId, String dpId) {

		if (sessionId == null || dpId == null)
			return;

		List<Flow> sessionFlows = new ArrayList<Flow>();
		try {

			Session session = sessionQueryService.getSessionsbById(sessionId);
			if (session == null)
				return;
			sessionFlows.addAll(flowQueryService.getFlowsForSession(session.getSessionId()));
			if (sessionFlows.isEmpty())
				return;

			for (Flow flow : sessionFlows) {
				if (flow == null) {
					continue;
				}
				
				
				if (dpId.equals(flow.getSourceDpid())) {
					removeMatchFromCache(flow);
					removeMatchFromPreemptMap(flow);
				}
			}

		} catch (ConnectionException e) {
			LOGGER.error("Got ConnectionException while querying.");
		} catch (Exception e) {
			LOGGER.error("Unable to remove session RTCP flows for session {} on data path: {}", sessionId, dpId);

		}

	}

	/**
	 * An empty user name or no user group gives DEFAULT. An unrecognised priority string gives
	 * null from Priority.getValueOf, which handleOFTableFull treats as invalid.
	 */
	private Priority getSessionPriority(String username) {
		Priority userPriority = Priority.DEFAULT;
		if(username.isEmpty())
			return userPriority;
		UserGroupDTO ugDTO = userGrpService.getUserGroupWithHighestPriority(username);
		if(ugDTO != null)
			userPriority = Priority.getValueOf(ugDTO.getPriority());
		LOGGER.debug("Priority for username {} as from LDAP is {}",username,userPriority);
		return userPriority;
	}

	/**
	 * The user part of fromURI, e.g. "user1" from "user1@domain", is looked up for its group
	 * priority, and DEFAULT never preempts. Otherwise the key priority_media, e.g. "high_video",
	 * selects the classes to evict from logicMap. handleSessionMedia then preempts and pushes the
	 * flow again. Returns true only if that push succeeded.
	 */
	private boolean handleOFTableFull(OfmMutableFlowMod ofm, DataPathId dpi, String fromURI, String mediaType) {
		
		boolean handleStatus = false;

		LOGGER.debug("::::::::::::::::: Call Admission Control :: Handling Flow TABLE FULL OfmError :::::::::::::::::"
				+ "DatapathID :" + dpi.toString() + "fromURI :" + fromURI);

		if (fromURI != null) {
			MediaType mt = MediaType.getValueOf(mediaType);
			if (mt == null) {
				LOGGER.info("HandleOFTableFull: Media Type is INVALID. Exiting. ");
				return handleStatus;
			}

			// the part of fromURI before '@' is used as the user name
			String[] fromUser = fromURI.split("@");

			Priority sessionPriority = getSessionPriority(fromUser[0]);
			if (sessionPriority == null) {
				LOGGER.info("HandleOFTableFull: Session Priority is INVALID. Exiting. ");
				return handleStatus;
			}

			LOGGER.debug("From URI:" + fromURI + " from user::: " + fromUser[0] + " Priority obtained :::"
					+ sessionPriority + "    MediaType :::::" + mediaType);
			
			if(sessionPriority ==Priority.DEFAULT)
			{
				LOGGER.info("HandleOFTableFull: Session Priority is DEFAULT - No preemption done.");
				return handleStatus;
			}

			// sample key = high_video
			String key = sessionPriority.getStr() + "_" + mt.getStr();
			List<String> iterList = logicMap.get(key);

			handleStatus = handleSessionMedia(iterList, ofm, dpi);
			
			if (!handleStatus) {
				LOGGER.info("HandleOFTableFull: Failed to Preempt session(s)...");
			}

		} else {
			LOGGER.info("HandleOFTableFull: FromURI is null.");
		}
		LOGGER.info("HandleOFTableFull: Exiting..." + handleStatus);
		return handleStatus;
	}

	/**
	 * Two-pass filter. The combined status is whichever of caller and callee has the larger status
	 * value, with NONE counted as FAILED. Pass one (pickHalfOptimizedCalls true) skips sessions
	 * that are OK or WARNING, and pass two skips the rest. Ended sessions, and sessions with no
	 * SUCCESS flow touching this datapath, are skipped. A half-optimized removal stops after one
	 * flow; a full one continues. The removed flows become best-effort PREEMPTED records.
	 */
	private boolean preemptSession(Session session, DataPathId dpi, boolean pickHalfOptimizedCalls) {
		boolean preemptStatus = false;
		boolean gotValidDpid = false;

		String sessionId = session.getSessionId();
		LOGGER.info("preemptSession: Checking this Session to preempt. Session details as follows::::: " + sessionId);
		try {
			SessionDSCPStatus calleeDscpStatus = session.getCalleeDscpStatus();
			SessionDSCPStatus callerDscpStatus = session.getCallerDscpStatus();

			if (callerDscpStatus == SessionDSCPStatus.NONE) {
				callerDscpStatus = SessionDSCPStatus.FAILED;
			}
			if (calleeDscpStatus == SessionDSCPStatus.NONE) {
				calleeDscpStatus = SessionDSCPStatus.FAILED;
			}

			// Get the status with the higher value of caller and callee
			SessionDSCPStatus sessionDscpStatus = callerDscpStatus.getValue() >= calleeDscpStatus.getValue()
					? callerDscpStatus : calleeDscpStatus;

			// Verify if this is in first run and skip the partially optimized
			// sessions
			if (pickHalfOptimizedCalls) {
				if (sessionDscpStatus == SessionDSCPStatus.OK || sessionDscpStatus == SessionDSCPStatus.WARNING) {
					LOGGER.info("preemptSession: Fully optimized session. Skipping the first run. "
							+ sessionDscpStatus.toString());
					return preemptStatus;
				}
			} else if (!pickHalfOptimizedCalls && sessionDscpStatus != SessionDSCPStatus.OK
					&& sessionDscpStatus != SessionDSCPStatus.WARNING) {

				// This is in second run and this is partially optimized
				// session.-- Return as this is handled in
				// first run.

				LOGGER.info("preemptSession: partially optimised session. skipping in the second run. "
						+ sessionDscpStatus.toString());
				return preemptStatus;
			}

			List<Flow> flowsToRemove = new ArrayList<Flow>();
			LOGGER.info("preemptSession: Iter Session call end value:" + session.getCallEnd());
			// A non-zero call end marks the session as finished.
			if (session.getCallEnd() != 0) {
				// ended sessions are not preempted
				LOGGER.info("preemptSession: Session is Terminated / Ended.");
				return preemptStatus;
			}

			LOGGER.info("preemptSession: Session is NOT terminated / ended.");
			// get flows
			List<Flow> flows = getAllFlows(sessionId);
			LOGGER.info("preemptSession: Session id :" + sessionId + "  & Number of flows for the session: "
					+ flows.size());
			if (flows.size() == 0) {
				LOGGER.warn("Flows not available for session, moving to the next session for preemption");
			}

			// check for valid dpids in flows- match DPID provided is one of the
			// caller / callee dpids

			Iterator<Flow> flowIt = flows.iterator();
			// The session qualifies only if one of its SUCCESS flows has this datapath as source
			// or destination.
			while (flowIt.hasNext()) {
				Flow fl = flowIt.next();
				if (((fl.getResult() == DscpRemarkingResult.SUCCESS)
						&& ((fl.getSourceDpid().equalsIgnoreCase(dpi.toString()))
								|| (fl.getDestinationDpid().equalsIgnoreCase(dpi.toString()))))) {

					gotValidDpid = true;
					LOGGER.info("preemptSession: Session :" + sessionId + " has VALID MATCHING flow to delete.");
					break;
				}

			}

			if (!gotValidDpid) {

				LOGGER.info("preemptSession: Session :" + sessionId
						+ " does not have valid flow to delete. Moving to next one!!!!");
				return preemptStatus;
			}

			Iterator<Flow> flIter = flows.iterator();
			try {
				// delete the successfully remarked flows one by one

				while (flIter.hasNext()) {
					Flow fl = flIter.next();

					if (fl.getResult() != DscpRemarkingResult.SUCCESS)
						continue;

					// CALL removeFlow application with the flow information
					LOGGER.info("preemptSession: Deleting flow - Dpid :" + fl.getSourceDpid() + " Src IP :"
							+ fl.getSourceIp() + " Dest IP:" + fl.getDestinationIp());
					String status = removeFlowTableFull(fl);
					if (status.equals("HALF_OPTI_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows removed successfully for half optimized session!!");
						flowsToRemove.add(fl);
						preemptStatus = true;
						break;

					} else if (status.equals("FULL_OPTI_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows removed successfully for full optimized session!!");
						flowsToRemove.add(fl);
						preemptStatus = true;
					} else if (status.equals("NO_FLOWS_REMOVED")) {
						LOGGER.info("preemptSession: Flows not removed - either flow not found or not leader");
					}
				}
			} catch (Exception ee) {
				LOGGER.error("preemptSession: Exception while deleting flow ::: " + ee.getMessage());
				preemptStatus = false;
			}

			// clean up the removed flows and replace them with best effort flows

			for (Flow f : flowsToRemove) {
				cleanPreemptedFlow(f);

				createBEFlow(f, session);
			}
			// The user group service is told which flows were preempted, after their best-effort
			// records exist.
			userGrpService.deletePreemptedSessionsFromMap(flowsToRemove);

		} catch (Exception e) {
			LOGGER.info("preemptSession: Exception at preempt session flows" + e.getMessage());
			preemptStatus = false;
			// do nothing, if error, proceed for the next session.
		}

		LOGGER.info("preemptSession: Preempting Session id: " + sessionId + " Preempt Status: " + preemptStatus);
		return preemptStatus;

	}

	/**
	 * Copies the flow into a PREEMPTED record that keeps the desired DSCP and PCP but carries
	 * best-effort configured values, marks the session WARNING, and caches the best-effort DSCP.
	 * Returns false when any step throws.
	 */
	private boolean createBEFlow(Flow fl, Session session) {
		LOGGER.info("CAC: Creating BE Flow for session :::::" + fl.getSessionId());
		boolean status = false;
		try {
		FlowDTO beFlowDto = fl.toFlowDTO();
		DscpDTO beDscp = previousDSCPValues.get(SessionMediaType.BEST_EFFORT.getValue());
		Integer dscpValue = null;
		Integer vlanPcp = null;
		if (beDscp != null) {
			dscpValue = beDscp.getDscpValue();
			vlanPcp = beDscp.getVlanPcp();
		}

		beFlowDto.setConfiguredDscp(dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue);
		beFlowDto.setDesiredDscp(fl.getDesiredDscp());
		beFlowDto.setDesiredVlanPcp(fl.getDesiredVlanPcp());
		beFlowDto.setConfiguredVlanPcp(vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
		beFlowDto.setResult(DscpRemarkingResult.PREEMPTED);
		beFlowDto.setTimestamp(System.currentTimeMillis());

		createPreemptedFlow(session, beFlowDto);
		updateSessionStatus(session.getSessionId(), SessionDSCPStatus.WARNING);
		DscpDTO dscpDto = new DscpDTO(null,
				dscpValue == null ? DefaultDSCP.BEST_EFFORT : dscpValue,
						vlanPcp == null ? DefaultVlanPcp.BEST_EFFORT : vlanPcp);
		// Uses the forward key form, session id plus source dpid, with no reverse suffix.
		flowDscpCache.put(session.getSessionId() + fl.getSourceDpid(), dscpDto);	

		flowDscpDistCache.put(session.getSessionId() + fl.getSourceDpid(), dscpDto);
		status = true;
		}catch (Exception e) {
			LOGGER.warn("Exception Adding BE DTO for the session"+e.getMessage());
		}
		return status;

	}

	/**
	 * Stores and announces the record even when the insert failed. Status updates run only on the
	 * master of the source datapath.
	 */
	private void createPreemptedFlow(Session session, FlowDTO flowDto) {

		DataPathId fDpid = null;

		Flow flow = Flow.valueOf(flowDto);

		try {
			if (flowDto.getConfiguredDscp() == BE_TURN_OFF) {
				flow.setConfiguredDscp(-1);
			}

			// Store full equivalent flow
			flowQueryService.createAddFlowQuery(flow);
		} catch (RuntimeException re) {
			EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
					flowDto.getSessionId(), flowDto.getSourceIp()), EventLogArea.LYNCSERVICE);
		} catch (Exception e) {
			EventLogUtils.logWarnEvent(String.format("Failed to create flowmod for session [%s], ip [%s] in database.",
					flowDto.getSessionId(), flowDto.getSourceIp()), EventLogArea.LYNCSERVICE);
		}

		notifyFlowAdd(flow);

		try {
			fDpid = DataPathId.dpid(flowDto.getSourceDpid());
		} catch (Exception e) {

			LOGGER.error("Error in getting source Datapath Id.");
			return;
		}

		if (haSvc.isMaster(fDpid)) {
			updateCallerDscpStatus(session, flowDto);
			updateCalleeDscpStatus(session, flowDto);
		}

	}

	/**
	 * Applies one status to both caller and callee, keeping their stored dpids and switch IPs.
	 * Inactive sessions are skipped.
	 */
	private void updateSessionStatus(String sessionId, SessionDSCPStatus status) {
		Session sessionAssociated = null;
		try {
			sessionAssociated = sessionQueryService.getSessionsbById(sessionId);
		} catch (Exception e) {
			LOGGER.error("DB Exception: Obtaining the session to update call status. " + e.getMessage());

		}

		try {
			if ((sessionAssociated != null) && isSessionActive(sessionId)) {
				updateSessionCallerDSCPStatus(sessionAssociated, status, sessionAssociated.getCallerDpid(),
						sessionAssociated.getCallerSwitchIp());
				updateSessionCalleeDSCPStatus(sessionAssociated, status, sessionAssociated.getCalleeDpid(),
						sessionAssociated.getCalleeSwitchIp());
			}
		} catch (Exception e1) {
			LOGGER.error("DB Exception: Updating session caller/callee status. " + e1.getMessage());
		}
	}

	// Preempts sessions from the list and returns the preempted session count
	private int selectivePreemption(List<String> idList, DataPathId dpi, String priority, OfmMutableFlowMod ofm,
			boolean pickHalfOptimizedCalls) {
		// Counting: in pass one each preempted session counts 1, and the loop stops at 2; in pass
		// two a single preempted session counts 2 and stops the loop. Example: pass one preempts
		// one session (1), and pass two preempts one more (1 + 2 = 3).
		int hOptiCount = 0;
		try {
			Iterator<String> iteratorSession = idList.iterator();

			while (iteratorSession.hasNext()) {
				String sessionId = iteratorSession.next();
				Session ps = sessionQueryService.getSessionsbById(sessionId);
				if (ps == null) {
					continue;
				}
				LOGGER.info("handlePrioritySession: Session posted for preemption" + ps.getSessionId());
				if (!preemptSession(ps, dpi, pickHalfOptimizedCalls)) {
					continue;
				}
				// Formatting event log message.
				EventLogUtils.logInfoEvent(String.format(SESSION_PREEMPTED_TEMPLATE, priority, ps.getSessionId(), ps.getFromIP(), ps.getFromPort().toString(), ps.getToIP(), ps.getToPort().toString()), EventLogArea.LYNCSERVICE, false);
				if (!pickHalfOptimizedCalls) {
					hOptiCount = hOptiCount + 2;
					break;
				}

				hOptiCount++;
				if (hOptiCount == 2)
					break;

			}
		} catch (Exception e) {
			LOGGER.warn("Exception in HandlePrioritySession : " + e.getMessage());
		}
		LOGGER.info("handlePrioritySession: Preempted session count " + hOptiCount);

		return hOptiCount;

	}

	/**
	 * Runs the pass-one loop over iterList, then the pass-two loop, adding to callCount across
	 * both. Once callCount reaches 2, the original flow mod is pushed; a failed push lets later
	 * classes preempt more and try again. Returns false when neither loop achieved a successful
	 * push.
	 */
	private boolean handleSessionMedia(List<String> iterList, OfmMutableFlowMod ofm, DataPathId dpi) {

		int callCount = 0;
		boolean rslt = false;

		for (String value : iterList) {
			// iterate and get the session id based on priority and medtype,

			// value has the form PRIORITY_MEDIA
			String[] val = value.split("_");
			// For example, "medium_video" gives pri "medium" and media "video".
			String pri = val[0];
			String media = val[1];
			LOGGER.info("CAC Iteration:: HandleOFTableFull: Session Priority - {}, Media Type - {}", pri, media);

			List<String> sessionIdList = userGrpService.getSessionIdsWithPriority(pri, media, dpi.toString());
			if (sessionIdList != null && !sessionIdList.isEmpty()) {
				LOGGER.info("handlePrioritySession: sessionList of media:priority :" + media + pri
						+ " Received to preempt. Length is :" + sessionIdList.size());
				for (String s : sessionIdList)
					LOGGER.info("HALF SessionId {}", s);

				// increase the call count
				// Set the flag true for partially optimized calls
				callCount = callCount + selectivePreemption(sessionIdList, dpi, pri, ofm, true);

				// Because the count carries over, later lists push again after each further
				// preemption until a push succeeds.
				if (callCount >= 2) {
					if (pushFlow(ofm, dpi)) {
						LOGGER.info("handlePrioritySession: Pushed flows Successfully after preemption.");
						return true;
					}
				}
			} else {
				LOGGER.info("Session ID list did not return anything from UG manager for half optimized");
			}

		}

		// When trying to preempt half_opti flows and the count is still less
		// than 2
		// Try the same loop and pass the flag as false.

		for (String value : iterList) {

			// value has the form PRIORITY_MEDIA
			String[] val = value.split("_");
			String pri = val[0];
			String media = val[1];
			LOGGER.info("CAC Iteration:: HandleOFTableFull: Session Priority - {}, Media Type - {}", pri, media);

			List<String> sessionIdList = userGrpService.getSessionIdsWithPriority(pri, media, dpi.toString());
			if (sessionIdList != null && !sessionIdList.isEmpty()) {
				LOGGER.info("handlePrioritySession: sessionList of media:priority :" + media + pri
						+ " Received to preempt. Length is :" + sessionIdList.size());
				for (String s : sessionIdList)
					LOGGER.info("FULL SessionId {}", s);

				callCount = callCount + selectivePreemption(sessionIdList, dpi, pri, ofm, false);
				if (callCount >= 2) {
					if (pushFlow(ofm, dpi)) {
						LOGGER.info("handlePrioritySession: Pushed flows Successfully after preemption.");
						return true;
					}
				}
			} else {
				LOGGER.info("Session ID list did not return anything from UG manager for full optimized");
			}

		}
		return rslt;
	}

	/**
	 * Push the flow to the datapath and wait for the device to confirm it.
	 */
	private boolean pushFlow(OfmMutableFlowMod ofm, DataPathId datapathId) {
		boolean pushFlowStatus = false;
		LOGGER.info("pushFlow: Orignal flow to be pushed now. DatapathID details :" + datapathId.toString());
		DataPathInfo dpInfo = null;
		try {
			dpInfo = controllerService.getDataPathInfo(datapathId);
		} catch (NotFoundException e) {
			LOGGER.error(String.format("Error while pushing flows to device. %s", e.getMessage()));
			return pushFlowStatus;
		}

		if (dpInfo != null) {
			try {
				// Sends a copy so the mutable ofm stays usable for a later retry. The result is
				// true only when the switch replied and reported success.
				OfmFlowMod cpOfmFlowMod = (OfmFlowMod) MessageFactory.copy(ofm);
				// Send flow mod with request.
				MessageFuture future = controllerService.sendConfirmedFlowMod(cpOfmFlowMod, datapathId,
					vegaFlowClass.getFlowClass(controllerService, cpOfmFlowMod));
				boolean replied = future.await(BARRIER_TIMEOUT);
			    if (replied) {
			    	if (future.result().isSuccess()) {
			    		LOGGER.info("CAC: Flow PUSHED SUCCESSFULLY!");
			    		pushFlowStatus = true; 
			    	}
			    	else
			    		LOGGER.warn("CAC Pushflow failed. " + future.reply().toDebugString());
			    }
			} catch (Exception ee) {
				LOGGER.error("pushFlow: Exception could NOT ADD flow entry. " + ee.getMessage());
				ee.printStackTrace();
			}

			
		} else {
			LOGGER.info("Pushflow: Datapath info returned by controller is NULL");
		}
		LOGGER.info("pushFlow: pushFlow exit." + pushFlowStatus);
		return pushFlowStatus;
	}
	 
    /**
     * Looks up both directions under the flow's source dpid. If both are present, full preemption
     * deletes both; if only the own direction is present, half preemption deletes it; if only the
     * opposite one or neither is present, nothing is removed. Runtime exceptions propagate to
     * preemptSession, which logs them and marks the session as not preempted.
     */
    private String removeFlowTableFull(Flow flow ) {
		LOGGER.debug("removeFlowTableFull : Remove flows: Src IP {} Dest IP {} isReverse{}",
				flow.getSourceIp(),flow.getDestinationIp(),flow.isReverse());

		String key = "";
		String revKey = "";
		try {
			synchronized(policyMatchFields) {
				if (flow.isReverse()) {
					key= flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
					revKey= flow.getSessionId() + flow.getSourceDpid();
				}else {
					key= flow.getSessionId() + flow.getSourceDpid();
					revKey = flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
				}
				LOGGER.info("removeFlowTableFull key {} revKey {}", key,revKey);
				Pair<DataPathId, Match> flowEntryInfo = policyMatchFields.get(key);
				Pair<DataPathId, Match> flowEntryInfoRev = policyMatchFields.get(revKey);
				if (flowEntryInfo != null && flowEntryInfoRev != null ) {
					//Full Optimized call
					LOGGER.info("Preempting Full optimized session");
					if (fullOptimizedSessionPreempted(key, revKey, flowEntryInfo, flowEntryInfoRev)) {
						return "FULL_OPTI_FLOWS_REMOVED";
					}
				} else if (flowEntryInfo != null && flowEntryInfoRev == null) {
					//caller side optimized
					LOGGER.info("Preempting caller side optimized session");
					if (halfOptimizedSessionPreempted(key, flowEntryInfo)) {
						return "HALF_OPTI_FLOWS_REMOVED";
					}
				} else if (flowEntryInfo == null && flowEntryInfoRev != null) {
					LOGGER.info("Remove flows: No flows found in policyMatchFields...");
				} else if (flowEntryInfo == null && flowEntryInfoRev == null) {
					LOGGER.info("Remove flows: No flows found in policyMatchFields...");
				}
				return "NO_FLOWS_REMOVED";

			}

		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			LOGGER.error("Remove flow: Cannot delete flow entry!" + ex.getMessage());
			return "NO_FLOWS_REMOVED";
		}

	}
   
	/**
	 * Records both matches in the preempt map before deleting, so the flow-removed reports these
	 * deletes produce are ignored by getSessionIdByMatch instead of ending the call. Both strict
	 * deletes go to the datapath of the own-direction entry. Returns true once both are sent on a
	 * mastered datapath; the policyMatchFields entries stay.
	 */
	private boolean fullOptimizedSessionPreempted(String key, String revKey, Pair<DataPathId, Match> flowEntryInfo,
			Pair<DataPathId, Match> flowEntryInfoRev) {
		boolean removeStatus = false;
		DataPathInfo dpInfo = null;
		DataPathId datapathId = flowEntryInfo.getFirst();
		Match match = flowEntryInfo.getSecond();
		Match reverseMatch = flowEntryInfoRev.getSecond();

		addMatchToPreemptMap(key, datapathId, match);
		addMatchToPreemptMap(revKey, datapathId, reverseMatch);

		try {
			dpInfo = controllerService.getDataPathInfo(datapathId);
		} catch (NotFoundException e) {
			LOGGER.error(String.format(" Error while deleting flows from device. %s", e.getMessage()));
			return removeStatus;
		}
		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();

		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD,
				FlowModCommand.DELETE_STRICT);

		OfmMutableFlowMod flowModRev = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion,
				MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);

		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(FLOW_ENTRY_VEGA_PRIO).match(match).flowModFlags(FLAGS);
			flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
			.priority(FLOW_ENTRY_VEGA_PRIO).match(reverseMatch).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
					.priority(FLOW_ENTRY_VEGA_PRIO).match(match).flowModFlags(FLAGS);
			flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE)
			.priority(FLOW_ENTRY_VEGA_PRIO).match(reverseMatch).flowModFlags(FLAGS);
		}
		try {
			if (haSvc.isMaster(datapathId)) {
				controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), datapathId,
						vegaFlowClass.getFlowClass(controllerService, flowMod));

				LOGGER.info("Remove flows: Sent flow mod for deletion of the flow...");

				controllerService.sendFlowMod((OfmFlowMod) flowModRev.toImmutable(), datapathId,
						vegaFlowClass.getFlowClass(controllerService, flowMod));
				LOGGER.info("Remove flows: Sent Rev flow mod for deletion of the flow...");

				removeStatus = true;
			}

		} catch (OpenflowException e) {
			LOGGER.error("Remove flow: OF Exception occurred - Cannot delete flow entry!" + e.getMessage());
			return removeStatus;
		}

		return removeStatus;
	}

	/**
	 * Single-direction form of fullOptimizedSessionPreempted: records the match as preempted, then
	 * strict-deletes it on a mastered datapath.
	 */
	private boolean halfOptimizedSessionPreempted(String key, Pair<DataPathId, Match> flowEntryInfo) {

		boolean removeStatus = false;
		DataPathInfo dpInfo = null;
		DataPathId datapathId = flowEntryInfo.getFirst();
		Match match = flowEntryInfo.getSecond();

		addMatchToPreemptMap(key, datapathId, match);

		try {
			dpInfo = controllerService.getDataPathInfo(datapathId);
		} catch (NotFoundException e) {
			LOGGER.error(String.format(" Error while deleting flows from device. %s", e.getMessage()));
			return removeStatus;
		}
		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD,
				FlowModCommand.DELETE_STRICT);
		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE).priority(FLOW_ENTRY_VEGA_PRIO)
					.match(match).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(HARD_TIMEOUT).bufferId(BufferId.NO_BUFFER).cookie(COOKIE).priority(FLOW_ENTRY_VEGA_PRIO)
					.match(match).flowModFlags(FLAGS);
		}
		try {
			if (haSvc.isMaster(datapathId)) {
				controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), datapathId,
						vegaFlowClass.getFlowClass(controllerService, flowMod));
				LOGGER.info("Remove flows: Sent flow mod for deletion of the flow...");
				removeStatus = true;
			}
		} catch (OpenflowException e) {
			LOGGER.error("Remove flow: OF Exception occurred - Cannot delete flow entry!" + e.getMessage());
			return removeStatus;
		}

		return removeStatus;
	}

	/**
	 * A null dpId means every datapath. Without the static QoS service this does nothing.
	 */
	private void addStaticQosFlows(DataPathId dpId) {
		if (staticQosNetworkService == null) return;
		if (dpId != null) {
			staticQosNetworkService.addStaticQosFlowsOnDataPath(dpId);
		} else {
			staticQosNetworkService.addStaticQosFlows();
		}
	}
	
	private void deleteStaticQosFlows() {
		if (staticQosNetworkService == null) return;
		staticQosNetworkService.deleteStaticQosFlows();
	}

	private void deleteDpidFromAllStaticQosPolicies(DataPathId dpId) {
		if (staticQosNetworkService == null) return;
		staticQosNetworkService.deleteDpidFromAllStaticQosPolicies(dpId);
	}	
	
	/**
	 * Listeners are copied under the lock and called outside it, so a slow or throwing listener
	 * neither blocks registration nor stops the others from being notified.
	 */
	private void notifyFlowAdd(Flow flow) {
		List<FlowChangeListener> listeners = null;
		synchronized (this) {
			if (flowChangeListeners != null) {
				listeners = new ArrayList<FlowChangeListener>(flowChangeListeners);
			}
		}
		if (listeners != null) {
			for (FlowChangeListener listener:listeners) {
				if (listener != null) {
					try {
						listener.add(flow);
					} catch (Exception e) {
						LOGGER.debug("Caught exception in calling flow listener");
					}
				}
			}
		}
	}
		
	/**
	 * Null is ignored. Registering the same listener twice adds two entries, and it is then
	 * notified twice.
	 */
	@Override
	public void registerFlowChangeListener(FlowChangeListener listener) {
		if (listener != null) {
			synchronized (this) {
				flowChangeListeners.add(listener);
			}
		}
	}
	
	@Override
	public void unregisterFlowChangeListener(FlowChangeListener listener) {
		if (listener != null) {
			synchronized (this) {
				flowChangeListeners.remove(listener);
			}
		}
	}
		
	/**
	 * The entry listeners use this to skip events for writes this node has already applied to its
	 * local cache.
	 */
	boolean isLocal(EntryEvent<?, ?> entry) {
        com.hp.util.dcord.Node source = entry.getSource();
        if (source == null) return false; // we can't determine; so return false to be on the safe side
        return source.isLocal();
    }

    /**
     * Returns null when the listed references are all bound, otherwise the fixed unhealthy
     * message.
     */
    private String areServicesHealthy() {
        String healthy = null;

        if (controllerService == null || nodeService == null
                || appService == null || sessionQueryService == null
                || flowQueryService == null
                || cacSvc == null || sessionBWSvc == null
                || coordinationService == null
                || settingsService == null
                || gatewayService == null
                || licensingService == null
                || serverRegistrationService == null
                || uninstallAppService == null
                || userGrpService == null
                || ldapProfileService == null
                || devOwnerService == null
                || staticQosNetworkService == null
                || dataStoreService == null)
            healthy = "Network manager service is in unhealthy state.";

        return healthy;
    }

    protected TableIdSelector getTableIdSelector() {
        return tableIdSelector;
    }
 
    protected void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }
    
  
	protected void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	protected void setGatewayService(GatewayRegistrationService gatewayService) {
		this.gatewayService = gatewayService;
	}
	
	protected void setLicensingService(VegaLicensingService licensingService) {
		this.licensingService = licensingService;
	}

	protected void setServerRegistrationService(LyncServerRegistrationService serverRegistrationService) {
		this.serverRegistrationService = serverRegistrationService;
	}
	
	protected void setStaticQosNetworkService(StaticQosNetworkService staticQosNetworkService) {
		this.staticQosNetworkService = staticQosNetworkService;
	}

	public void setPreviousDSCPValues(Map<String, DscpDTO> previousDSCPValues) {
		this.previousDSCPValues = previousDSCPValues;
	}
	
	public Map<String, Pair<DataPathId, Match>> getDefaultControlFlows() {
		return defaultControlFlows;
	}

	public void setDefaultControlFlows(Map<String, Pair<DataPathId, Match>> defaultControlFlows) {
		this.defaultControlFlows = defaultControlFlows;
	}

        protected void bindControllerService(ControllerService controllerService) {
        this.controllerService = controllerService;
    }

    /**
     * Clears the field only when it still holds the departing instance, so an unbind that arrives
     * after a replacement bind keeps the new service. The other unbind methods follow the same
     * rule.
     */
    protected void unbindControllerService(ControllerService service) {
        if (this.controllerService == service) this.controllerService = null;
    }

    protected void bindVegaFlowClass(VegaFlowClass vegaFlowClass) {
        this.vegaFlowClass = vegaFlowClass;
    }

    protected void unbindVegaFlowClass(VegaFlowClass vfc) {
        if (this.vegaFlowClass == vfc) this.vegaFlowClass = null;
    }

    protected void bindNodeManagerService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    protected void unbindNodeManagerService(NodeService service) {
        if (this.nodeService == service) this.nodeService = null;
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (this.appService == service) this.appService = null;
    }

    protected void bindSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    protected void unbindSessionQueryService(SessionQueryService service) {
        if (this.sessionQueryService == service) this.sessionQueryService = null;
    }

    protected void bindCACService(CACService cacSvc) {
        this.cacSvc = cacSvc;
    }

    protected void unbindCACService(CACService service) {
        if (this.cacSvc == service) this.cacSvc = null;
    }

    protected void bindSessionBandwidthService(SessionBandwidthService sessionBWSvc) {
        this.sessionBWSvc = sessionBWSvc;
    }

    protected void unbindSessionBandwidthService(SessionBandwidthService service) {
        if (this.sessionBWSvc == service) this.sessionBWSvc = null;
    }

    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (this.coordinationService == service) this.coordinationService = null;
    }

    protected void bindFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    protected void unbindFlowQueryService(FlowQueryService service) {
        if (this.flowQueryService == service) this.flowQueryService = null;
    }

    protected void bindSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    protected void unbindSettingsService(SettingsService service) {
        if (this.settingsService == service) this.settingsService = null;
    }

    protected void bindGatewayService(GatewayRegistrationService gatewayService) {
        this.gatewayService = gatewayService;
    }

    protected void unbindGatewayService(GatewayRegistrationService service) {
        if (this.gatewayService == service) this.gatewayService = null;
    }

    protected void bindLicensingService(VegaLicensingService licensingService) {
        this.licensingService = licensingService;
    }

    protected void unbindLicensingService(VegaLicensingService service) {
        if (this.licensingService == service) this.licensingService = null;
    }

    protected void bindServerRegistrationService(LyncServerRegistrationService serverRegistrationService) {
        this.serverRegistrationService = serverRegistrationService;
    }

    protected void unbindServerRegistrationService(LyncServerRegistrationService service) {
        if(serverRegistrationService == service)
            serverRegistrationService = null;
    }

    protected void bindUninstallAppService(UninstallAppService uninstallAppService) {
        this.uninstallAppService = uninstallAppService;
    }

    protected void unbindUninstallAppService(UninstallAppService service) {
        if(uninstallAppService == service)
            uninstallAppService = null;
    }

    protected void bindHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }

    protected void unbindHaSvc(LyncHAService service) {
        if(haSvc == service)
            haSvc = null;
    }

    protected void bindUserGrpService(UserGroupService userGrpService) {
        this.userGrpService = userGrpService;
    }

    protected void unbindUserGrpService(UserGroupService service) {
        if(userGrpService == service)
            userGrpService = null;
    }

    protected void bindLdapProfileService(LdapProfileService ldapProfileService) {
        this.ldapProfileService = ldapProfileService;
    }

    protected void unbindLdapProfileService(LdapProfileService service) {
        if(ldapProfileService == service)
            ldapProfileService = null;
    }

    protected void bindDevOwnerService(DeviceOwnerService devOwnerService) {
        this.devOwnerService = devOwnerService;
    }

    protected void unbindDevOwnerService(DeviceOwnerService service) {
        if(devOwnerService == service)
            devOwnerService = null;
    }

    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if(healthService == service)
            healthService = null;
    }

    protected void bindDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    protected void unbindDataStoreService(DataStoreService service) {
        if(dataStoreService == service)
            dataStoreService = null;
    }

    protected void bindStaticQosNetworkService(StaticQosNetworkService staticQosNetworkService) {
    	this.staticQosNetworkService = staticQosNetworkService;
    }

    protected void unbindStaticQosNetworkService(StaticQosNetworkService service) {
    	if (staticQosNetworkService == service) {
    	    staticQosNetworkService = null;
    	}
    }

    /**
     * Applies remote changes to policyMatchFields by decoding the JSON flow mod back into a Match.
     * Values that cannot be decoded are skipped.
     */
    class PolicyMatchFieldsLisenter implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                synchronized(policyMatchFields) {
                    policyMatchFields.put(key, e);
                }
            }
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(policyMatchFields) {
                    policyMatchFields.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern for preemptMatchMap, so other members also recognise preempted matches in
     * flow-removed reports.
     */
    class PreemptMatchListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                synchronized(preemptMatchMap) {
                    preemptMatchMap.put(key, e);
                }
            }
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(preemptMatchMap) {
                    preemptMatchMap.remove(key);
                }
            }
        }

    }

    /**
     * Keeps defaultControlFlows in step with remote writes, so a member that later masters a
     * datapath can find the control entries another member installed.
     */
    class DefaultControlFlowsListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
                synchronized(defaultControlFlows) {
                    defaultControlFlows.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
                synchronized(defaultControlFlows) {
                    defaultControlFlows.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern for the edge VLAN cache.
     */
    class EdgeVlanForwardingListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
            	synchronized(edgeVlanForwardingCache) {
                	edgeVlanForwardingCache.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
            	synchronized(edgeVlanForwardingCache) {
            		edgeVlanForwardingCache.remove(key);
                }
            }
        }

    }

    /**
     * Same pattern for the hardphone VLAN cache.
     */
    class HardPhoneVlanFwdListener implements EntryListener<String, Pair<String, String>> {

        @Override
        public void added(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, Pair<String, String>> entry) {
            String key = entry.getKey();
            Pair<String, String> val = entry.getValue();
            if (key == null || val == null)
                return;
            Pair<DataPathId, Match> e = getDpidMatchPair(val);
            if(e != null) {
            	synchronized(hardphoneVlanForwardingCache) {
                	hardphoneVlanForwardingCache.put(key, e);
                }
            }
        }

        @Override
        public void updated(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, Pair<String, String>> entry) {
            if (isLocal(entry))
                return;
            String key = entry.getKey();
            if (key != null){
            	synchronized(hardphoneVlanForwardingCache) {
            		hardphoneVlanForwardingCache.remove(key);
                }
            }
        }

    }

    /**
     * Other members learn the leader's active sessions through this listener. Only the key is
     * used; the stored value is ignored.
     */
    class ActiveSessionListener implements EntryListener<String, String> {

        @Override
        public void added(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            addOrUpdate(sessionId);
        }

        private void addOrUpdate(String sessionId) {
            if (sessionId == null)
                return;

            synchronized(activeSessionsID) {
                activeSessionsID.add(sessionId);
            }
        }

        @Override
        public void updated(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            addOrUpdate(sessionId);
        }

        @Override
        public void removed(EntryEvent<String, String> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            if (sessionId != null){
                synchronized(activeSessionsID) {
                    activeSessionsID.remove(sessionId);
                }
            }
        }

    }

    /**
     * Mirrors flow DSCP entries. Although the variable is named sessionId, the key is a policy
     * key: the session id plus the dpid.
     */
    class FlowDscpListener implements EntryListener<String, DscpDTO> {

        @Override
        public void added(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        private void addOrUpdate(EntryEvent<String, DscpDTO> entry) {
            String sessionId = entry.getKey();
            DscpDTO dscp = entry.getValue();

            if (sessionId == null || dscp == null)
                return;
            synchronized(flowDscpCache) {
                flowDscpCache.put(sessionId, dscp);
            }
        }

        @Override
        public void updated(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            addOrUpdate(entry);
        }

        @Override
        public void removed(EntryEvent<String, DscpDTO> entry) {
            if (isLocal(entry))
                return;
            String sessionId = entry.getKey();
            if (sessionId != null){
                synchronized(flowDscpCache) {
                    flowDscpCache.remove(sessionId);
                }
            }
        }

    }

    /**
     * getStr values are the media part of logicMap keys. getValueOf matches them
     * case-insensitively and returns null for anything else, which ends handleOFTableFull.
     */
    public enum MediaType {
        APPSHARING(0),
        VIDEO(1),
        AUDIO(2);

        int value;

        MediaType(int p) { value = p; }

        int getValue() { return value; }

        public String getStr() {
            switch (this) {
                case APPSHARING:
                    return "applicationsharing";
                case VIDEO:
                    return "video";
                case AUDIO:
                    return "audio";
                }
            return null;
        }

        public static MediaType getValueOf(String value) {
            if(value.equalsIgnoreCase(MediaType.APPSHARING.getStr()))
                return MediaType.APPSHARING;
            if(value.equalsIgnoreCase(MediaType.VIDEO.getStr()))
                return MediaType.VIDEO;
            if(value.equalsIgnoreCase(MediaType.AUDIO.getStr()))
                return MediaType.AUDIO;
            return null;
        }
    }

    /**
     * getStr gives the priority part of logicMap keys. getValueOf matches case-insensitively; LOW
     * is compared through toString, which gives "LOW" and so also matches "low". Unrecognised
     * strings give null.
     */
    public enum Priority {
        DEFAULT(0),
        LOW(1),
        MEDIUM(2),
        HIGH(3);

        int value;

        Priority(int p) { value = p; }

        int getValue() { return value; }

        public String getStr() {
            switch (this) {
                case LOW:
                    return "low";
                case MEDIUM:
                    return "medium";
                case HIGH:
                    return "high";
                case DEFAULT:
                    return "default";
                }
            return null;
        }

        public static Priority getValueOf(String value) {
            if(value.equalsIgnoreCase(LOW.toString()))
                return LOW;
            if(value.equalsIgnoreCase(MEDIUM.getStr()))
                return MEDIUM;
            if(value.equalsIgnoreCase(HIGH.getStr()))
                return HIGH;
            if(value.equalsIgnoreCase(DEFAULT.getStr()))
                return DEFAULT;
            return null;
        }
    }


}
