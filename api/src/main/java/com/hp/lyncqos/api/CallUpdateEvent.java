/*
 * Marker interface with no methods, so implementing it requires nothing.
 */
package com.hp.lyncqos.api;

public interface CallUpdateEvent {
    
}
