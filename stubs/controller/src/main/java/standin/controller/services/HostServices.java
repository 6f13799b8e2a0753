// Part of the stand-in for the SDN controller (not the real one): creates the controller's
// services in memory, wired together, for one network.
package standin.controller.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.license.LicenseComplianceService;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.node.NodeService;
import com.hp.sdn.teamcs.TeamControllerService;
import com.hp.sdn.tvue.TopologyViewerService;
import com.hp.util.dcord.CoordinationService;

public class HostServices {

    /** The port the team's controllers serve REST on. */
    static final int PEER_REST_PORT = 8080;

    private final InMemoryControllerService controller;
    private final InMemoryAppService apps;
    private final InMemoryDeviceOwnerService owners;
    private final InMemoryNodeService nodes;
    private final InMemorySystemInformationService system;
    private final RefusingLicenseService licenses;
    private final Map<Class<?>, Object> services;

    /** The services for the network file's network; peers serve REST on port 8080. */
    public HostServices(InputStream networkJson) {
        NetworkModel network;
        try {
            network = new NetworkModel(networkJson);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the network file", e);
        }
        controller = new InMemoryControllerService(network);
        InMemoryClusterService cluster = new InMemoryClusterService();
        InMemoryCoordinationService coordination = new InMemoryCoordinationService(cluster);
        apps = new InMemoryAppService();
        InMemoryHealthService health = new InMemoryHealthService();
        owners = new InMemoryDeviceOwnerService(network);
        nodes = new InMemoryNodeService(network);
        InMemoryTopologyViewerService topology = new InMemoryTopologyViewerService(network, controller);
        InMemoryTeamControllerService team = new InMemoryTeamControllerService(network, controller);
        InMemoryDeviceService devices = new InMemoryDeviceService(network);
        system = new InMemorySystemInformationService();
        licenses = new RefusingLicenseService();
        HttpServiceRest rest = new HttpServiceRest(PEER_REST_PORT);
        InMemoryDataStoreService dataStore = new InMemoryDataStoreService();

        Map<Class<?>, Object> s = new LinkedHashMap<Class<?>, Object>();
        s.put(ControllerService.class, controller);
        s.put(CoordinationService.class, coordination);
        s.put(AppService.class, apps);
        s.put(HealthService.class, health);
        s.put(DeviceOwnerService.class, owners);
        s.put(NodeService.class, nodes);
        s.put(TopologyViewerService.class, topology);
        s.put(TeamControllerService.class, team);
        s.put(DeviceService.class, devices);
        s.put(SystemInformationService.class, system);
        s.put(LicenseService.class, licenses);
        s.put(LicenseComplianceService.class, licenses);
        s.put(ServiceRest.class, rest);
        s.put(com.hp.util.dao.DataStoreService.class, dataStore);
        s.put(com.hp.util.persistence.DataStoreService.class, dataStore);
        services = Collections.unmodifiableMap(s);
    }

    /** For each service interface the controller offers, its implementation. */
    public Map<Class<?>, Object> services() {
        return services;
    }

    public InMemoryControllerService controller() {
        return controller;
    }

    public InMemoryAppService apps() {
        return apps;
    }

    public InMemoryDeviceOwnerService owners() {
        return owners;
    }

    public InMemoryNodeService nodes() {
        return nodes;
    }

    public InMemorySystemInformationService system() {
        return system;
    }

    public RefusingLicenseService licenses() {
        return licenses;
    }
}
