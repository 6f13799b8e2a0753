// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

/**
 * Answers what a product is licensed for.
 */
public interface LicenseComplianceService {

    int getLicensedQty(short productId, short metricId);

    boolean isLicensed(short productId);
}
