package com.hp.lyncqos.model;

/**
 * Defines lync server events 
 */
public enum LyncServerEvent {

	/**
	 * Notification event when a lync server is added
	 */
	ADDED, 
	
	/**
	 * Notification event when a lync server is removed
	 */
	REMOVED
}
