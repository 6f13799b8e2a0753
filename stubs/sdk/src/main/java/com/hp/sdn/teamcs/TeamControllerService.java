// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.teamcs;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;

/**
 * The datapaths of the whole team, whichever controller they are connected to.
 */
public interface TeamControllerService {

    /**
     * @throws com.hp.api.NotFoundException if the datapath is unknown
     */
    DataPathInfo getDataPathInfo(DataPathId dpid);

    Port getPort(DataPathId dpid, BigPortNumber port);
}
