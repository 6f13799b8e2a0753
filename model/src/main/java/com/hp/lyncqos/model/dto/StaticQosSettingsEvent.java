package com.hp.lyncqos.model.dto;

/**
 * Kinds of static QoS policy change that can be signalled.
 */
public enum StaticQosSettingsEvent {

    ADD, DELETE;

}
