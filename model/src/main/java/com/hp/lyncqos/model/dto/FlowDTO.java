/*
 * Carries one negotiated media flow: its session, endpoints, the switches and physical ports it
 * crosses, and the DSCP and VLAN PCP both desired and configured. Lombok generates the getters and
 * setters, getResultMessage turns the remarking outcome into user-facing text, and toString gives
 * a one-line dump for logs.
 */
package com.hp.lyncqos.model.dto;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * This is the DTO class representing a "negotiated" flow.
 *
 */
@Getter
@Setter
public class FlowDTO {

	@NonNull private String sessionId;
	private String flowId;
	@NonNull private String protocol;
	private String sourceDpid;
	private String destinationDpid;
	private String sourceSwitchIp;
	private String destinationSwitchIp;
	@NonNull private String sourceIp;
	@NonNull private String destinationIp;
	@NonNull private Integer sourcePort;
	@NonNull private Integer destinationPort;
	private boolean reverse;
	private boolean isRTCP;
	private boolean bandwidthAvailable;
	@NonNull private Long sourcePhysicalPort;
	@NonNull private Long destinationPhysicalPort;
	@NonNull private Integer desiredDscp;
	@NonNull private Integer configuredDscp;
	@NonNull private DscpRemarkingResult result;
	@NonNull private Long timestamp;
	@NonNull private Integer desiredVlanPcp;
	@NonNull private Integer configuredVlanPcp;

	public String getResultMessage(){

		String message = "";

		// result starts null until a setter assigns it, so an unset flow yields an empty string
		// instead of a NullPointerException from the switch below.
		if (result == null) {
			return message;
		}

		switch(result) {
		case PENDING:
			message = "Pending operation";
			break;
		case SUCCESS:
			message = "Flow entry configured";
			break;
		case SWITCH_OUT_OF_RESOURCES:
			message = "Switch out of resources";
			break;
		case OVER_GRACE:
			message = "Over grace license limit";
			break;
		case NO_LICENSE:
			message = "No active license";
			break;
		case UNKNOWN_HOST:
			message = "Unrecognized host";
			break;
		case UNKNOWN_FAILURE:
			message = "Fail to configure properly. Try again!";
			break;
		case HARDPHONE_VLAN:
			message = "Hard phone VLAN";
			break;
		case UNKNOWN_DEVICE:
			message = "Unknown Device";
			break;
		case TABLE_FULL:
			message = "Table full";
			break;
		case PREEMPTED:
			message = "Preempted Best Effort";
			break;
		case CAC_OVERIDE:
			message = "CAC Overide. BW/Count Exceeded, Best Effort";
			break;	
		// Catches any constant added to DscpRemarkingResult without a message here; every current
		// constant has its own case.
		default:
			message = "-";
			break;
		}
		return message;
	}

	@Override
	public String toString() {
		// Builds the text by plain concatenation, so unset fields print as "null" rather than
		// failing.
		return "FlowDTO ["
				+ "flowId=" + flowId + ", "
				+ "sessionId=" + sessionId + ", "
				+ "protocol=" + protocol + ", "
				+ "sourceDpid=" + sourceDpid + ", "
				+ "destinationDpid=" + destinationDpid + ", "
				+ "sourceSwitchIp=" + sourceSwitchIp + ", "
				+ "destinationSwitchIp=" + destinationSwitchIp + ", "
				+ "sourceIp=" + sourceIp + ", "
				+ "destinationIp=" + destinationIp + ", "
				+ "sourcePort=" + sourcePort + ", "
				+ "destinationPort=" + destinationPort + ", "
				+ "reverse=" + reverse + ","
				+ "isRTCP=" + isRTCP + ","
				+ "sourcePhysicalPort=" + sourcePhysicalPort + ", "
				+ "destinationPhysicalPort=" + destinationPhysicalPort + ", "
				+ "desiredDscp=" + desiredDscp + ", "
				+ "configuredDscp=" + configuredDscp + ", "
				+ "result=" + result + ", "
				+ "timestamp=" + timestamp + ", "
				+ "desiredVlanPcp=" + desiredVlanPcp + ", "
				+ "configuredVlanPcp=" + configuredVlanPcp + "]";
	}
}
