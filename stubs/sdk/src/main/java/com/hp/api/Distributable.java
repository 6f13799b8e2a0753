// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

/**
 * Marker for objects that may be stored in or published through the distributed
 * coordination service.
 */
public interface Distributable {
}
