/*
 * Plain getter-and-setter holder for one row of session data: each endpoint's URI, IP, port, VPN
 * and connection type, the protocol, bandwidth figures, each side's DSCP status, call times,
 * jitter, packet utilization, several MOS values, the QoE class and call status, and each side's
 * device and driver. Nothing is validated or derived here; each value is whatever the caller sets.
 */
package com.hp.lyncqos.model.dto;

/**
 * Read model of a session for the session table and topology views, filled by
 * Session.toSessionTableDTO(). startTime and endTime are the session's call start and call end
 * in epoch milliseconds; an endTime of 0 marks a call that is still running.
 */
public class SessionTableDTO {
	private String id;
	/**
	 * A plain string, unlike the enum-typed fields, so any text is accepted.
	 */
	private String type;
	private String fromURI;
	/**
	 * IP addresses are held as strings, unparsed and unchecked.
	 */
	private String fromIP;
	/**
	 * Boxed, so a port that was never set reads as null, not 0.
	 */
	private Integer fromPort;
	/**
	 * Enum values; null when that side's type was never set.
	 */
	private VPNType fromVPN;
	private ConnectionType fromConnection;
	private String toURI;
	private String toIP;
	private Integer toPort;
	private VPNType toVPN;
	private ConnectionType toConnection;
	private String protocol;
	/**
	 * Two bandwidth bounds held as whole numbers; sessionBandwidth below is a separate double.
	 */
	private Long lowerBandwidth;
	private Long higherBandwidth;
	/**
	 * Each side of the call has its own DSCP status, so the two sides can differ.
	 */
	private SessionDSCPStatus callerDscpStatus;
	private SessionDSCPStatus calleeDscpStatus;
	/**
	 * Boxed, so a row whose times were never set holds null, which differs from the endTime of 0
	 * that marks a running call.
	 */
	private Long startTime;
	private Long endTime;
	/**
	 * Jitter and packet utilization are whole numbers, held boxed so they may be null.
	 */
	private Long jitter;
	private Long packetUtilization;
	/**
	 * MOS values are boxed Doubles, so an unset value reads as null; the recv and send pairs each
	 * come as a value and a minimum.
	 */
	private Double conversationalMOS;
	private Double recvListenMOS;
	private Double sendListenMOS;
	private Double recvListenMOSMin;
	private Double sendListenMOSMin;
	/**
	 * Overall minimum and average MOS are set by the caller, not computed here from the fields
	 * above.
	 */
	private Double overallMinMOS;
	private Double overallAvgMOS;
	/**
	 * Enum class of the session's QoE; null until set.
	 */
	private SessionQoe qoe;
	/**
	 * A free-form status string, not an enum, so any value the caller sets is kept.
	 */
	private String callStatus;
	/**
	 * A primitive double, so unlike the other numeric fields it reads 0.0, not null, when never
	 * set.
	 */
	private double sessionBandwidth;
	private String streamquality;
	/**
	 * Caller and callee each carry a device string and a driver string.
	 */
	private String callerDevice;
	private String callerDriver;
	private String calleeDevice;
	private String calleeDriver;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFromURI() {
		return fromURI;
	}

	public void setFromURI(String fromURI) {
		this.fromURI = fromURI;
	}

	public String getFromIP() {
		return fromIP;
	}

	public void setFromIP(String fromIP) {
		this.fromIP = fromIP;
	}

	public Integer getFromPort() {
		return fromPort;
	}

	public void setFromPort(Integer fromPort) {
		this.fromPort = fromPort;
	}

	public VPNType getFromVPN() {
		return fromVPN;
	}

	public void setFromVPN(VPNType fromVPN) {
		this.fromVPN = fromVPN;
	}

	public ConnectionType getFromConnection() {
		return fromConnection;
	}

	public void setFromConnection(ConnectionType fromConnection) {
		this.fromConnection = fromConnection;
	}

	public String getToURI() {
		return toURI;
	}

	public void setToURI(String toURI) {
		this.toURI = toURI;
	}

	public String getToIP() {
		return toIP;
	}

	public void setToIP(String toIP) {
		this.toIP = toIP;
	}

