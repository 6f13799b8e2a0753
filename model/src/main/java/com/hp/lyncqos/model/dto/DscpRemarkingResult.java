/*
 * Lists outcomes of remarking a flow, each with a fixed integer code; the static block indexes
 * those codes so stored numbers can be turned back into constants.
 */
package com.hp.lyncqos.model.dto;

import java.util.HashMap;
import java.util.Map;

public enum DscpRemarkingResult {

	PENDING(0),
	SUCCESS(1),
	SWITCH_OUT_OF_RESOURCES(2),
	OVER_GRACE(3),
	NO_LICENSE(4),
	UNKNOWN_HOST(5),
	UNKNOWN_FAILURE(6),
	HARDPHONE_VLAN(7),
	UNKNOWN_DEVICE(8),
	TABLE_FULL(9),
	PREEMPTED(10),
	CAC_OVERIDE(11);


	private final int value;

	private static final Map<Integer, DscpRemarkingResult> staticMap = new HashMap<Integer, DscpRemarkingResult>();

	private DscpRemarkingResult(int newValue){
		this.value = newValue;
	}

	/**
	 * Returns null for codes outside 0 to 11, for example fromInt(12).
	 */
	public static DscpRemarkingResult fromInt(int i){
		return staticMap.get(i);
	}

	static{
		for(DscpRemarkingResult type : DscpRemarkingResult.values()){
			staticMap.put(type.value, type);
		}
	}
}
