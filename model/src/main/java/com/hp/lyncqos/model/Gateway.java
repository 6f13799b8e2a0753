package com.hp.lyncqos.model;

import com.hp.api.Distributable;

import java.io.Serializable;

import lombok.NonNull;

/**
* Gateway configuration to use to remark ingress/egress traffic from/to LYNC infra on remote OF switches
 */
public class Gateway implements Distributable, Serializable{

	/**
	 * Keep this id fixed so Gateway instances serialized by one node still deserialize on another.
	 */
	private static final long serialVersionUID = -6933431508133720018L;
	
	/**
	 * Switch id
	 */
	private @NonNull String dpid;
	
	/**
	 * Switch IP address
	 */
	private @NonNull String ipAddress;
	
	/**
	 * port id/LAG Id on the switch from which to send the egress traffic
	 */
	private @NonNull Integer port;
	
	/**
	 * subnet address used to configure various LYNC components of this subnet/site. This is only the prefix of the subnet
	 */
	private @NonNull Integer subnet;

	/**
	 * Constructor
	 * @param dpid switch id of gateway switch
	 * @param ipAddress IP address of gateway switch
	 * @param port gateway port on switch
	 * @param subnet location's subnet prefix (e.g., 10.13.111.0/24 => 111)
	 */
	public Gateway(String dpid, String ipAddress, Integer port, Integer subnet) {
		// No null checks are made. The port must be non-null before this gateway is passed to
		// Flow.modifyForGatewayAsIngress or Flow.modifyForGatewayAsEgress, which unbox it.
		super();
		this.dpid = dpid;
		this.ipAddress = ipAddress;
		this.port = port;
		this.subnet = subnet;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Gateway [ipAddress=");
		builder.append(ipAddress);
		builder.append(", dpid=");
		builder.append(dpid);
		builder.append(", port=");
		builder.append(port);
		builder.append(", subnet=");
		builder.append(subnet);
		builder.append("]");
		return builder.toString();
	}
	
	public @NonNull String getDpid() {
		return dpid;
	}
	public @NonNull String getIpAddress() {
		return ipAddress;
	}
	public @NonNull Integer getPort() {
		return port;
	}
	public @NonNull Integer getSubnet() {
		return subnet;
	}
}
