package com.hp.lyncqos.model.dto;

/**
 * Transport protocol of a static QoS traffic type. toString() gives the value, which getEnum
 * accepts back.
 */
public enum StaticQosProtocol {
	TCP("TCP"), UDP("UDP");

	private final String value;

	StaticQosProtocol(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.getValue();
	}

	/**
	 * Matches the value ignoring case, so "tcp" gives TCP. Returns null when nothing matches,
	 * also for null.
	 */
	public static StaticQosProtocol getEnum(String value) {
		for (StaticQosProtocol v : values()) {
			if (v.getValue().equalsIgnoreCase(value)) {
				return v;
			}
		}
		return null;
	}
}
