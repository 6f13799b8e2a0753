/*
 * Names three kinds of settings change that can be signalled.
 */
package com.hp.lyncqos.model;

public enum SettingsEvent {

    EDGE_VLANS_CHANGED, HARD_PHONE_VLANS_CHANGED, ANONYMICITY_CHANGED;

}
