// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * Facets describing a device.
 */
public interface DeviceInfo {

    <T> T getFacet(Class<T> facetClass);
}
