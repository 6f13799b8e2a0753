/*
 * Ranks event log severity with codes 0 to 2 and gives each code a display label.
 */
package com.hp.lyncqos.model.dto;

public enum EventLogSeverity {
	ERROR(0),
	WARN(1),
	INFO(2);
	
	private final int value;
	
	private EventLogSeverity(final int newValue){
		this.value = newValue;
	}
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * The label is chosen from the numeric value; a value outside 0 to 2 would fall back to
	 * "INFO".
	 */
	public String getDisaplyValue(){
		
		String severity = "INFO";
		switch (this.value) {
		case 0:
			severity = "ERROR";
			break;
		case 1:
			severity = "WARN";
			break;
		case 2:
			severity = "INFO";
			break;
		}
		
		return severity;
	}
}
