/*
 * Kinds of session message; QualityUpdateMessageDTO reports QUALITY_UPDATE.
 */
package com.hp.lyncqos.model.dto;

public enum SessionMessageType {
	START_SESSION, UPDATE, QUALITY_UPDATE, END_SESSION, UNKNOWN;
}
