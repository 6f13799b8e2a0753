// Part of the stand-in for the SDN controller (not the real one): the team's datapaths, which are
// this controller's.
package standin.controller.services;

import com.hp.api.NotFoundException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.teamcs.TeamControllerService;
import com.hp.util.ip.BigPortNumber;

public class InMemoryTeamControllerService implements TeamControllerService {

    private final NetworkModel network;
    private final InMemoryControllerService controller;

    InMemoryTeamControllerService(NetworkModel network, InMemoryControllerService controller) {
        this.network = network;
        this.controller = controller;
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        return controller.getDataPathInfo(dpid);
    }

    /**
     * @return the port, or null if the switch has no such port
     * @throws NotFoundException if the datapath is unknown
     */
    @Override
    public Port getPort(DataPathId dpid, BigPortNumber port) {
        NetworkModel.Switch sw = network.switches.get(dpid);
        if (sw == null)
            throw new NotFoundException("No datapath " + dpid);
        NetworkModel.SwitchPort p = sw.ports.get(port);
        return p == null ? null : p.port;
    }
}
