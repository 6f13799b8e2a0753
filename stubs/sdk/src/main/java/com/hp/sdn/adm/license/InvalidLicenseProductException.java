// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

/**
 * Thrown when a product cannot be registered with the licence service.
 */
public class InvalidLicenseProductException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseProductException(String message) {
        super(message);
    }
}
