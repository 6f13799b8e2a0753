/*
 * Converts ConfigChangeEventInfo to and from the protobuf ConfigChangeEvents.Msg form, carrying
 * the event type in the message's opType field. get() hands out one shared static instance.
 */
package com.hp.lyncqos.bl.ha;

import com.google.protobuf.InvalidProtocolBufferException;
import com.hp.lyncqos.model.proto.ConfigChangeEvents;
import com.hp.util.serializer.Serializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigChangeEventSerializer implements Serializer<ConfigChangeEventInfo> {

	private static final Logger log = LoggerFactory.getLogger(ConfigChangeEventSerializer.class);

	private static ConfigChangeEventSerializer serializer = new ConfigChangeEventSerializer();

	public static ConfigChangeEventSerializer get() {
		return serializer;
	}

	@Override
	public byte[] serialize(ConfigChangeEventInfo eventInfo) {

		// Only opType is set, so the event type is the whole payload.
		ConfigChangeEvents.Msg.Builder msg = ConfigChangeEvents.Msg.newBuilder();

		msg.setOpType(eventInfo.getEventType());
        
		return msg.build().toByteArray();
	}

	@Override
	public ConfigChangeEventInfo deserialize(byte[] serialization)
			throws IllegalArgumentException {

		ConfigChangeEvents.Msg msg = null;
		try {
			msg = ConfigChangeEvents.Msg.parseFrom(serialization);
		} catch (InvalidProtocolBufferException e) {
			log.error("Failed to deserialize message");
			throw new IllegalArgumentException(e);
		}

		// Reads the opType stored by serialize back into a new event object.
		return new ConfigChangeEventInfo(msg.getOpType());
	}

}
