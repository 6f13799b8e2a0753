package com.hp.lyncqos.model;

/**
 * Flag indicating severity of alarm to be generated if media statistics 
 * for a session crosses set threshold. 
 */
public enum QoeAlarmConfigState {

	/**
	 * No alarm to be generated.
	 */
	NONE, 
	
	/**
	 * Generate Warning alarm.
	 */
	ONLY_WARNING,
	
	/**
	 * Generate Critical Alarm.
	 */
	ONLY_CRITICAL,
	
	/**
	 * Generate both Warning and Critical alarms.
	 */
	BOTH_WARNING_AND_CRITICAL ;
	
}
