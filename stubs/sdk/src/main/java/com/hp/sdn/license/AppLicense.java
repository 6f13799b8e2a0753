// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.license;

/**
 * A licence installed for an application.
 */
public interface AppLicense {

    boolean isBase();
}
