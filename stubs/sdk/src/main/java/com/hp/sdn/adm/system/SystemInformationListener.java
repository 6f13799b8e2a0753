// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.system;

import com.hp.api.Id;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;

import java.util.UUID;

/**
 * Receives role and status changes of the team's controllers.
 */
public interface SystemInformationListener {

    void onRoleChange(Id<SystemInformation, UUID> id, SystemRole role);

    void onStatusChange(Id<SystemInformation, UUID> id, SystemStatus status);
}
