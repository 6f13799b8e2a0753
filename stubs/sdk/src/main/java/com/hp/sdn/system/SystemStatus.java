// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.system;

/**
 * Status of a controller within its team.
 */
public enum SystemStatus {
    ACTIVE,
    SUSPENDED,
    UNREACHABLE
}
