// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.system;

/**
 * Role of a controller within its team.
 */
public enum SystemRole {
    LEADER,
    MEMBER
}
