package com.hp.lyncqos.model.dto;

/**
 * Result of pushing static QoS flows to a datapath. toString() gives the display text, which is
 * stored as the per-datapath status; "Success" is the only text counted as installed.
 */
public enum StaticQosFlowStatus {
	SUCCESS("Success", false),
	IN_PROGRESS("In Progress", false),
	EXCEPTION("Exception", true),
	TIMEOUT("Timeout", true),
	TABLE_FULL("Table Full", true),
	BAD_COMMAND("Bad Command", true),
	BAD_FLAGS("Bad Flags", true),
	BAD_TABLE_ID("Bad Table Id", true),
	EPERM("Permission Error", true),
	UNSUPPORTED_ACTION("Unsupported Action", true),
	UNKNOWN("Unknown Error", true);

	private final String value;
	private final boolean failure;

	StaticQosFlowStatus(final String value, final boolean failure) {
		this.value = value;
		this.failure = failure;
	}

	/**
	 * False for SUCCESS and IN_PROGRESS, true for every error.
	 */
	public boolean isFailure() {
		return this.failure;
	}

	@Override
	public String toString() {
		return this.value;
	}
}
