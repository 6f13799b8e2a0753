/*
 * Records a gateway registration that failed for a switch port and IP subnet, together with a
 * reason classified from the database error text.
 */
package com.hp.lyncqos.model.dto;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class GatewayRegistrationError {

	public static final String DUPLICATE_REASON = "ERROR: duplicate key value violates unique constraint";

	@NonNull private String dpid;
	@NonNull private Integer port;
	@NonNull private String ipAddress;
	@NonNull private Integer subnet;
	@NonNull private GatewayRegistrationReason reason;
	
	/**
	 * Classifies by substring match, so a message with DUPLICATE_REASON followed by a constraint
	 * name still gives DUPLICATE; any other text gives UNKNOWN, and a null message throws
	 * NullPointerException.
	 */
	public static GatewayRegistrationReason parseReason(String errorMessage){
		
		GatewayRegistrationReason reason = GatewayRegistrationReason.UNKNOWN;
		
		if (errorMessage.contains(DUPLICATE_REASON)){
			reason = GatewayRegistrationReason.DUPLICATE;
		}
		
		return reason;
	}

	@ConstructorProperties({"dpid", "port", "ipAddress", "subnet", "reason"})
	public GatewayRegistrationError(@NonNull String dpid, @NonNull Integer port, @NonNull String ipAddress,
			@NonNull Integer subnet, @NonNull GatewayRegistrationReason reason) {
		this.dpid = dpid;
		this.port = port;
		this.ipAddress = ipAddress;
		this.subnet = subnet;
		this.reason = reason;
	}
}
