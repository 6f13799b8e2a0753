/*
 * Server status with stable integer codes. fromValue searches linearly and returns UNKNOWN when no
 * code matches; for example, 3 gives UNKNOWN.
 */
package com.hp.lyncqos.model.dto;

public enum LyncServerStatus {
	UP(0), UNREACHEABLE(1), DOWN(2), UNKNOWN(4);
	private final int value;

	LyncServerStatus(int newValue) {
		value = newValue;
	}

	public static LyncServerStatus fromValue(int value) {
		LyncServerStatus st = UNKNOWN;

		for (LyncServerStatus val : values()) {
			if (val.getValue() == value) {
				st = val;
				break;
			}
		}
		return st;
	}

	public int getValue() {
		return value;
	}
}
