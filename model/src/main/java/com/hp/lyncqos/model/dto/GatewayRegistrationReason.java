/*
 * Two-value outcome for a gateway registration: a duplicate, or unknown.
 */
package com.hp.lyncqos.model.dto;

public enum GatewayRegistrationReason {
	DUPLICATE, UNKNOWN
}
