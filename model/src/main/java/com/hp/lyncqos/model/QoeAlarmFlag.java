package com.hp.lyncqos.model;

/**
 * Flags used to represent health of a session.
 * This is populated based on various thresholds. 
 */
public enum QoeAlarmFlag {

	NORMAL,
	WARNING, 
	CRITICAL,
	
	;
	
	/**
	 * Matches name(); a constant added without a case prints as empty.
	 */
	@Override
	public String toString() {
		switch(this) { 
		case NORMAL:return "NORMAL";
		case WARNING:return "WARNING";
		case CRITICAL:return "CRITICAL";
		default:return "";
		}
	}
	
 }
