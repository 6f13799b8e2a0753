// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.system;

import com.hp.api.Id;

import java.util.UUID;

/**
 * A controller of the team.
 */
public interface SystemInformation {

    Id<SystemInformation, UUID> getId();

    SystemRole role();

    SystemStatus status();
}
