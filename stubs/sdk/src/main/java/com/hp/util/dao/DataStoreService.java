// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dao;

/**
 * The controller's data store. The project only waits for its presence.
 */
public interface DataStoreService {
}
