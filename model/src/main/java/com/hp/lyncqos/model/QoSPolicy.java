/*
 * QoSPolicy holds the match and marking values for one traffic rule: source and destination
 * address and port, protocol, priority, DSCP and VLAN PCP values for each direction, and a media
 * type and prioritization flag for each side. Callers build it through the nested Builder, which
 * starts every value at a wildcard or default so only differing values need setting. build() then
 * hands the builder to the protected constructor, which copies each value into the policy. This
 * class offers getters but no setters, and toString gives back the identifier alone.
 */
package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.QoSAlgorithm;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.sdn.AbstractModel;

/**
 * QoS Policy model object.
 */
public class QoSPolicy extends AbstractModel<QoSPolicy, Long> {

	private static final long serialVersionUID = -5988641395768441125L;

	/**
	 * Wildcard values the Builder starts with; protocol and IP share the same string, and a port
	 * of zero stands for any port.
	 */
	public static final String ANY_PROTOCOL = "ANY";
	public static final String ANY_IP = "ANY";
	public static final Integer ANY_PORT = 0;

	/**
	 * QoS default priority
	 */
	public static final int QoS_DEFAULT_PRIORITY = 30000;  

	/**
	 * Kept as a primitive while the builder holds an Integer, so the constructor unboxes it and a
	 * null passed to Builder.priority makes build() throw NullPointerException.
	 */
	private int priority;
	private String identifier;
	private String sourceIp;
	private String destinationIp;
	private Integer sourcePort;
	private Integer destinationPort;
	private String protocol;
	private boolean bidirectional;
	private QoSAlgorithm qosAlgorithm;
	private Integer dscpTo;
	private Integer dscpFrom;
	private Integer vlanPcpTo;
	private Integer vlanPcpFrom;
	private boolean canPrioratizeSource;
	private boolean canPrioratizeDestination;
	/**
	 * These NONE initializers are always replaced by the constructor with the builder's values,
	 * which start as NONE but may have been set to anything, null included.
	 */
	private SessionMediaType sourceMediaType = SessionMediaType.NONE;
	private SessionMediaType destinationMediaType = SessionMediaType.NONE;


	/**
	 * Used to create QoSPolicy objects.
	 */
	public static class Builder {
		/**
		 * The only builder value without a default; it is fixed at construction and is what the
		 * built policy's toString returns.
		 */
		private final String identifier;
		private Integer priority;
		private String sourceIP;
		private String destinationIP;
		private Integer sourcePort;
		private Integer destinationPort;
		private String protocol;
		private QoSAlgorithm qosAlgorithm;
		private boolean bidirectional;
		private Integer dscpTo;
		private Integer dscpFrom;
		private Integer vlanPcpTo;
		private Integer vlanPcpFrom;
		private boolean canPrioratizeForSource;
		private boolean canPrioratizeForDestination;
		private SessionMediaType sourceMediaType;
		private SessionMediaType destinationMediaType;

		/**
		 * Tracing new Builder("x").build() gives priority 30000, both IPs and the protocol "ANY",
		 * both ports 0, VEGA_DSCP, bidirectional true, both prioritize flags true, both media
		 * types NONE, and DSCP and PCP values taken from the OTHER constants.
		 */
		public Builder(String identifier) {
			this.priority = QoSPolicy.QoS_DEFAULT_PRIORITY;
			this.sourceIP = QoSPolicy.ANY_IP;
			this.destinationIP = QoSPolicy.ANY_IP;
			this.sourcePort = QoSPolicy.ANY_PORT;
			this.destinationPort = QoSPolicy.ANY_PORT;
			this.protocol = QoSPolicy.ANY_PROTOCOL;
			this.qosAlgorithm = QoSAlgorithm.VEGA_DSCP;
			this.bidirectional = true;
			this.dscpTo = DefaultDSCP.OTHER;
			this.dscpFrom = DefaultDSCP.OTHER;
			this.vlanPcpTo = DefaultVlanPcp.OTHER;
			this.vlanPcpFrom = DefaultVlanPcp.OTHER;
			this.canPrioratizeForSource = true;
			this.canPrioratizeForDestination = true;
			this.sourceMediaType = SessionMediaType.NONE;
			this.destinationMediaType = SessionMediaType.NONE;
			this.identifier=identifier;
		}

