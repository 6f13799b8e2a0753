// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

import java.util.List;

/**
 * A licensable product, as an application describes it.
 */
public interface LicenseProduct {

    short id();

    String name();

    short getProductPreRequisite();

    List<LicenseMetric> getProductMetrics();

    LicenseChangeListener getLicenseChangeListener();
}
