package com.hp.lyncqos.api;

/**
 * VegaLicenseChangeListener allows handling events related with the application License:
 * - License changes: licenseAdded, licenseDeavtivated, licenseExpired
 */
public interface VegaLicenseChangeListener {

    /**
     * Invoked when a LicenseFile is added. Represents the scenario where the user adds a new licenseFile.
     * In this case a checkLicense task should expire all the current partial licenses and create one for
     * the new International Serial Number associated with the license. However, the main loop state should not
     * change: if was Locked it should remain Locked, if was normal it should remain normal.
     */
    void licenseAdded(boolean isBaseLicense);


    /**
     * Invoked when a LicenseFile is deactivated or deleted. In this case a checkLicense task should
     * change the state of all the related tags to Disabled and change the main state to Locked
     */
    void licenseDeavtivated();


    /**
     * Invoked when a License expires and one or more ISN tags must be expired for that ISN.
     * In this case a checkLicense task should change the state of all the related tags to Expired and change the
     * main state to Locked
     */
    void licenseExpired();
}
