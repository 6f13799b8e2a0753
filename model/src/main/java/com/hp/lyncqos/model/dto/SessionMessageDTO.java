/*
 * Common contract for session messages: id and timestamp accessors plus the message type.
 */
package com.hp.lyncqos.model.dto;

public interface SessionMessageDTO {
	String getId();

	String getTimestamp();

	void setId(String sessionId);

	void setTimestamp(String timestamp);

	SessionMessageType getMessageType();
}
