// Part of the stand-in for the SDN controller (not the real one): the start. It creates the
// controller's services in memory, loads the app's components as SCR would, serves the app's
// REST resources and drives the app's lifecycle events.
package standin.controller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.sdn.teamcs.TeamControllerService;
import com.hp.sdn.tvue.TopologyViewerService;
import com.netflix.astyanax.connectionpool.ConnectionPool;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import standin.controller.services.HostServices;

/**
 * Settings (system properties): {@code standin.port} (default 8080), {@code standin.network}
 * (a network file; default the network.json shipped with the stand-in) and {@code standin.peers}
 * (the addresses of the team's other controllers, comma-separated; default none).
 */
public final class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    /** Packages whose JAX-RS resources the controller serves for the app. */
    static final String RESOURCE_PACKAGES = "com.hp.lyncqos.rs;com.hp.lyncqos.ui.rs";

    private final HostServices host;
    private final Server server;
    private Scr scr;

    private Main(HostServices host, int port) {
        this.host = host;
        // Only at this controller's own address (the one its ClusterService gives): any other
        // address, a peer's included, is another controller.
        this.server = new Server(new InetSocketAddress("127.0.0.1", port));
    }

    /** Starts the controller with the app; port 0 takes a free port. */
    public static Main start(int port, InputStream network) throws Exception {
        Main main = new Main(new HostServices(network), port);
        main.registerLocatorServices();
        main.loadApp();
        main.serve();
        return main;
    }

    /** What the platform puts into the locator itself; ServiceAssistant adds the app's part. */
    private void registerLocatorServices() {
        register(AppService.class);
        register(TopologyViewerService.class);
        register(TeamControllerService.class);
        register(DeviceService.class);
    }

    @SuppressWarnings("unchecked")
    private <T> void register(Class<T> type) {
        ServiceLocator.INSTANCE.register(type, (T) host.services().get(type), null);
    }

    /** Loads and activates the app's components, then tells them the app is installed and started. */
    private void loadApp() throws Exception {
        scr = new Scr(getClass().getClassLoader(), host.services());
        scr.load();
        List<String> notActive = scr.activateAll();
        if (!notActive.isEmpty()) {
            LOG.warn("components not active: {}", notActive);
        }
        // The app's event-log helper takes its service from the locator when its class loads; after
        // an upgrade its class is still the old one here, so it is handed the new service.
        EventLogUtils.setLogService(ServiceLocator.INSTANCE.get(EventLogService.class));
        host.apps().sendEvent(ApplicationEventType.INSTALLING);
        host.apps().sendEvent(ApplicationEventType.STARTED);
    }

    private void serve() throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("com.sun.jersey.config.property.packages", RESOURCE_PACKAGES);
        jersey.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        context.addServlet(jersey, "/lyncqos/v1.0/*");
        context.addServlet(new ServletHolder(new AppEventServlet()), "/standin/app/*");
        server.setHandler(context);
        server.start();
        LOG.info("serving the app at http://127.0.0.1:{}/lyncqos/v1.0/", port());
    }

    public int port() {
        return server.getURI().getPort();
    }

    public HostServices host() {
        return host;
    }

    /** The app's active component of the given class, or null. */
    public Object component(Class<?> type) {
        return scr.component(type.getName());
    }

    /**
     * Uninstalls the app as the controller would: UNINSTALLING, then its components are
     * deactivated.
     */
    public synchronized void uninstall() {
        host.apps().sendEvent(ApplicationEventType.UNINSTALLING);
        scr.deactivateAll();
    }

    /**
     * Upgrades the app in place: UPGRADING, the old components are deactivated, and the new ones
     * loaded, activated, installed and started.
     */
    public synchronized void upgrade() throws Exception {
        host.apps().sendEvent(ApplicationEventType.UPGRADING);
        scr.deactivateAll();
        reopenCassandra();
        loadApp();
    }

    /**
     * The old components closed the app's Cassandra connection. A new version would open its own
     * when its classes load; here the classes stay loaded, so the connection is opened again.
     */
    private static void reopenCassandra() throws Exception {
        ConnectionPool<?> pool = CQLKeyspaceProvider.KEYSPACE.getConnectionPool();
        for (HostConnectionPool<?> hostPool : new ArrayList<HostConnectionPool<?>>(pool.getPools())) {
            pool.removeHost(hostPool.getHost(), true);
            pool.addHost(hostPool.getHost(), true);
        }
    }

    /** Stops the controller: the app is disabled and told it stopped, then deactivated. */
    public synchronized void stop() throws Exception {
        host.apps().sendEvent(ApplicationEventType.DISABLING);
        host.apps().sendEvent(ApplicationEventType.STOPPED);
        scr.deactivateAll();
        server.stop();
    }

    /** POST /standin/app/uninstall or /standin/app/upgrade: what a user asks of the controller. */
    private final class AppEventServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String what = String.valueOf(req.getPathInfo());
            try {
                if (what.equals("/uninstall")) {
                    uninstall();
                } else if (what.equals("/upgrade")) {
                    upgrade();
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 8080);
        String network = System.getProperty("standin.network");
        Main main;
        try (InputStream in = network != null ? new FileInputStream(network)
                : Main.class.getResourceAsStream("/network.json")) {
            main = start(port, in);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                main.stop();
            } catch (Exception e) {
                LOG.warn("stopping failed: {}", e.toString());
            }
        }));
        main.server.join();
    }
}
