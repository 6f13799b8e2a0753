package com.hp.lyncqos.model.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether an endpoint was on a VPN. The codes are persisted and sent to the UI, so they must
 * stay the same and below 10.
 */
public enum VPNType {

	UNKNOWN(0),
	ON_VPN(1),
	NOT_ON_VPN(2);

	private final int value;

	private static final Map<Integer, VPNType> staticMap = new HashMap<Integer, VPNType>();


	private VPNType(int newValue){
		this.value = newValue;
	}

	public int getValue(){
		return this.value;
	}
	/**
	 * Returns null for a code with no constant, such as 3.
	 */
	public static VPNType fromInt(int i){
		return staticMap.get(i);
	}

	static{
		// Relies on the map field being declared above this block.
		for(VPNType type : VPNType.values()){
			staticMap.put(type.value, type);
		}
	}

}
