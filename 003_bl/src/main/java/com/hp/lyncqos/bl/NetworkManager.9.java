package com.hp.lyncqos.bl;
import com.hp.api.NotFoundException;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.FlowChangeListener;
import com.hp.lyncqos.api.GatewayRegistrationService;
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
import com.hp.lyncqos.bl.util.TableIdSelector;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeService;
import com.hp.util.dao.DataStoreService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs and removes OpenFlow flows for sessions through the controller. It tracks session
 * matches per datapath and notifies registered flow listeners.
 */
@Component(immediate=true, metatype=true, enabled=true, policy=ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {

    /** Flow idle timeout. Time interval in seconds between matches before a flow is expired by the device. */
    private volatile int IDLE_TIMEOUT = 60;

    private TableIdSelector tableIdSelector;
    /** Flag to request notification when a flow is removed for any reason. */
    private static final Set<FlowModFlag> FLAGS = EnumSet.of(FlowModFlag.SEND_FLOW_REM);
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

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
    @Reference(name = "SessionBandwidthService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile SessionBandwidthService sessionBWSvc;
    
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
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
	
	@Reference(policy=ReferencePolicy.DYNAMIC,cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile DeviceOwnerService devOwnerService;
	
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	volatile DataStoreService dataStoreService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile StaticQosNetworkService staticQosNetworkService;
	
	/**
	 * Listeners are called in registration order by notifyFlowAdd.
	 */
	private ArrayList<FlowChangeListener> flowChangeListeners = new ArrayList<FlowChangeListener>();
	
	private Map<String, DscpDTO> previousDSCPValues;
	
	/**
	 * Maps a session key to the datapath and match of its installed flow. removeFlowTableFull
	 * reads it to build strict deletes.
	 */
	private Map<String, Pair<DataPathId, Match>> policyMatchFields= null;
	
	/**
	 * Same value shape as policyMatchFields. Null until setDefaultControlFlows is called.
	 */
	private Map<String, Pair<DataPathId, Match>> defaultControlFlows = null;
	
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
				// The flow is sent as an OfmFlowMod built by MessageFactory.copy from the mutable
				// message.
				OfmFlowMod cpOfmFlowMod = (OfmFlowMod) MessageFactory.copy(ofm);
				// Send flow mod with request.
				MessageFuture future = controllerService.sendConfirmedFlowMod(cpOfmFlowMod, datapathId,
					vegaFlowClass.getFlowClass(controllerService, cpOfmFlowMod));
				// Waits at most 2000 ms. With no reply in that time the method returns false
				// without a warning.
				boolean replied = future.await(2000L);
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
	 
    private String removeFlowTableFull(Flow flow ) {
		LOGGER.debug("removeFlowTableFull : Remove flows: Src IP {} Dest IP {} isReverse{}",
				flow.getSourceIp(),flow.getDestinationIp(),flow.isReverse());

		String key = "";
		String revKey = "";
		try {
			// The map is also the lock, so it must be set before this runs. Keys are session id
			// plus source datapath id, with a "_REVERSE" suffix for the other direction. For
			// example, session "42" on a datapath that prints as "D" gives "42D" and
			// "42D_REVERSE". A reverse flow swaps which key counts as its own.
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
				// Both directions present means a fully optimized session, so both are deleted.
				// Only the flow's own key present means caller-side optimized, so one flow is
				// deleted. If only the opposite key is present, or neither is, nothing is removed.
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
				// This is also reached when a preempt helper returns false, for example when the
				// datapath is unknown or this controller is not master.
				return "NO_FLOWS_REMOVED";

			}

		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			LOGGER.error("Remove flow: Cannot delete flow entry!" + ex.getMessage());
			return "NO_FLOWS_REMOVED";
		}

	}
   
	private boolean fullOptimizedSessionPreempted(String key, String revKey, Pair<DataPathId, Match> flowEntryInfo,
			Pair<DataPathId, Match> flowEntryInfoRev) {
		boolean removeStatus = false;
		DataPathInfo dpInfo = null;
		// Both deletes go to the datapath of the forward entry. The reverse entry's datapath is
		// not used.
		DataPathId datapathId = flowEntryInfo.getFirst();
		Match match = flowEntryInfo.getSecond();
		Match reverseMatch = flowEntryInfoRev.getSecond();

		// Both matches are recorded before the datapath lookup. They stay recorded even if the
		// lookup fails or nothing is sent.
		addMatchToPreemptMap(key, datapathId, match);
		addMatchToPreemptMap(revKey, datapathId, reverseMatch);

		try {
			dpInfo = controllerService.getDataPathInfo(datapathId);
		} catch (NotFoundException e) {
			LOGGER.error(String.format(" Error while deleting flows from device. %s", e.getMessage()));
			return removeStatus;
		}
		ProtocolVersion ofProtocolVersion = dpInfo.negotiated();

		// DELETE_STRICT removes only an entry whose match and priority equal these exactly. The
		// priority and match must therefore equal those of the installed flow, or the device keeps
		// it.
		OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD,
				FlowModCommand.DELETE_STRICT);

		OfmMutableFlowMod flowModRev = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion,
				MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);

		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L)
					.priority(35010).match(match).flowModFlags(FLAGS);
			flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L)
			.priority(35010).match(reverseMatch).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L)
					.priority(35010).match(match).flowModFlags(FLAGS);
			flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L)
			.priority(35010).match(reverseMatch).flowModFlags(FLAGS);
		}
		try {
			// Deletes are sent only by the master for this datapath. Otherwise the method returns
			// false without logging anything.
			if (haSvc.isMaster(datapathId)) {
				// These sends do not wait for a device reply. A true result means only that both
				// messages were handed to the controller.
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

	private boolean halfOptimizedSessionPreempted(String key, Pair<DataPathId, Match> flowEntryInfo) {

		boolean removeStatus = false;
		DataPathInfo dpInfo = null;
		DataPathId datapathId = flowEntryInfo.getFirst();
		Match match = flowEntryInfo.getSecond();

		// The match is recorded before the datapath lookup. It stays recorded even if the lookup
		// fails or nothing is sent.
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
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L).priority(35010)
					.match(match).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0).bufferId(BufferId.NO_BUFFER).cookie(39321L).priority(35010)
					.match(match).flowModFlags(FLAGS);
		}
		try {
			// Only the master for this datapath sends the delete. On any other controller the
			// method returns false.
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

	private void addStaticQosFlows(DataPathId dpId) {
		// Each static QoS helper is a no-op while that service is unbound.
		if (staticQosNetworkService == null) return;
		// A null dpId leads to the call that takes no datapath argument.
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
	
	private void notifyFlowAdd(Flow flow) {
		if (flowChangeListeners != null) {
			for (FlowChangeListener listener:flowChangeListeners) {
				if (listener != null) {
					// A failing listener is logged at debug level and skipped, so the remaining
					// listeners are still notified.
					try {
						listener.add(flow);
					} catch (Exception e) {
						LOGGER.debug("Caught exception in calling flow listener");
					}
				}
			}
		}
	}
		
	@Override
	public void registerFlowChangeListener(FlowChangeListener listener) {
		// Null listeners are ignored. A listener registered twice is notified twice, and each
		// unregister removes one entry.
		if (listener != null) {
			flowChangeListeners.add(listener);
		}
	}
	
	@Override
	public void unregisterFlowChangeListener(FlowChangeListener listener) {
		if (listener != null) {
			flowChangeListeners.remove(listener);
		}
	}
		
	/**
	 * Events from a peer node, or with no source, count as not local.
	 */
	boolean isLocal(EntryEvent<?, ?> entry) {
        com.hp.util.dcord.Node source = entry.getSource();
        if (source == null) return false; // we can't determine; so return false to be on the safe side
        return source.isLocal();
    }

    /**
     * Returns null when every listed reference is bound. Otherwise it returns a message describing
     * the unhealthy state.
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
 
    /**
     * Assigns unconditionally, without the identity check the unbind methods use. The other
     * protected setters behave the same way.
     */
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
     * DYNAMIC references can bind a new service before the old one is unbound. Clearing only on an
     * identity match keeps the newer binding. The other unbind methods follow the same rule.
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

}
