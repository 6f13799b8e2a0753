package com.hp.lyncqos.bl;
import com.hp.api.NotFoundException;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.err.ECodeFlowModFailed;
import com.hp.of.lib.err.ErrorType;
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
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.tuple.Pair;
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

/**
 * OSGi component that installs DSCP-remarking flow entries on datapaths and keeps CAC bandwidth
 * accounting in step with the result.
 */
@Component(enabled = true, metatype = true, immediate = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener, LyncServerEventListener, SettingsEventListener {

    /**
     * Idle timeout for session flows, in seconds. Volatile because it can be changed while flows
     * are being pushed.
     */
    private volatile int IDLE_TIMEOUT = 60;

    /**
     * SEND_FLOW_REM makes the switch report each entry when it expires or is deleted. This one set
     * is shared by every flow mod built here.
     */
    private static final Set<FlowModFlag> FLAGS = EnumSet.of(FlowModFlag.SEND_FLOW_REM);

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService controllerService;

    @Reference(name = "VegaFlowClass", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile VegaFlowClass vegaFlowClass;

    @Reference(name = "CACService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile CACService cacSvc;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LyncHAService haSvc;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LdapProfileService ldapProfileService;

    //Holds the previous DSCP values, keyed by media type
    private Map<String, DscpDTO> previousDSCPValues ;

    /**
     * Returns the flow with its configured DSCP/PCP, result and timestamp set. The exception is
     * when this controller is not master, where the flow is returned as passed in.
     */
    protected Flow configureDscpOnDatapathId(DataPathId datapathId, Flow flow, boolean isSwitchConnectedToSourceHost, String fromURI, String mediaType, Match updateMatch, boolean isIngressDpid, SessionMediaType srcType, SessionMediaType dstType, double bandwidth) {
        DataPathInfo dpInfo = null;
        LOGGER.info("configureDscpOnDatapathId datapathId {} flow {}", datapathId, flow.toFlowDTO().toString());
        // Only the master for the datapath pushes. The flow gets no result or timestamp in that
        // case.
        if (!haSvc.isMaster(datapathId)) {
            return flow;
        }

        try {
            dpInfo = controllerService.getDataPathInfo(datapathId);

        } catch (NotFoundException e) {
            // Unknown datapath: fall back to the stored best-effort values, or the defaults if no
            // BEST_EFFORT entry is stored. previousDSCPValues must be non-null here.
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

        // dpInfo is null only when the lookup failed, so the flow keeps its UNKNOWN_DEVICE result.
        if (dpInfo != null) {
            ProtocolVersion ofProtocolVersion = dpInfo.negotiated();
            // Any protocol other than "TCP-PASS" (case-insensitive) is matched as UDP.
            IpProtocol protocol = flow.getProtocol().equalsIgnoreCase("TCP-PASS") ? IpProtocol.TCP : IpProtocol.UDP;
            OxmBasicFieldType srcPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_SRC : OxmBasicFieldType.UDP_SRC;
            OxmBasicFieldType dstPortType = protocol == IpProtocol.TCP ? OxmBasicFieldType.TCP_DST : OxmBasicFieldType.UDP_DST;

            OfmMutableFlowMod flowMod = (OfmMutableFlowMod) MessageFactory.create(ofProtocolVersion, MessageType.FLOW_MOD, FlowModCommand.ADD);
            Action actionRewriteDSCP = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_DSCP, flow.getDesiredDscp()));
            Action prioritizationAction = null;
            // These datapaths get a VLAN PCP rewrite. All others get SET_QUEUE with the queue id
            // equal to the desired PCP, so PCP 5 selects queue 5.
            if (getTableIdSelector().isProvisionDatapath(dpInfo) || getTableIdSelector().isArubaLC(dpInfo) || !dpInfo.negotiated().gt(ProtocolVersion.V_1_0)) { //Ex :Vlan PCP for 1.0 OF
                prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_FIELD, FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.VLAN_PCP, flow.getDesiredVlanPcp()));
            } else {
                prioritizationAction = ActionFactory.createAction(dpInfo.negotiated(), ActionType.SET_QUEUE, QueueId.valueOf(flow.getDesiredVlanPcp()));
            }

            Match immutableMatch = null;
            // A supplied match is used as-is, and the flow's protocol, ports and addresses are
            // then ignored.
            if (null != updateMatch) {
                immutableMatch = updateMatch;
            } else {
                MutableMatch match = MatchFactory.createMatch(ofProtocolVersion)
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IP_PROTO, protocol))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, srcPortType, PortNumber.valueOf(flow.getSourcePort().intValue())))
                        .addField(FieldFactory.createBasicField(ofProtocolVersion, dstPortType, PortNumber.valueOf(flow.getDestinationPort().intValue())));

                // "*" leaves the address unmatched, so any source IP hits the entry.
                if (!flow.getSourceIp().equals("*")) {
                    match = match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(flow.getSourceIp())));
                }

                if (!flow.getDestinationIp().equals("*")) {
                    match = match.addField(FieldFactory.createBasicField(ofProtocolVersion, OxmBasicFieldType.IPV4_DST, IpAddress.valueOf(flow.getDestinationIp())));
                }

                // The same immutable match is pushed and also cached for later deletion. The two
                // must stay identical.
                immutableMatch = (Match) match.toImmutable();
            }
            Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT, Port.NORMAL);
            // Read the volatile once so both version branches use the same value.
            int idleTimeout = IDLE_TIMEOUT;
            if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
                InstrMutableAction instr = InstructionFactory.createMutableInstruction(ofProtocolVersion, InstructionType.APPLY_ACTIONS).addAction(actionRewriteDSCP);
                // A desired DSCP of 0 gets only the DSCP rewrite and output, with no PCP/queue
                // action. Output NORMAL is added last because apply-actions run in list order.
                if (flow.getDesiredDscp() > 0) {
                    instr.addAction(prioritizationAction);
                }
                instr.addAction(outputNormal);
                // Hard timeout 0 means the entry ends only by idling out. Priority 35010 sits
                // above the 35000 server-control rules, so a session entry wins over its server's
                // rule.
                flowMod.idleTimeout(idleTimeout)
                        .hardTimeout(0)
                        .bufferId(BufferId.NO_BUFFER)
                        .cookie(0x9999L)
                        .priority(35010)
                        .match(immutableMatch)
                        .outGroup(GroupId.ANY)
                        .flowModFlags(FLAGS)
                        .addInstruction((Instruction) instr.toImmutable());
            } else {
                // OpenFlow 1.0 has no instructions or out-group, so the actions go straight on the
                // flow mod in the same order.
                flowMod.idleTimeout(idleTimeout)
                        .hardTimeout(0)
                        .bufferId(BufferId.NO_BUFFER)
                        .cookie(0x9999L)
                        .priority(35010)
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
     * Sends the flow mod and sets the flow's result. A timed-out request (not replied) falls
     * through to the success branch, as does a table-full error that handleOFTableFull resolved.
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
                // Only the first failed message's error is inspected.
                MessageFuture failed = allFailed.get(0);
                OfmError error = (OfmError) failed.reply();

                // Table full: preemption is attempted only when LDAP profiles exist. Otherwise the
                // flow ends as TABLE_FULL.
                if (error.getErrorType().equals(ErrorType.FLOW_MOD_FAILED) && error.getErrorCode().equals(ECodeFlowModFailed.TABLE_FULL)) {
                    cacError = true;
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
        // With no reply, future.result() is not consulted here, so a timeout never reaches this
        // failure branch.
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
            // Bandwidth is booked only for the forward flow, so a session pair is counted once. On
            // egress the destination's type and addresses are swapped so the type matches the
            // first address.
            if (!flow.isReverse()) {
                IpAddress srcIp = IpAddress.valueOf(flow.getSourceIp());
                IpAddress dstIp = IpAddress.valueOf(flow.getDestinationIp());
                if(isIngressDpid) {
                    consumeBandwidth(flow, bandwidth, srcType, srcIp, dstIp);
                } else {
                    consumeBandwidth(flow, bandwidth, dstType, dstIp, srcIp);
                }
            }
            // Only the switch attached to the source host records the match for deletion.
            if (isSwitchConnectedToSourceHost) {
                addMatchForLaterFlowDeletion(datapathId, flow, immutableMatch);
            }
            LOGGER.info("Flow Mod pushed successfully {}", flow.toFlowDTO().toString());
	     flow.setConfiguredDscp(flow.getDesiredDscp());
            flow.setConfiguredVlanPcp(flow.getDesiredVlanPcp());
            flow.setResult(DscpRemarkingResult.SUCCESS);
        }
        flow.setTimestamp(System.currentTimeMillis());
        // Any non-success on a forward flow returns its bandwidth. The address order mirrors
        // consumeBandwidth.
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
     * Sends a confirmed flow mod and waits up to 2000 ms. A reply carrying an error is retried
     * once after 100 ms, so the worst case is about 4.1 s. The Boolean is false when the last
     * await timed out, and the future is always the last attempt's.
     */
    private Pair<MessageBatchFuture, Boolean> sendConfirmedFlowMod(OfmMutableFlowMod flowMod, DataPathId datapathId) throws OpenflowException, InterruptedException {
        OfmFlowMod flowToBePush = (OfmFlowMod) flowMod.toImmutable();
        MessageBatchFuture future = (MessageBatchFuture) controllerService.sendConfirmedFlowMod(flowToBePush, datapathId, vegaFlowClass.getFlowClass(controllerService, flowToBePush));
        boolean result = future.await(2000L);

        // A timeout is not retried, only a reply that reports failure.
        if ((result == true) && ((future.result().equals(MessageFuture.Result.OFM_ERROR)) || (future.result().isFailure() == true))) {
            Thread.sleep(100);
            future = (MessageBatchFuture) controllerService.sendConfirmedFlowMod(flowToBePush, datapathId, vegaFlowClass.getFlowClass(controllerService, flowToBePush));
            result = future.await(2000L);
        }
        Pair<MessageBatchFuture, Boolean> pair = Pair.<MessageBatchFuture, Boolean>valueOf(future, result);
        return pair;
    }

    private void reclaimBandwidth(Flow flow, IpAddress srcIp, IpAddress dstIp) {
        // Consume and reclaim hold the same lock so CAC updates from this class do not interleave.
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
     * Installs a permanent (idle and hard timeout 0) entry that marks all IPv4 traffic to the
     * server with the control DSCP. With isReverseTraffic it marks traffic from the server
     * instead. Stored CONTROL values override the defaults.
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
        Match immutableMatch = (Match) match.toImmutable();
        Action outputNormal = ActionFactory.createAction(dpInfo.negotiated(), ActionType.OUTPUT, Port.NORMAL);

        if (ofProtocolVersion.gt(ProtocolVersion.V_1_0)) {
            InstrMutableAction instr = InstructionFactory.createMutableInstruction(ofProtocolVersion, InstructionType.APPLY_ACTIONS).addAction(actionRewriteDSCP);
            // A control DSCP of 0 gets no PCP/queue action, as with session flows.
            if (dscpValue > 0) {
                instr.addAction(prioritizationAction);
            }
            instr.addAction(outputNormal);
            // Priority 35000 keeps this below the 35010 session entries, which override it for
            // matching ports.
            flowMod.idleTimeout(0)
                    .hardTimeout(0)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(0x9999L)
                    .priority(35000)
                    .match(immutableMatch)
                    .outGroup(GroupId.ANY)
                    .flowModFlags(FLAGS)
                    .addInstruction((Instruction) instr.toImmutable());
        } else {
            flowMod.idleTimeout(0)
                    .hardTimeout(0)
                    .bufferId(BufferId.NO_BUFFER)
                    .cookie(0x9999L)
                    .priority(35000)
                    .match(immutableMatch)
                    .addAction(actionRewriteDSCP)
                    .flowModFlags(FLAGS);
            if (dscpValue > 0) {
                flowMod.addAction(prioritizationAction);
            }
            flowMod.addAction(outputNormal);
        }

        try {
            // Sent unconfirmed. The match is recorded for deletion as soon as the send returns,
            // without waiting for the switch's reply. It is skipped only when the send throws.
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), datapathId, vegaFlowClass.getFlowClass(controllerService, flowMod));
            addStaticControlMatchForLaterFlowDeletion(datapathId, serverIP.toString(), (Match) immutableMatch, isReverseTraffic);
        } catch (OpenflowException e) {
            LOGGER.error("Cannot add flow entry for edge DSCP rewritting.");
        }
    }
}
