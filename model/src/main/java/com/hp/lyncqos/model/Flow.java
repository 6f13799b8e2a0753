package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.FlowDTO;

import lombok.NonNull;

/**
 * DTO to keep details of a flow
 */
public class Flow {

	/**
	 * value to use in fields to represent "ANY" value
	 */
	public static final String ANY ="*";

	/**
	 * flow id
	 */
	private String flowId;
	
	/**
	 * flow protocol (udp/tcp)
	 */
	private @NonNull String protocol;
	
	/**
	 * source switch id
	 */
	private @NonNull String sourceDpid;
	/**
	 * destination switch id
	 */
	private @NonNull String destinationDpid;
	/**
	 * place holder for source switch IP address
	 */
	private @NonNull String sourceSwitchIp;
	/**
	 * place holder for destination switch IP address
	 */
	private @NonNull String destinationSwitchIp;
	/**
	 * source IP address
	 */
	private @NonNull String sourceIp;
	/**
	 * destination IP address
	 */
	private @NonNull String destinationIp;
	/**
	 * source port number of the flow
	 */
	private @NonNull Integer sourcePort;
	/**
	 * destination port number of the flow
	 */
	private @NonNull Integer destinationPort;
	
	/**
	 * identifies if the flow is RTCP flow or not
	 */
	private boolean isRTCP;
	
	/**
	 * identifies if this flow is a reverse flow
	 */
	private boolean reverse;
	
	/**
	 * identifies if this flow is present on a bandwidth available link
	 */
	private boolean bandwidthAvailable;
	
	/**
	 * source physical port id (depending on the source switch, this could 
	 * represent group id of a LAG or actual port id) 
	 */
	private @NonNull Long sourcePhysicalPort;
	
	/**
	 * destination physical port id (depending on the source switch, this could
	 * represent group id of a LAG or actual port id) 
	 */
	private @NonNull Long destinationPhysicalPort;
	
	/**
	 * intended remarking level of the flow
	 */
	private @NonNull Integer desiredDscp;
	
	/**
	 * current remarking level 
	 */
	private  Integer configuredDscp;
	
	/**
	 * remarking status
	 */
	private DscpRemarkingResult result;
	
	/**
	 * time when dscp was remarked
	 */
	private @NonNull Long timestamp;
	
	/**
	 * lync session id for the flow
	 */
	private @NonNull String sessionId;
	
	/**
	 * desired Vlan PCP value
	 */
	private @NonNull Integer desiredVlanPcp;
	/**
	 * configured Vlan PCP value
	 */
	private Integer configuredVlanPcp;
	
	/**
	 * Configured DSCP and PCP start equal to the desired values, the result starts as PENDING, and
	 * the timestamp is the current wall-clock time in milliseconds. Session id and
	 * bandwidthAvailable are not set here, so getSessionId returns null and isBandwidthAvailable
	 * returns false until their setters run.
	 */
	public Flow(String flowId, String protocol, String sourceDpid,String destinationDpid, String sourceSwitchIp, String destinationSwitchIp, String sourceIp,
			String destinationIp, Integer sourcePort,Integer destinationPort, boolean reverse, boolean isRTCP,
			Long sourcePhysicalPort, Long destinationPhysicalPort,
			Integer desiredDscp, final Integer desiredVlanPcp) {
		super();
		this.flowId=flowId;
		this.protocol = protocol;
		this.sourceDpid = sourceDpid;
		this.destinationDpid = destinationDpid;
		this.sourceSwitchIp = sourceSwitchIp;
		this.destinationSwitchIp = destinationSwitchIp;
		this.sourceIp = sourceIp;
		this.destinationIp = destinationIp;
		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.reverse = reverse;
		this.isRTCP = isRTCP;
		this.sourcePhysicalPort = sourcePhysicalPort;
		this.destinationPhysicalPort = destinationPhysicalPort;
		this.desiredDscp =  desiredDscp; 
		this.configuredDscp =  desiredDscp; 
		this.result = DscpRemarkingResult.PENDING;
		this.timestamp = System.currentTimeMillis();
		this.desiredVlanPcp = desiredVlanPcp;
		this.configuredVlanPcp = desiredVlanPcp;
		
	}
	
