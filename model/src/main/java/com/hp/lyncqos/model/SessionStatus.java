/*
 * Pairs each session status with a lowercase text code and decodes such text back to a constant.
 */
package com.hp.lyncqos.model;

public enum SessionStatus {

	ACTIVE("active"), IN_ACTIVE("inactive");

	private final String status;

	private SessionStatus(final String status) {
		this.status = status;
	}

	public String getCode() {
		return this.status;
	}

	/**
	 * Matching ignores case. Unmatched or null input returns null, since equalsIgnoreCase(null) is
	 * false.
	 */
	static SessionStatus decode(String sessionStatus) {
		SessionStatus st = null;
		for (SessionStatus status : SessionStatus.values()) {
			if (status.getCode().equalsIgnoreCase(sessionStatus)) {
				st = status;
				break;
			}
		}
		return st;
	}
}
