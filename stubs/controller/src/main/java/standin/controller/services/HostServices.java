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

    /** The port the team's controllers serve REST on, unless given. */
    static final int DEFAULT_REST_PORT = 8080;

    private final InMemoryControllerService controller;
    private final InMemoryClusterService cluster;
    private final InMemoryCoordinationService coordination;
    private final InMemoryAppService apps;
    private final InMemoryHealthService health;
    private final InMemoryDeviceOwnerService owners;
    private final InMemoryNodeService nodes;
    private final InMemoryTopologyViewerService topology;
    private final InMemoryTeamControllerService team;
    private final InMemoryDeviceService devices;
    private final InMemorySystemInformationService system;
    private final RefusingLicenseService licenses;
    private final HttpServiceRest rest;
    private final InMemoryDataStoreService dataStore;
    private final Map<Class<?>, Object> services;

    /** The services for the network file's network; peers serve REST on port 8080. */
    public HostServices(InputStream networkJson) {
        this(networkJson, DEFAULT_REST_PORT);
    }

    /** The services for the network file's network; peers serve REST on the given port. */
    public HostServices(InputStream networkJson, int restPort) {
        NetworkModel network;
        try {
            network = new NetworkModel(networkJson);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the network file", e);
        }
        controller = new InMemoryControllerService(network);
        cluster = new InMemoryClusterService();
        coordination = new InMemoryCoordinationService(cluster);
        apps = new InMemoryAppService();
        health = new InMemoryHealthService();
        owners = new InMemoryDeviceOwnerService(network);
        nodes = new InMemoryNodeService(network);
        topology = new InMemoryTopologyViewerService(network, controller);
        team = new InMemoryTeamControllerService(network, controller);
        devices = new InMemoryDeviceService(network);
        system = new InMemorySystemInformationService();
        licenses = new RefusingLicenseService();
        rest = new HttpServiceRest(restPort);
        dataStore = new InMemoryDataStoreService();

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

    public InMemoryCoordinationService coordination() {
        return coordination;
    }

    public InMemoryClusterService cluster() {
        return cluster;
    }

    public InMemoryAppService apps() {
        return apps;
    }

    public InMemoryHealthService health() {
        return health;
    }

    public InMemoryDeviceOwnerService owners() {
        return owners;
    }

    public InMemoryNodeService nodes() {
        return nodes;
    }

    public InMemoryTopologyViewerService topology() {
        return topology;
    }

    public InMemoryTeamControllerService team() {
        return team;
    }

    public InMemoryDeviceService devices() {
        return devices;
    }

    public InMemorySystemInformationService system() {
        return system;
    }

    public RefusingLicenseService licenses() {
        return licenses;
    }

    public HttpServiceRest rest() {
        return rest;
    }

    public InMemoryDataStoreService dataStore() {
        return dataStore;
    }
}