	public Integer getToPort() {
		return toPort;
	}

	public void setToPort(Integer toPort) {
		this.toPort = toPort;
	}

	public VPNType getToVPN() {
		return toVPN;
	}

	public void setToVPN(VPNType toVPN) {
		this.toVPN = toVPN;
	}

	public ConnectionType getToConnection() {
		return toConnection;
	}

	public void setToConnection(ConnectionType toConnection) {
		this.toConnection = toConnection;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setLowerBandwidth(Long lowerBandwidth) {
		this.lowerBandwidth = lowerBandwidth;
	}

	public void setHigherBandwidth(Long higherBandwidth) {
		this.higherBandwidth = higherBandwidth;
	}

	public SessionDSCPStatus getCallerDscpStatus() {
		return callerDscpStatus;
	}

	public void setCallerDscpStatus(SessionDSCPStatus callerDscpStatus) {
		this.callerDscpStatus = callerDscpStatus;
	}

	public SessionDSCPStatus getCalleeDscpStatus() {
		return calleeDscpStatus;
	}

	public void setCalleeDscpStatus(SessionDSCPStatus calleeDscpStatus) {
		this.calleeDscpStatus = calleeDscpStatus;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getJitter() {
		return jitter;
	}

	public void setJitter(Long jitter) {
		this.jitter = jitter;
	}

	public Long getPacketUtilization() {
		return packetUtilization;
	}

	public void setPacketUtilization(Long packetUtilization) {
		this.packetUtilization = packetUtilization;
	}

	public Double getConversationalMOS() {
		return conversationalMOS;
	}

	public void setConversationalMOS(Double conversationalMOS) {
		this.conversationalMOS = conversationalMOS;
	}

	public Double getRecvListenMOS() {
		return recvListenMOS;
	}

	public void setRecvListenMOS(Double recvListenMOS) {
		this.recvListenMOS = recvListenMOS;
	}

	public Double getSendListenMOS() {
		return sendListenMOS;
	}

	public void setSendListenMOS(Double sendListenMOS) {
		this.sendListenMOS = sendListenMOS;
	}

	public Double getRecvListenMOSMin() {
		return recvListenMOSMin;
	}

	public void setRecvListenMOSMin(Double recvListenMOSMin) {
		this.recvListenMOSMin = recvListenMOSMin;
	}

	public Double getSendListenMOSMin() {
		return sendListenMOSMin;
	}

	public void setSendListenMOSMin(Double sendListenMOSMin) {
		this.sendListenMOSMin = sendListenMOSMin;
	}

	public Double getOverallMinMOS() {
		return overallMinMOS;
	}

	public void setOverallMinMOS(Double overallMinMOS) {
		this.overallMinMOS = overallMinMOS;
	}

	public Double getOverallAvgMOS() {
		return overallAvgMOS;
	}

	public void setOverallAvgMOS(Double overallAvgMOS) {
		this.overallAvgMOS = overallAvgMOS;
	}

	public SessionQoe getQoe() {
		return qoe;
	}

	public void setQoe(SessionQoe qoe) {
		this.qoe = qoe;
	}

	public String getCallStatus() {
		return callStatus;
	}

	public void setCallStatus(String callStatus) {
		this.callStatus = callStatus;
	}

	public void setSessionBandwidth(double sessionBandwidth) {
		this.sessionBandwidth = sessionBandwidth;
	}

	public void setStreamquality(String streamquality) {
		this.streamquality = streamquality;
	}

	public String getCallerDevice() {
		return callerDevice;
	}

	public void setCallerDevice(String callerDevice) {
		this.callerDevice = callerDevice;
	}

	public String getCallerDriver() {
		return callerDriver;
	}

	public void setCallerDriver(String callerDriver) {
		this.callerDriver = callerDriver;
	}

	public String getCalleeDevice() {
		return calleeDevice;
	}

	public void setCalleeDevice(String calleeDevice) {
		this.calleeDevice = calleeDevice;
	}

	public String getCalleeDriver() {
		return calleeDriver;
	}

	public void setCalleeDriver(String calleeDriver) {
		this.calleeDriver = calleeDriver;
	}
}
