/*
 * Data source kinds accepted by QueryProvider, each with an integer code.
 */
package com.hp.lyncqos.ad;

public enum ProviderType {
	AD(1), CSV(2);

	private final int value;

	private ProviderType(int newValue) {
		value = newValue;
	}

	public int getValue() {
		return value;
	}
};
