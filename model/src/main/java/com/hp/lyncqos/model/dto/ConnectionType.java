/*
 * Maps each connection kind to a fixed integer code and back; the static block fills the lookup
 * table from values() once the constants exist, so fromInt can resolve stored codes.
 */
package com.hp.lyncqos.model.dto;

import java.util.HashMap;
import java.util.Map;

public enum ConnectionType {

	UNKNOWN(0),
	ETHERNET(1),
	WIFI(2);

	private final int value;

	private static final Map<Integer, ConnectionType> staticMap = new HashMap<Integer, ConnectionType>();


	private ConnectionType(int newValue){
		this.value = newValue;
	}

	public int getValue(){
		return this.value;
	}
	/**
	 * Returns null for any code with no constant, for example fromInt(3).
	 */
	public static ConnectionType fromInt(int i){
		return staticMap.get(i);
	}

	static{
		for(ConnectionType type : ConnectionType.values()){
			staticMap.put(type.value, type);
		}
	}

}
