// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.system;

import com.hp.sdn.system.SystemInformation;

/**
 * Information about this controller within its team.
 */
public interface SystemInformationService {

    SystemInformation getSystem();

    void register(SystemInformationListener listener);

    void unregister(SystemInformationListener listener);
}
