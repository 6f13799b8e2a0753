// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

import com.hp.sdn.license.AppLicense;

/**
 * Receives licence changes of a product.
 */
public interface LicenseChangeListener {

    void licenseAdded(AppLicense license);

    void licenseDeactivated(AppLicense license);

    void licenseExpired(AppLicense license);

    void licenseComplianceDataReady();
}
