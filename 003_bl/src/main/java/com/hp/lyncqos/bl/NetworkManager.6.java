package com.hp.lyncqos.bl;

import com.hp.api.NotFoundException;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.VId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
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

@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener,
		AppEventListener, LyncServerEventListener, SettingsEventListener {

	/**
	 * Also placed in delete messages, where the strict match on flow fields and priority decides
	 * which entry goes.
	 */
	private volatile int IDLE_TIMEOUT = 60;
	private static final Set<FlowModFlag> FLAGS = EnumSet
			.of(FlowModFlag.SEND_FLOW_REM);

	private final static Logger LOGGER = LoggerFactory
			.getLogger(NetworkManager.class);

	@Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ControllerService controllerService;

	@Reference(name = "VegaFlowClass", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile VegaFlowClass vegaFlowClass;

	@Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile SessionQueryService sessionQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile FlowQueryService flowQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncServerRegistrationService serverRegistrationService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService haSvc;

	/**
	 * Keyed by session id plus source dpid, with "_REVERSE" for the return direction. Each value
	 * is the datapath and the exact match that was installed.
	 */
	private Map<String, Pair<DataPathId, Match>> policyMatchFields = null;
	private Map<String, Pair<DataPathId, Match>> defaultControlFlows = null;

	/**
	 * Mirrors defaultControlFlows keys. deleteStaticEntries removes from it only when it is set.
	 */
	private DistributedMap<String, Pair<String, String>> defaultControlFlowsDistCache = null;

	protected void configureHardphoneVLANForwardNoBE(DataPathId datapathId,
			VId vlanId, boolean status) {
		// An unknown datapath raises NotFoundException to the caller before anything is sent or
		// recorded.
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

		// OpenFlow 1.0 has no instructions or out-group field, so there the output action is
		// attached directly to the flow mod.
		if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
			InstrMutableAction instr = (InstrMutableAction) InstructionFactory
					.createMutableInstruction(ofProtocolVersion,
							InstructionType.APPLY_ACTIONS).addAction(
							outputNormal);
			// Both timeouts are 0, so the entry stays until it is deleted. SEND_FLOW_REM makes the
			// switch report its removal. Cookie 0x9999 is shared by every flow this class
			// installs.
			flowMod.idleTimeout(0)
					.hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER)
					.cookie(0x9999)
					.priority(0x7530 /* 30000 */)
					.match(immutableMatch)
					.outGroup(GroupId.ANY)
					.flowModFlags(FLAGS);
			flowMod.addInstruction(instr.toImmutable());
		} else {
			flowMod.idleTimeout(0).hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
					.priority(0x7530 /* 30000 */).match(immutableMatch)
					.flowModFlags(FLAGS).addAction(outputNormal);
		}

		try {
			MessageFuture future = controllerService.sendConfirmedFlowMod(
					(OfmFlowMod) flowMod.toImmutable(), datapathId,
					vegaFlowClass.getFlowClass(controllerService, flowMod));

			// Waits up to 2000 ms for the switch's reply. On timeout, or when status is false,
			// nothing is logged about the outcome.
			boolean replied = future.await(2000);
			if (replied && status) {
				if (future.result().isSuccess()) {
					LOGGER.info("Hardphone VLAN: Flow PUSHED SUCCESSFULLY!");
				}

				else if (haSvc.isMaster(datapathId)) {

					// Only the controller that is master for the datapath records the failure
					// event. The message assumes a rejected add means the VLAN is missing on the
					// device.
					EventLogUtils.logInfoEvent(String
							.format("Flow push failed for "
									+ "datapath [%s], vlan [%s] is not configured on device.",
									datapathId, vlanId),
							EventLogArea.CONFIGURATION);

					LOGGER.warn("Hardphone VLAN Pushflow failed. "
							+ future.reply().toDebugString());
				}
			}
			// The match is recorded whether the switch replied, failed or timed out, so a later
			// cleanup can still issue a delete for it.
			addStaticHardphoneForwardingMatchForLaterFlowDeletion(datapathId,
					vlanId.toInt(), immutableMatch);
		} catch (OpenflowException e) {
			LOGGER.error("Cannot add flow entry for Hardphone VLAN DSCP rewritting.");
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Same flow as the hardphone VLAN rule at priority 30000. The match is recorded in the
	 * edge-VLAN store instead.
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
			InstrMutableAction instr = (InstrMutableAction) InstructionFactory
					.createMutableInstruction(ofProtocolVersion,
							InstructionType.APPLY_ACTIONS).addAction(
							outputNormal);
			flowMod.idleTimeout(0)
					.hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER)
					.cookie(0x9999)
					.priority(0x7530 /* 30000 */)
					.match(immutableMatch)
					.outGroup(GroupId.ANY)
					.flowModFlags(FLAGS);
			flowMod.addInstruction(instr.toImmutable());
		} else {
			flowMod.idleTimeout(0).hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
					.priority(0x7530 /* 30000 */).match(immutableMatch)
					.flowModFlags(FLAGS).addAction(outputNormal);
		}

		try {
			MessageFuture future = controllerService.sendConfirmedFlowMod(
					(OfmFlowMod) flowMod.toImmutable(), datapathId,
					vegaFlowClass.getFlowClass(controllerService, flowMod));

			boolean replied = future.await(2000);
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

			// Recorded regardless of the push result, as in the hardphone variant.
			addStaticVlanEdgeForwardingMatchForLaterFlowDeletion(datapathId,
					vlanId.toInt(), immutableMatch);

		} catch (OpenflowException e) {
			LOGGER.error("Cannot add flow entry for edge DSCP rewritting.");
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage());
		}
	}

	protected void deleteFlowEntry(Flow flow) {
		LOGGER.info("Inside deleteFlowEntry flow {}", flow.toFlowDTO()
				.toString());
		DataPathId datapathId = null;
		Match match = null;
		String key = "";
		String revKey = "";
		DataPathInfo dpInfo = null;

		// Lookups, device deletes and bandwidth reclaim all run under this lock. policyMatchFields
		// must be assigned before this method is called, because a null map cannot be locked.
		synchronized (policyMatchFields) {
			if (flow.isReverse()) {
				// Both keys are built from the session id and the source dpid, differing only in
				// the "_REVERSE" suffix. Deleting either direction therefore removes both the
				// forward and the reverse entry from the device. Entries are read here but never
				// removed from policyMatchFields.
				key = flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
				revKey = flow.getSessionId() + flow.getSourceDpid();
			} else {
				key = flow.getSessionId() + flow.getSourceDpid();
				revKey = flow.getSessionId() + flow.getSourceDpid() + "_REVERSE";
			}
			LOGGER.info("deleteFlowEntry:: delete key {} revKey {}", key,
					revKey);
			Pair<DataPathId, Match> flowEntryInfo = policyMatchFields.get(key);
			if (flowEntryInfo != null) {
				datapathId = (DataPathId) flowEntryInfo.getFirst();
				match = (Match) flowEntryInfo.getSecond();

				try {
					dpInfo = controllerService.getDataPathInfo(datapathId);
				} catch (NotFoundException e) {
					LOGGER.error(String
							.format("[QoS] Error while deleting flows from device. %s",
									e.getMessage()));
					// Returning here also skips the reverse entry, even if its datapath is still
					// known.
					return;
				}

				ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
				OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory
						.create(ofProtocolVersion, MessageType.FLOW_MOD,
								FlowModCommand.DELETE_STRICT);
				// A strict delete only removes the entry whose match and priority are exactly
				// these. 35010 must therefore stay equal to the priority the policy flow was
				// installed with.
				if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
					flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
							.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
							.priority(0x88c2 /* 35010 */).match(match)
							.flowModFlags(FLAGS);
				} else {
					flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
							.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
							.priority(0x88c2 /* 35010 */).match(match)
							.flowModFlags(FLAGS);
				}

				// Only the master controller for this datapath sends the delete and reclaims
				// bandwidth. On other controllers the entry is looked up and nothing else happens.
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

					// RTCP flows never reserve bandwidth here, so nothing is reclaimed for them.
					if (!flow.isRTCP()) {
						IpAddress srcIp = IpAddress.valueOf(flow
								.getSourceIp()), dstIp = IpAddress.valueOf(flow
								.getDestinationIp());
						LOGGER.debug(
								"Going to reclaim Bandwidth srcIp [{}] dstIp [{}]",
								srcIp.toShortString(), dstIp.toShortString());
						// The flow's own ends are passed in the order seen from this datapath. If
						// the datapath is neither the source nor the destination dpid, no
						// bandwidth is reclaimed.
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
				datapathId = (DataPathId) flowEntryInfoRev.getFirst();
				Match reverseMatch = (Match) flowEntryInfoRev.getSecond();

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
					flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
							.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
							.priority(0x88c2 /* 35010 */).match(reverseMatch)
							.flowModFlags(FLAGS);
				} else {
					flowModRev.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
							.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
							.priority(0x88c2 /* 35010 */).match(reverseMatch)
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
	 * If fetching active sessions fails, the list stays empty and no flows are deleted.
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

		// Each flow deletes both its own and its opposite direction, so a forward/reverse pair
		// yields duplicate delete attempts.
		for (Flow flow : flowToRemove) {
			deleteFlowEntry(flow);
		}
	}

	/**
	 * Sends an unconfirmed strict delete with no master check; the caller decides which datapaths
	 * qualify. Does nothing when the controller service is not bound.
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
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
					.priority(priority).match(match).flowModFlags(FLAGS);
		} else {
			flowMod.idleTimeout(IDLE_TIMEOUT).hardTimeout(0)
					.bufferId(BufferId.NO_BUFFER).cookie(0x9999)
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
	 * A null server means every registered Lync server. Rules are removed only on datapaths where
	 * this controller is master. Each removed key is dropped from both the local map and the
	 * distributed cache.
	 */
	protected void deleteStaticEntries(LyncServerDTO lyncServer) {
		String key = "";
		Pair<DataPathId, Match> pair = null;
		List<LyncServerDTO> servers = new ArrayList<>();

		// Checked before locking, because synchronizing on a null map would throw.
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
						// 0x88b8 is 35000. The strict delete only hits control flows installed at
						// exactly that priority.
						deleteStaticEntry(dpInfo, 0x88b8, pair.getSecond());
						defaultControlFlows.remove(key);
						if (defaultControlFlowsDistCache != null)
							defaultControlFlowsDistCache.remove(key);
					}
					key += "_REVERSE";
					pair = defaultControlFlows.get(key);
					if (pair != null) {
						deleteStaticEntry(dpInfo, 0x88b8, pair.getSecond());
						defaultControlFlows.remove(key);
						if (defaultControlFlowsDistCache != null)
							defaultControlFlowsDistCache.remove(key);
					}
				}
			}
		}
	}

}