	/**
	 * Returns a reverse flow for this flow. Reverse means that source and destination 
	 * IP/port details are swapped
	 * @return reverse flow
	 */
	public Flow createReverseFlow() {
		// Every source/destination pair is swapped: DPID, switch IP, host IP, port and physical
		// port. The flow id is left null for the caller to assign.
		Flow reverseFlow = new Flow(null,
				this.getProtocol(),
				this.destinationDpid,
				this.sourceDpid, 
				this.destinationSwitchIp, 
				this.sourceSwitchIp, 
				this.destinationIp, 
				this.sourceIp, 
				this.destinationPort, 
				this.sourcePort,
				true, 
				this.isRTCP,
				this.destinationPhysicalPort, 
				this.sourcePhysicalPort,
				this.getDesiredDscp(),
				this.getDesiredVlanPcp());
		reverseFlow.setSessionId(this.getSessionId());
		reverseFlow.setSessionId(this.getSessionId());
		// These copies must follow the constructor, because the constructor resets configured
		// values to desired, the result to PENDING and the timestamp to now. Copying makes both
		// directions report the same remarking state and time.
		reverseFlow.setConfiguredDscp(this.getConfiguredDscp());
		reverseFlow.setConfiguredVlanPcp(this.getConfiguredVlanPcp());
		reverseFlow.setResult(this.getResult());
		reverseFlow.setTimestamp(this.getTimestamp());
		return reverseFlow;
	}
	
	/**
	 * Gets a new Flow object for input DTO by copying configured params
	 * @param dto flow DTO
	 * @return flow
	 */
	public static Flow valueOf(FlowDTO dto){
		// A null DTO yields null, not an exception.
		if (dto == null)
		{return null;}
		Flow flow= new Flow(null,
				dto.getProtocol(), 
				dto.getSourceDpid(), 
				dto.getDestinationDpid(), 
				dto.getSourceSwitchIp(), 
				dto.getDestinationSwitchIp(), 
				dto.getSourceIp(), 
				dto.getDestinationIp(), 
				dto.getSourcePort(),
				dto.getDestinationPort(),
				dto.isReverse(),
				dto.isRTCP(),
				dto.getSourcePhysicalPort(),
				dto.getDestinationPhysicalPort(), 
				dto.getDesiredDscp(),
				dto.getDesiredVlanPcp());
		// Values from the DTO replace the constructor defaults, so a null configured DSCP or PCP
		// in the DTO stays null here. A null session id or timestamp in the DTO throws
		// NullPointerException from the setters.
		flow.setSessionId(dto.getSessionId());
		flow.setConfiguredDscp(dto.getConfiguredDscp());
		flow.setConfiguredVlanPcp(dto.getConfiguredVlanPcp());
		flow.setResult(dto.getResult());
		flow.setTimestamp(dto.getTimestamp());
		flow.setRTCP(dto.isRTCP());
		flow.setFlowId(dto.getFlowId());
		flow.setBandwidthAvailable(dto.isBandwidthAvailable());
		return flow;
	}
	
	/**
	 * returns DTO object of the Flow
	 * @return flow DTO
	 */
	public FlowDTO toFlowDTO() {
		// The fields written here mirror those read in valueOf. A field added to one should be
		// added to the other, or it is lost when a Flow passes through a DTO.
		FlowDTO dto = new FlowDTO();
		
		dto.setSourceDpid(sourceDpid);
		dto.setDestinationDpid(destinationDpid);
		dto.setSourceSwitchIp(sourceSwitchIp);
		dto.setDestinationSwitchIp(destinationSwitchIp);
		dto.setSourceIp(sourceIp);
		dto.setDestinationIp(destinationIp);
		dto.setSourcePort(sourcePort);
		dto.setDestinationPort(destinationPort);
		dto.setSourcePhysicalPort(sourcePhysicalPort);
		dto.setDestinationPhysicalPort(destinationPhysicalPort);
		dto.setDesiredDscp(this.getDesiredDscp());
		dto.setConfiguredDscp(this.getConfiguredDscp());
		dto.setProtocol(this.getProtocol());
		dto.setResult(this.getResult());
		dto.setReverse(this.isReverse());
		dto.setBandwidthAvailable(this.isBandwidthAvailable());
		dto.setSessionId(this.getSessionId());
		dto.setTimestamp(this.getTimestamp());
		dto.setConfiguredVlanPcp(this.getConfiguredVlanPcp());
		dto.setDesiredVlanPcp(this.getDesiredVlanPcp());
		dto.setRTCP(this.isRTCP);
		dto.setFlowId(this.getFlowId());
		return dto;
	}
	
