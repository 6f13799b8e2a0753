package com.hp.lyncqos.model.dto;

/**
 * The end of a session. Only the session id and the received timestamp string are carried.
 */
public class EndSessionMessageDTO implements SessionMessageDTO {
	private String id;
	private String timestamp;

	/**
	 * Always END_SESSION.
	 */
	@Override
	public SessionMessageType getMessageType() {
		return SessionMessageType.END_SESSION;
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
}
