/*
 * Two-value outcome for a server registration: duplicate or unknown.
 */
package com.hp.lyncqos.model.dto;

public enum LyncServerRegistrationReason {
	DUPLICATE, UNKNOWN
}
