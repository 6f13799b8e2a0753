// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

/**
 * A licensed quantity of a product.
 */
public interface LicenseMetric {

    short id();

    String name();
}
