// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.rs.misc;

/**
 * A property a service lookup in {@link ServiceLocator} may ask for.
 */
public final class ServiceProperty {
}
