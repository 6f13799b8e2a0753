package com.hp.lyncqos.model.dto;

/**
 * The start (or an endpoint update) of a session. Strings and ports stay null until set; the
 * bandwidth fields are primitives and read 0 until set.
 */
public class StartSessionMessageDTO implements SessionMessageDTO {
	private String id;
	/**
	 * Kept as the received string; it is not parsed or checked here.
	 */
	private String timestamp;
	private String type;
	private String fromURI;
	private String fromIP;
	private Integer fromPort;
	private String toURI;
	private String toIP;
	private Integer toPort;
	private String protocol;
	private long lowerBandwidth;
	private long higherBandwidth;
	private double sessionBandwidth;

	/**
	 * Always START_SESSION, also for the update messages that are parsed into this class.
	 */
	@Override
	public SessionMessageType getMessageType() {
		return SessionMessageType.START_SESSION;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public long getLowerBandwidth() {
		return lowerBandwidth;
	}

	public void setLowerBandwidth(long lowerBandwidth) {
		this.lowerBandwidth = lowerBandwidth;
	}

	public long getHigherBandwidth() {
		return higherBandwidth;
	}

	public void setHigherBandwidth(long higherBandwidth) {
		this.higherBandwidth = higherBandwidth;
	}

	public double getSessionBandwidth() {
		return sessionBandwidth;
	}

	public void setSessionBandwidth(double sessionBandwidth) {
		this.sessionBandwidth = sessionBandwidth;
	}
}
