/*
 * Holds the match and marking values of one traffic type: protocol, direction, DSCP, VLAN PCP and
 * VLAN id, the server and client addresses, and the port-range lists. Every field is a wrapper or
 * an object, so each reads null until it is set, and no setter checks or copies its value.
 */
package com.hp.lyncqos.model.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One traffic type of a static QoS policy. It is serialized as part of StaticQosPolicy, so
 * serialVersionUID must stay the same for already-serialized instances to load. A null vlanId
 * means no VLAN match; the setters keep the caller's list references.
 */
public class StaticQosTrafficType implements Serializable {
	private static final long serialVersionUID = 5563568903116752642L;
	private String name;
	private StaticQosProtocol protocol;
	/**
	 * A Boolean, so null is a third state besides true and false, and unboxing it throws
	 * NullPointerException.
	 */
	private Boolean biDirectional;
	/**
	 * DSCP is a 6-bit field (0–63), but the setter stores whatever Integer it is given.
	 */
	private Integer dscp;
	private Integer vlanPcp;
	private Integer vlanId;
	/**
	 * A null field and an empty StaticQosIpAddress both give no IP, the second because its getIp()
	 * returns null.
	 */
	private StaticQosIpAddress serverAddress;
	private StaticQosIpAddress clientAddress;
	/**
	 * Each range is inclusive, and its end is null when it names a single port.
	 */
	private List<StaticQosPortRange> serverPortRanges;
	private List<StaticQosPortRange> clientPortRanges;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StaticQosProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(StaticQosProtocol protocol) {
		this.protocol = protocol;
	}

	public Boolean getBiDirectional() {
		return biDirectional;
	}

	public void setBiDirectional(Boolean biDirectional) {
		this.biDirectional = biDirectional;
	}

	public Integer getDscp() {
		return dscp;
	}

	public void setDscp(Integer dscp) {
		this.dscp = dscp;
	}

	public Integer getVlanPcp() {
		return vlanPcp;
	}

	public void setVlanPcp(Integer vlanPcp) {
		this.vlanPcp = vlanPcp;
	}

	public Integer getVlanId() {
		return vlanId;
	}

	public void setVlanId(Integer vlanId) {
		this.vlanId = vlanId;
	}

	public StaticQosIpAddress getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(StaticQosIpAddress serverAddress) {
		this.serverAddress = serverAddress;
	}

	public StaticQosIpAddress getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(StaticQosIpAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this object.
	 */
	public List<StaticQosPortRange> getServerPortRanges() {
		return serverPortRanges;
	}

	public void setServerPortRanges(List<StaticQosPortRange> serverPortRanges) {
		this.serverPortRanges = serverPortRanges;
	}

	public List<StaticQosPortRange> getClientPortRanges() {
		return clientPortRanges;
	}

	public void setClientPortRanges(List<StaticQosPortRange> clientPortRanges) {
		this.clientPortRanges = clientPortRanges;
	}
}
