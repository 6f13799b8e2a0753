/*
 * Tags event log entries with a numeric area code and turns that code into a label for display.
 */
package com.hp.lyncqos.model.dto;

public enum EventLogArea {
	OTHERS(0),
	CONFIGURATION(1),
	LYNCSERVER(2),
	SWITCH(3),
	LICENSE(4),
	LYNCSERVICE(5),
	DATA_CLEANER(6),
	DAEMON_MONITOR(7),
	QOE_ALARM(8),
	CAC_BW_MGR(9),
	GRANULAR_QOS(10);
	
	private final int value;
	
	private EventLogArea(final int newValue){
		this.value = newValue;
	}
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Switches on the numeric value rather than the constant, so a new constant also needs a case
	 * here or it falls back to "Others"; DATA_CLEANER has value 6 and gives "Data Cleaner Daemon".
	 */
	public String getDisaplyValue(){
		
		String area = "Others";
		switch (this.value) {
		case 0:
			area = "Others";
			break;
		case 1:
			area = "Configuration Change";
			break;
		case 2:
			area = "SDN Manager Connectivity";
			break;
		case 3:
			area = "Switch";
			break;
		case 4:
			area = "License";
			break;
		case 5:
			area = "Aruba Optimizer App Service";
			break;	
		case 6:
			area = "Data Cleaner Daemon";
			break;
		case 7:
			area = "Daemon Monitor";
			break;
		case 8:
			area = "QoE alarm";
			break;	
		case 9:
			area = "CAC Bandwidth Manager";
			break;
		case 10:
			area = "Granular QoS";
			break;
		}
		
		return area;
	}
}
