/*
 * Records which server address failed to register and why, with a static helper that turns a raw
 * error message into a reason. Both fields are set once in the constructor, which throws
 * NullPointerException if either is null, and there are getters only.
 */
package com.hp.lyncqos.model.dto;

import java.beans.ConstructorProperties;

import lombok.NonNull;

public class LyncServerRegistrationError {
	/**
	 * Matched as a substring anywhere in the message, so extra text around it still counts as a
	 * duplicate.
	 */
	public static final String DUPLICATE_REASON = "ERROR: duplicate key value violates unique constraint";

	public static LyncServerRegistrationReason parseReason(String errorMessage) {
		LyncServerRegistrationReason reason = LyncServerRegistrationReason.UNKNOWN;

		// A null message, or any text that lacks the substring, yields UNKNOWN.
		if (errorMessage != null
				&& errorMessage.contains(DUPLICATE_REASON)) {
			reason = LyncServerRegistrationReason.DUPLICATE;
		}

		return reason;
	}

	@NonNull
	private String ipAddress;

	@NonNull
	private LyncServerRegistrationReason reason;

	@ConstructorProperties({ "ipAddress", "reason" })
	public LyncServerRegistrationError(@NonNull String ipAddress,
			@NonNull LyncServerRegistrationReason reason) {
		super();
		if (ipAddress == null) {
			throw new NullPointerException("ipAddress");
		}
		if (reason == null) {
			throw new NullPointerException("reason");
		}
		this.ipAddress = ipAddress;
		this.reason = reason;
	}

	@NonNull
	public String getIpAddress() {
		return ipAddress;
	}

	@NonNull
	public LyncServerRegistrationReason getReason() {
		return reason;
	}

}