		/**
		 * Each setter stores its argument unchecked and returns this so calls can be chained
		 * before build().
		 */
		public Builder sourceMediaType(SessionMediaType sourceMedia){
			this.sourceMediaType=sourceMedia;
			return this;
		}
		public Builder destinationMediaType(SessionMediaType destinationMedia){
			this.destinationMediaType=destinationMedia;
			return this;
		}
		public Builder canPrioratizeForSource(boolean priority){
			this.canPrioratizeForSource = priority;
			return this;
		}
		public Builder canPrioratizeForDestination(boolean priority){
			this.canPrioratizeForDestination = priority;
			return this;
		}
		public Builder sourceIP(String ipAddress){
			this.sourceIP=ipAddress;
			return this;
		}
		public Builder destinationIP(String ipAddress){
			this.destinationIP=ipAddress;
			return this;
		}
		public Builder sourcePort(Integer port){
			this.sourcePort = port;
			return this;
		}
		public Builder destinationPort(Integer port){
			this.destinationPort=port;
			return this;
		}
		public Builder priority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public Builder protocol(String protocol){
			this.protocol=protocol;
			return this;
		}

		public Builder DSCPFrom(Integer dscpFrom){
			this.dscpFrom=dscpFrom;
			return this;
		}
		public Builder vlanPcpFrom(Integer vlanPcpFrom){
			this.vlanPcpFrom=vlanPcpFrom;
			return this;
		}
		public Builder DSCPTo(Integer dscpTo){
			this.dscpTo=dscpTo;
			return this;
		}
		public Builder vlanPcpTo(Integer vlanPcpTo){
			this.vlanPcpTo=vlanPcpTo;
			return this;
		}

		public Builder bidirectional(boolean bidirectional) {
			this.bidirectional = bidirectional;
			return this;
		}

		public Builder qoSAlgorithm(QoSAlgorithm qosAlgorithm) {
			this.qosAlgorithm=qosAlgorithm;
			return this;
		}

		/**
		 * Each call makes a new policy from the builder's current values, so one builder can
		 * produce several policies and later setter calls do not change policies already built.
		 */
		public QoSPolicy build() {
			return new QoSPolicy(this);
		}
	}

	/**
	 * Creates a policy from the values collected by the builder.
	 * 
	 * @param builder builder holding the policy values
	 */
	protected QoSPolicy(Builder builder) {
		// Every builder value is copied one by one; a value added to Builder that is not copied
		// here never reaches the policy.
		this.priority = builder.priority;
		this.identifier=builder.identifier;
		this.sourceIp = builder.sourceIP;
		this.destinationIp = builder.destinationIP;
		this.sourcePort = builder.sourcePort;
		this.destinationPort = builder.destinationPort;
		this.protocol = builder.protocol;
		this.dscpTo=builder.dscpTo;
		this.dscpFrom=builder.dscpFrom;
		this.bidirectional = builder.bidirectional;
		this.qosAlgorithm = builder.qosAlgorithm;
		this.vlanPcpFrom = builder.vlanPcpFrom;
		this.vlanPcpTo = builder.vlanPcpTo;
		this.canPrioratizeSource = builder.canPrioratizeForSource;
		this.canPrioratizeDestination = builder.canPrioratizeForDestination;
		this.sourceMediaType = builder.sourceMediaType;
		this.destinationMediaType = builder.destinationMediaType;

	}
	
	@Override
	public String toString() {
		// Two policies with the same identifier but different values print identically.
		return this.identifier;
	}

	public int getPriority() {
		return priority;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public String getDestinationIp() {
		return destinationIp;
	}

	public Integer getSourcePort() {
		return sourcePort;
	}

	public Integer getDestinationPort() {
		return destinationPort;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isBidirectional() {
		return bidirectional;
	}

	public QoSAlgorithm getQosAlgorithm() {
		return qosAlgorithm;
	}

	public Integer getDscpTo() {
		return dscpTo;
	}

	public Integer getDscpFrom() {
		return dscpFrom;
	}

	public Integer getVlanPcpTo() {
		return vlanPcpTo;
	}

	public Integer getVlanPcpFrom() {
		return vlanPcpFrom;
	}
	
	public boolean isCanPrioratizeSource() {
		return canPrioratizeSource;
	}

	public boolean isCanPrioratizeDestination() {
		return canPrioratizeDestination;
	}

	public SessionMediaType getSourceMediaType() {
		return sourceMediaType;
	}

	public SessionMediaType getDestinationMediaType() {
		return destinationMediaType;
	}
}
