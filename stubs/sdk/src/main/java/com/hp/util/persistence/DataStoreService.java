// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.persistence;

/**
 * The controller's persistence service for a kind of data store. The project only waits
 * for its presence.
 *
 * @param <C> data store context type
 */
public interface DataStoreService<C> {
}
