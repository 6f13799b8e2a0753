// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * A member of the controller team.
 */
public interface Node {

    /** Returns true for the member this code runs on. */
    boolean isLocal();

    Host getHost();
}
