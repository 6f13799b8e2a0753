/*
 * One quality-update message for a session. It carries endpoint addresses, timestamps, jitter,
 * stream quality, MOS scores, connection and VPN details, bandwidth and device data. It implements
 * SessionMessageDTO and always reports QUALITY_UPDATE as its type, so code holding only the
 * interface can branch on getMessageType. Every field is a plain mutable property. The boxed
 * fields start null, while sessionBandwidth, a primitive long, starts at zero.
 */
package com.hp.lyncqos.model.dto;

public class QualityUpdateMessageDTO implements SessionMessageDTO {
	/**
	 * Jitter sentinel exposed for callers. This class never assigns it, so jitter stays null
	 * unless set.
	 */
	public static final Long NO_JITTER = -1L;

	/**
	 * Stream-quality constant "Good". Like NO_JITTER, it is not applied here, so streamquality
	 * stays null until set.
	 */
	public static final String NO_STREAMQUALITY = "Good";

	/**
	 * Session id, read and written through the SessionMessageDTO contract.
	 */
	private String id;
	private String fromIp;
	private String toIp;
	/**
	 * Message time kept as a raw string; no format is checked here. The same holds for the start
	 * and end timestamps.
	 */
	private String timestamp;
	private String type;
	/**
	 * Boxed, so null differs from a measured zero. Compare against NO_JITTER with equals rather
	 * than ==, because two Long objects may be distinct instances.
	 */
	private Long jitter;
	private String streamquality;
	private Long packetUtilization;
	private String startTimeStamp;
	private String endTimeStamp;
	private String connectivity;
	/**
	 * Source and destination each have a VPN type and a connection type, set independently of each
	 * other.
	 */
	private VPNType sourceVPN;
	private ConnectionType sourceConnection;
	private VPNType destinationVPN;
	private ConnectionType destinationConnection;
	/**
	 * MOS scores are boxed Doubles, so an absent score is null rather than 0.0. Unboxing a null
	 * one into a double throws NullPointerException.
	 */
	private Double overallMinMOS;
	private Double overallAvgMOS;
	private Double recvListenMOS;
	private Double sendListenMOS;
	private Double recvListenMOSMin;
	private Double sendListenMOSMin;
	private Double conversationalMOS;
	/**
	 * Primitive, unlike the other metrics, so it cannot signal absence and defaults to 0.
	 */
	private long sessionBandwidth;
	private String callerDevice;
	private String callerDriver;
	private String calleeDevice;
	private String calleeDriver;
	/**
	 * Kept as an unparsed string.
	 */
	private String xmlVersion;

	@Override
	public SessionMessageType getMessageType() {
		return SessionMessageType.QUALITY_UPDATE;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getFromIp() {
		return fromIp;
	}

	public void setFromIp(String fromIp) {
		this.fromIp = fromIp;
	}

	public String getToIp() {
		return toIp;
	}

	public void setToIp(String toIp) {
		this.toIp = toIp;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * May return null; callers that unbox to long must check first.
	 */
	public Long getJitter() {
		return jitter;
	}

	public void setJitter(Long jitter) {
		this.jitter = jitter;
	}

	public String getStreamquality() {
		return streamquality;
	}

	public void setStreamquality(String streamquality) {
		this.streamquality = streamquality;
	}

	public Long getPacketUtilization() {
		return packetUtilization;
	}

	public void setPacketUtilization(Long packetUtilization) {
		this.packetUtilization = packetUtilization;
	}

	public String getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setStartTimeStamp(String startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public String getEndTimeStamp() {
		return endTimeStamp;
	}

	public void setEndTimeStamp(String endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	public String getConnectivity() {
		return connectivity;
	}

	public void setConnectivity(String connectivity) {
		this.connectivity = connectivity;
	}

	public VPNType getSourceVPN() {
		return sourceVPN;
	}

	public void setSourceVPN(VPNType sourceVPN) {
		this.sourceVPN = sourceVPN;
	}

	public ConnectionType getSourceConnection() {
		return sourceConnection;
	}

	public void setSourceConnection(ConnectionType sourceConnection) {
		this.sourceConnection = sourceConnection;
	}

	public VPNType getDestinationVPN() {
		return destinationVPN;
	}

	public void setDestinationVPN(VPNType destinationVPN) {
		this.destinationVPN = destinationVPN;
	}

	public ConnectionType getDestinationConnection() {
		return destinationConnection;
	}

	public void setDestinationConnection(ConnectionType destinationConnection) {
		this.destinationConnection = destinationConnection;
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

	public Double getConversationalMOS() {
		return conversationalMOS;
	}

	public void setConversationalMOS(Double conversationalMOS) {
		this.conversationalMOS = conversationalMOS;
	}

	public long getSessionBandwidth() {
		return sessionBandwidth;
	}

	public void setSessionBandwidth(long sessionBandwidth) {
		this.sessionBandwidth = sessionBandwidth;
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

	public String getXmlVersion() {
		return xmlVersion;
	}

	public void setXmlVersion(String xmlVersion) {
		this.xmlVersion = xmlVersion;
	}
}
