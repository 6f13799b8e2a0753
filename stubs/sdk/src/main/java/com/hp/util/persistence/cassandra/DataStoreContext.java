// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.persistence.cassandra;

/**
 * Context of the Cassandra data store; used only as a type argument.
 */
public interface DataStoreContext {
}
