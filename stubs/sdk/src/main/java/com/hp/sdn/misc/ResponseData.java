// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.misc;

/**
 * Response to a {@link ServiceRest} request.
 */
public interface ResponseData {

    /**
     * @return the HTTP status code
     */
    int status();
}