	/**
	 * Changes this Flow to a Hardphone flow.
	 * In this case, there will be no configured DSCP value and the status will be {@link DscpRemarkingResult#HARDPHONE_VLAN}  
	 */
	public void asHardphoneFlow() {
		// Only the configured values, the result and the timestamp change. Desired DSCP and PCP
		// are kept, and the timestamp records when the status changed.
		this.setConfiguredDscp(DefaultDSCP.NOT_APPLICABLE);
		this.setConfiguredVlanPcp(DefaultVlanPcp.NOT_APPLICABLE);
		this.setResult(DscpRemarkingResult.HARDPHONE_VLAN);
		setTimestamp(System.currentTimeMillis());
	}
	
	/**
	 * Changes this Flow to a NO License flow with input DSCP value.
	 * If input DSCP value is null, then configured DSCP value is set to 
	 *  default Best Effort DSCP value. Status will be {@link DscpRemarkingResult#NO_LICENSE}
	 * @param value DSCP value to set as configured DSCP
	 * @param vlanPcp Vlan PCP to set to configured PCP
	 */
	public void asNoLicenseFlow(Integer value, Integer vlanPcp) {
		// Each null argument falls back to its best-effort default on its own, so a DSCP can be
		// given while the PCP defaults, or the other way round. Desired values are untouched.
		this.setConfiguredDscp(value==null?DefaultDSCP.BEST_EFFORT:value);
		this.setConfiguredVlanPcp(vlanPcp==null?DefaultVlanPcp.BEST_EFFORT:vlanPcp); 
		this.setResult(DscpRemarkingResult.NO_LICENSE);
		setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Changes this Flow to reflect an over grace scenario with input DSCP value.
	 * If input DSCP value is null, then configured DSCP value is set to the default Best Effort DSCP value. Status will be {@link DscpRemarkingResult#OVER_GRACE}
	 * @param value DSCP value to set as configured DSCP
	 * @param vlanPcp Vlan PCP to set to configured PCP
	 */
	public void asOverGraceFlow(Integer value, Integer vlanPcp) {
		// Same null fallback as asNoLicenseFlow. Only the result value differs.
		this.setConfiguredDscp(value==null?DefaultDSCP.BEST_EFFORT:value);
		this.setConfiguredVlanPcp(vlanPcp==null?DefaultVlanPcp.BEST_EFFORT:vlanPcp);
		this.setResult(DscpRemarkingResult.OVER_GRACE);	
		setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Changes this Flow to reflect an over bandwidth exceeded scenario with input DSCP value.
	 * If input DSCP value is null, then configured DSCP value is set to the default Best Effort DSCP value. Status will be {@link DscpRemarkingResult#CAC_OVERIDE}
	 * @param value DSCP value to set as configured DSCP
	 * @param vlanPcp Vlan PCP to set to configured PCP
	 */
	public void asBandwidthOrCountExceededFlow(Integer value,Integer vlanPcp) {
		// Same null fallback as asNoLicenseFlow, with the result set to CAC_OVERIDE.
		this.setConfiguredDscp(value==null?DefaultDSCP.BEST_EFFORT:value); 
		this.setConfiguredVlanPcp(vlanPcp==null?DefaultVlanPcp.BEST_EFFORT:vlanPcp); 
		this.setResult(DscpRemarkingResult.CAC_OVERIDE);
		setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Changes this Flow to reflect an unknown host scenario i.e source or destination IP address of flow is not found on an active subnet, with input DSCP value.
	 * If input DSCP value is null, then configured DSCP value is set to the default Best Effort DSCP value. Status will be {@link DscpRemarkingResult#UNKNOWN_HOST}
	 * @param value DSCP value to set as configured DSCP
	 * @param vlanPcp Vlan PCP to set to configured PCP
	 */
	public void asUnknownHostFlow(Integer value,Integer vlanPcp) {
		// Same null fallback as asNoLicenseFlow, with the result set to UNKNOWN_HOST.
		this.setConfiguredDscp(value==null?DefaultDSCP.BEST_EFFORT:value); 
		this.setConfiguredVlanPcp(vlanPcp==null?DefaultVlanPcp.BEST_EFFORT:vlanPcp); 
		this.setResult(DscpRemarkingResult.UNKNOWN_HOST);
		setTimestamp(System.currentTimeMillis());
	}

	/**
	 * updates the flow configurations to match the gateway configuration DPID is set as the gateway DPID, switch IP is set as the gateway IP and physical port/LAGID is set as the gateway physical port.
	 * <br> source IP is set to {@value #ANY}.
	 * @param gatewayConfiguration gateway configuration from which the flow configuration is to be modified
	 */
	public void modifyForGatewayAsIngress(Gateway gatewayConfiguration) {
		// The source switch, its IP and the port all come from the gateway. A null gateway port
		// throws NullPointerException when unboxed to a long.
		this.sourceDpid = gatewayConfiguration.getDpid();
		this.sourceSwitchIp = gatewayConfiguration.getIpAddress();
		this.sourcePhysicalPort = gatewayConfiguration.getPort().longValue();
		// The wildcard source IP makes the flow match traffic from any sender that enters at the
		// gateway.
		this.sourceIp = ANY;	
	}
	
	
	/**
	 * updates the flow configurations to match the gateway configuration DPID is set as the gateway DPID, switch IP is set as the gateway IP and physical port/LAGID is set as the gateway physical port.
	 * @param gatewayConfiguration input gateway configuration
	 */
	public void modifyForGatewayAsEgress(Gateway gatewayConfiguration) {
		// Unlike the ingress case, the destination IP is kept, so only the switch-side fields
		// point at the gateway.
		this.destinationDpid = gatewayConfiguration.getDpid();
		this.destinationSwitchIp = gatewayConfiguration.getIpAddress();
		this.destinationPhysicalPort = gatewayConfiguration.getPort().longValue();
	}
	
	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public @NonNull String getProtocol() {
		return protocol;
	}

	public @NonNull String getSourceDpid() {
		return sourceDpid;
	}

	public @NonNull String getDestinationDpid() {
		return destinationDpid;
	}

	public @NonNull String getSourceSwitchIp() {
		return sourceSwitchIp;
	}

	public @NonNull String getDestinationSwitchIp() {
		return destinationSwitchIp;
	}
	public @NonNull String getSourceIp() {
		return sourceIp;
	}
	
	public @NonNull String getDestinationIp() {
		return destinationIp;
	}
	
	public @NonNull Integer getSourcePort() {
		return sourcePort;
	}
	
	public @NonNull Integer getDestinationPort() {
		return destinationPort;
	}
	
	public boolean isRTCP() {
		return isRTCP;
	}

	public void setRTCP(boolean isRTCP) {
		this.isRTCP = isRTCP;
	}
	
	public boolean isReverse() {
		return reverse;
	}
	public boolean isBandwidthAvailable() {
		return bandwidthAvailable;
	}
	public void setBandwidthAvailable(boolean bandwidthAvailable) {	
		this.bandwidthAvailable = bandwidthAvailable;	
	}
	
	public @NonNull Long getSourcePhysicalPort() {
		return sourcePhysicalPort;
	}

	public @NonNull Long getDestinationPhysicalPort() {
		return destinationPhysicalPort;
	}
	
	public @NonNull Integer getDesiredDscp() {
		return desiredDscp;
	}
	
	public Integer getConfiguredDscp() {
		return configuredDscp;
	}
	/**
	 * Null is accepted here and passed through unchanged by toFlowDTO.
	 */
	public void setConfiguredDscp(Integer configuredDscp) {
		this.configuredDscp = configuredDscp;
	}
	public DscpRemarkingResult getResult() {
		return result;
	}
	public void setResult(DscpRemarkingResult result) {
		this.result = result;
	}
	public @NonNull Long getTimestamp() {
		return timestamp;
	}
	/**
	 * Timestamp and session id are the only setters that reject null, and the exception names the
	 * field.
	 */
	public void setTimestamp(@NonNull Long timestamp) {
		if (timestamp == null) {
			throw new NullPointerException("timestamp");
		}
		this.timestamp = timestamp;
	}
	public @NonNull String getSessionId() {
		return sessionId;
	}
	/**
	 * A null here throws, but a freshly constructed Flow still holds a null session id until this
	 * is called.
	 */
	public void setSessionId(@NonNull String sessionId) {
		if (sessionId == null) {
			throw new NullPointerException("sessionId");
		}
		this.sessionId = sessionId;
	}
	
	public @NonNull Integer getDesiredVlanPcp() {
		return desiredVlanPcp;
	}
	public Integer getConfiguredVlanPcp() {
		return configuredVlanPcp;
	}
	public void setConfiguredVlanPcp(Integer configuredVlanPcp) {
		this.configuredVlanPcp = configuredVlanPcp;
	}	
}
