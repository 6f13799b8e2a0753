/*
 * Distributable message carrying a single protobuf config-change event type, received by
 * ConfigChangeEventHandler and converted to bytes by ConfigChangeEventSerializer.
 */
package com.hp.lyncqos.bl.ha;

import com.hp.api.Distributable;
import com.hp.lyncqos.model.proto.ConfigChangeEvents;

public class ConfigChangeEventInfo implements Distributable {

	ConfigChangeEvents.EventType eventType;
	
	public ConfigChangeEventInfo(ConfigChangeEvents.EventType eventType) {
    	this.eventType = eventType;
    }
	
	public ConfigChangeEvents.EventType getEventType() {
		return eventType;
	}
	
}
