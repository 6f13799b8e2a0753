// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.misc;

/**
 * A query parameter of a {@link ServiceRest} URI.
 */
public final class QueryParameter {
}
