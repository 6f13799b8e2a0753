// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

/**
 * Licence service of the controller, with which an application registers its product.
 */
public interface LicenseService {

    void registerProduct(LicenseProduct product) throws InvalidLicenseProductException;

    void unRegisterProduct(LicenseProduct product);
}
