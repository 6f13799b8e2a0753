/*
 * Keeps track of this controller instance's HA role, status and teaming, and pushes configuration
 * to the other cluster members. Role and status callbacks from the system information service
 * update cached state, then fan out through two event sinks to registered HAEventListeners. The
 * propogate methods send the same REST request to every active non-local node on a fixed thread
 * pool and count the nodes that accepted it. activate must run before any other method, because it
 * fills in the instance id, the pool, the cluster and pub-sub services and the cached role and
 * status.
 */
package com.hp.lyncqos.bl.ha;

import com.hp.api.CreateException;
import com.hp.api.DeleteException;
import com.hp.api.Id;
import com.hp.api.UpdateException;
import com.hp.lyncqos.api.HAEventListener;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.system.SystemInformationListener;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.misc.QueryParameter;
import com.hp.sdn.misc.ResponseData;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Node;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.event.AbstractEventSink;
import com.hp.util.event.Event;
import com.hp.util.ip.IpAddress;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class LyncHAManager implements LyncHAService, SystemInformationListener {

    private static final Logger log = LoggerFactory.getLogger(LyncHAManager.class);

    /**
     * String form of the local system id, set in activate; callbacks compare it against
     * id.toString() to tell whether a notification concerns this instance.
     */
    private String instanceId = null;

    /**
     * Computed once in activate from the configured node count and never recomputed, so later
     * changes to cluster membership are not seen here.
     */
    private boolean isTeamed;

    /**
     * Updated only by role callbacks about this instance; getRole does not read it and queries the
     * system information service instead.
     */
    private SystemRole   myRole;

    /**
     * Cached status returned by getStatus, seeded in activate and then replaced only by status
     * callbacks about this instance.
     */
    private SystemStatus myStatus;

    /**
     * Listeners are added to both sinks together, so each HAEventListener receives role changes as
     * well as status changes.
     */
    private RoleEventSink   roleSink   = new RoleEventSink();
    private StatusEventSink statusSink = new StatusEventSink();

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile CoordinationService coordinationService = null;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile SystemInformationService systemInformationService = null;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile DeviceOwnerService devOwnSvc;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile ControllerService controllerSvc;

    /**
     * Not injected by the framework like the references above; activate obtains it, and pubSubSvc
     * below, from coordinationService.
     */
    volatile ClusterService clusterService = null;

    volatile PublishSubscribeService pubSubSvc = null;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile ServiceRest restClient;

    /**
     * Chooses which kind of REST callable cmdExecute builds for each remote node.
     */
    enum OP_TYPE {
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Sets the thread count of the propagation pool; when there are more remote nodes than
     * threads, the extra requests wait in the pool's queue.
     */
    private static final int CLUSTER_SIZE = 3;

    /**
     * Created lazily in activate and set back to null in deactivate, so a later activation builds
     * a fresh pool rather than reusing a shut-down one.
     */
    private ExecutorService pool        = null;

    @Activate
    protected void activate() throws Exception {
        // The id is read and this listener is registered before the pool and cluster services
        // exist, so a callback arriving this early sees an instance id but not yet a cached role
        // or status.
        instanceId = systemInformationService.getSystem().getId().toString();
        systemInformationService.register(this);

        if (pool == null) {
            pool = Executors.newFixedThreadPool(CLUSTER_SIZE,
                    NamedThreadFactory.namedThreads("LyncHAService"));
        }

        clusterService = coordinationService.getClusterService();
        pubSubSvc = coordinationService.getPublishSubscribeService();

        myRole    = systemInformationService.getSystem().role();
        myStatus  = systemInformationService.getSystem().status();

        // With one configured node this gives false (a standalone controller); with three it gives
        // true.
        isTeamed  = (clusterService.getConfiguredNodes().size() > 1) ? true : false;

        log.info("Activated. system role :: " + myRole + " Status:: "
                + myStatus + " Teamed :: " + isTeamed);
    }

    @Deactivate
    void deactivate() throws Exception {
        systemInformationService.unregister(this);
        // shutdownNow interrupts propagation tasks that are still running, so a propogate call
        // waiting on them may fail with its Create, Update or Delete exception.
        pool.shutdownNow();
        pool = null;
    }

    /**
     * Handles MEMBER and LEADER only; any other role is logged and ignored. Notifications about
     * other instances are logged but neither cached nor dispatched to listeners.
     */
    public void onRoleChange(Id<SystemInformation, UUID> id, SystemRole role) {
        boolean isSelf = id.toString().equals(instanceId);

        switch (role) {
            case MEMBER:
            case LEADER:
                log.info("Notifying role - " + role + " of instance : "
                        + id.toString() + "(" + isSelf + ")");

                if (isSelf) {
                    myRole = role;
                    roleSink.dispatch(new RoleEvent(role, isSelf, id));
                }
                break;
            default:
                log.info("Invalid role change notification :: " + role);
                break;
        }
    }

    public void onStatusChange(Id<SystemInformation, UUID> id,
            SystemStatus status) {
        // Same self test as onRoleChange: only this instance's ACTIVE, SUSPENDED or UNREACHABLE
        // changes update myStatus and reach listeners; control then falls into the default case,
        // which does nothing.
        boolean isSelf = id.toString().equals(instanceId);

        switch (status) {
            case ACTIVE:
            case SUSPENDED:
            case UNREACHABLE:
                log.info("Notifying status - " + status + " of instance : "
                        + id.toString() + "(" + isSelf + ")");

                if (isSelf) {
                    myStatus = status;
                    statusSink.dispatch(new StatusEvent(status, isSelf, id));
                }

            default:
                break;
        }
    }

    /**
     * Reads the role live from the system information service instead of the cached myRole, so it
     * reflects the current value even before a callback has arrived.
     */
    @Override
    public SystemRole getRole() {
        return systemInformationService.getSystem().role();
    }

    public SystemStatus getStatus() {
        return myStatus;
    }

    @Override
    public void addHAEventListener(HAEventListener listener) {
        roleSink.addListener(listener);
        statusSink.addListener(listener);
    }

    @Override
    public void removeHAEventListener(HAEventListener listener) {
        roleSink.removeListener(listener);
        statusSink.removeListener(listener);
    }

    @Override
    public boolean isTeamed() {
        return isTeamed;
    }

    /**
     * Immutable payload handed from onRoleChange to RoleEventSink, carrying the new role, whether
     * it concerns this instance, and that instance's id.
     */
    public static class RoleEvent implements Event {
        private SystemRole               myRole;
        private boolean                  isSelf     = false;
        private Id<SystemInformation, UUID> instanceId = null;

        public RoleEvent(SystemRole role, boolean self,
                Id<SystemInformation, UUID> id) {
            this.myRole = role;
            this.instanceId = id;
            this.isSelf = self;
        }

        public SystemRole getRole() {
            return myRole;
        }

        public boolean getSelf() {
            return isSelf;
        }

        public Id<SystemInformation, UUID> getInstanceId() {
            return instanceId;
        }
    }

    /**
     * Status counterpart of RoleEvent, built by onStatusChange for StatusEventSink.
     */
    public static class StatusEvent implements Event {
        private SystemStatus             myStatus;
        private Id<SystemInformation, UUID> instanceId;
        private boolean                  isSelf     = false;

        public StatusEvent(SystemStatus status, boolean self,
                Id<SystemInformation, UUID> id) {
            this.myStatus = status;
            this.instanceId = id;
            this.isSelf = self;
        }

        public SystemStatus getStatus() {
            return myStatus;
        }

        public boolean getSelf() {
            return isSelf;
        }

        public Id<SystemInformation, UUID> getInstanceId() {
            return instanceId;
        }
    }

    /**
     * Translates each RoleEvent into a roleChange call on one listener; an exception from that
     * listener is logged and not propagated to the caller of dispatch.
     */
    public static class RoleEventSink extends
            AbstractEventSink<RoleEvent, HAEventListener> {
        @Override
        protected void dispatch(RoleEvent role, HAEventListener listener) {
            try {
                listener.roleChange(role.getRole(), role.getSelf(),
                        role.getInstanceId());
            } catch (Exception e) {
                log.error("Role listener -" + listener.getListenerName()
                        + "- returned an exception: " + e);
            }
        }
    }

    /**
     * Translates each StatusEvent into a statusChange call on one listener, logging rather than
     * rethrowing any exception the listener raises.
     */
    public static class StatusEventSink extends
            AbstractEventSink<StatusEvent, HAEventListener> {
        @Override
        protected void dispatch(StatusEvent status, HAEventListener listener) {
            try {
                listener.statusChange(status.getStatus(), status.getSelf(),
                        status.getInstanceId());
            } catch (Exception e) {
                log.error("Status listener -" + listener.getListenerName()
                        + "- returned an exception: " + e);
            }
        }
    }

    /**
     * A standalone controller owns every datapath, so this returns true without asking the device
     * owner service; in a team the answer comes from devOwnSvc.isOwner.
     */
    @Override
    public boolean isMaster(DataPathId dpid) {

        if (!isTeamed())
            return true;

        return devOwnSvc.isOwner(dpid);
    }

    /**
     * In a standalone controller the message is dropped without being published or logged; in a
     * team it goes to the cluster through the publish-subscribe service.
     */
    @Override
    public <M> void publish(M message) {
        if (isTeamed()) {
            log.info("Posting Message : {}", message.getClass().getName());
            pubSubSvc.publish(message);
        }
    }

    /**
     * Returns the number of remote nodes that answered the POST with 200 or 204. An interrupted
     * wait or a request that threw is reported as a CreateException, with the cause dropped.
     */
    public int propogatePost(String url, byte[] message) throws CreateException {
        try {
            return cmdExecute(url, message, OP_TYPE.CREATE);
        } catch (InterruptedException e) {
            throw new CreateException();
        } catch (ExecutionException e) {
            throw new CreateException();
        }
    }

    /**
     * PUT variant of propogatePost; failures waiting on the remote calls become an
     * UpdateException.
     */
    public int propogatePut(String url, byte[] message) throws UpdateException {

        try {
            return cmdExecute(url, message, OP_TYPE.UPDATE);
        } catch (InterruptedException e) {
            throw new UpdateException();
        } catch (ExecutionException e) {
            throw new UpdateException();
        }
    }

    /**
     * DELETE variant, which still sends the message body; failures waiting on the remote calls
     * become a DeleteException.
     */
    public int propogateDelete(String url, byte[] message)
            throws DeleteException {
        try {
            return cmdExecute(url, message, OP_TYPE.DELETE);
        } catch (InterruptedException e) {
            throw new DeleteException();
        } catch (ExecutionException e) {
            throw new DeleteException();
        }
    }

    /**
     * Submits one request per active remote node, then blocks on every future in turn, so it
     * returns only after all nodes have answered or one has thrown. Example: three active nodes,
     * one of them local; the two remote nodes answer 200 and 500, so the result is 1.
     */
    protected int cmdExecute(String url, byte[] message, OP_TYPE op)
            throws InterruptedException, ExecutionException {
        int cnt = 0;
        // Only nodes the cluster service currently reports as active are contacted; configured
        // nodes that are down are not counted or retried.
        Set<Node> nodes = clusterService.getActiveNodes();
        Set<Future<ResponseData>> set = new HashSet<Future<ResponseData>>();
        for (Node n : nodes) {
            // The local node is skipped because the caller has already applied the change here;
            // with no other active nodes the result is 0.
            if (n.isLocal()) {
                continue;
            }

            Callable<ResponseData> callable = null;
            switch (op) {
                case CREATE:
                    callable = new PostCallable(n.getHost().address(), url,
                            message);
                    break;
                case UPDATE:
                    callable = new PutCallable(n.getHost().address(), url,
                            message);
                    break;
                case DELETE:
                    callable = new DeleteCallable(n.getHost().address(), url,
                            message);
                    break;
                default:
                    log.error("Invalid operation type");
                    break;
            }

            // callable stays null only in the default branch, so nothing is submitted for an
            // unrecognised operation.
            if (callable != null) {
                Future<ResponseData> future = pool.submit(callable);
                set.add(future);
            }

        }
        /*
         * Check Responses from Nodes
         */
        for (Future<ResponseData> future : set) {
            // Only 200 and 204 count as success. Any other status is simply not counted, whereas
            // an exception inside a callable surfaces here as an ExecutionException and abandons
            // the remaining futures.
            if (future.get().status() == Response.Status.NO_CONTENT
                    .getStatusCode()
                    || future.get().status() == Response.Status.OK
                            .getStatusCode()) {
                cnt++;
            }
        }
        log.info("{} Command posted to {} nodes.", op.name(), cnt);

        return cnt;

    }

    /**
     * Sends the message as an HTTP POST to one node; runs on the pool and reads restClient at call
     * time rather than at construction.
     */
    protected class PostCallable implements Callable<ResponseData> {

        IpAddress ip    = null;
        String    url   = null;
        byte[]    message = null;

        public PostCallable(IpAddress ip, String url, byte[] message) {
            this.ip = ip;
            this.url = url;
            // Copies the buffer so the request sends the bytes as they were at submission, even if
            // the caller later reuses its array; a null message fails here when the callable is
            // built.
            this.message = Arrays.copyOf(message, message.length);
        }

        @Override
        public ResponseData call() {
            log.info("Posting config to {}, url = {}", ip, url);

            // Builds the target URI from the node's address and the given path with no query
            // parameters, and logs in again for every request.
            URI uri = restClient.uri(ip, url, new QueryParameter[0]);
            ResponseData rsp = restClient.post(restClient.login(), uri, message);

            log.info("IpAddress: {}, Status: {}", ip, rsp.status());
            return rsp;
        }
    }

    /**
     * PUT counterpart of PostCallable, used for UPDATE operations.
     */
    protected class PutCallable implements Callable<ResponseData> {

        IpAddress ip    = null;
        String    url   = null;
        byte[]    message = null;

        public PutCallable(IpAddress ip, String url, byte[] message) {
            this.ip = ip;
            this.url = url;
            this.message = Arrays.copyOf(message, message.length);
        }

        @Override
        public ResponseData call() {
            log.info("Updating config to {}, url = {}", ip, url);

            URI uri = restClient.uri(ip, url, new QueryParameter[0]);
            ResponseData rsp = restClient.put(restClient.login(), uri, message);

            log.info("IpAddress: {}, Status: {}", ip, rsp.status());
            return rsp;
        }
    }

    /**
     * DELETE counterpart of PostCallable; the copied message is sent as the request body.
     */
    protected class DeleteCallable implements Callable<ResponseData> {

        IpAddress ip    = null;
        String    url   = null;
        byte[]    message = null;

        public DeleteCallable(IpAddress ip, String url, byte[] message) {
            this.ip = ip;
            this.url = url;
            this.message = Arrays.copyOf(message, message.length);
        }

        @Override
        public ResponseData call() {
            log.info("Deleting config to {}, url = {}", ip, url);

            URI uri = restClient.uri(ip, url, new QueryParameter[0]);
            ResponseData rsp = restClient.delete(restClient.login(), uri, message);

            log.info("IpAddress: {}, Status: {}", ip, rsp.status());
            return rsp;
        }
    }

    /**
     * Assign the fields directly without the identity check that the unbind methods perform.
     */
    protected void setCoordinationService(
            CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setSystemInformationService(
            SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }

    protected void setDevOwnSvc(DeviceOwnerService devOwnSvc) {
        this.devOwnSvc = devOwnSvc;
    }

    protected void setControllerSvc(ControllerService controllerSvc) {
        this.controllerSvc = controllerSvc;
    }

    protected void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    protected void setPubSubSvc(PublishSubscribeService pubSubSvc) {
        this.pubSubSvc = pubSubSvc;
    }

    protected void setRestClient(ServiceRest restClient) {
        this.restClient = restClient;
    }

    protected void bindCoordinationService(
            CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    /**
     * Clears the field only if the departing service is the one currently held, so a replacement
     * bound before the old one is unbound is kept.
     */
    protected void unbindCoordinationService(CoordinationService service) {
        if (this.coordinationService == service) {
            this.coordinationService = null;
        }
    }

    protected void bindSystemInformationService(
            SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }

    protected void unbindSystemInformationService(
            SystemInformationService service) {
        if (this.systemInformationService == service) {
            this.systemInformationService = null;
        }
    }

    protected void bindDevOwnSvc(DeviceOwnerService devOwnSvc) {
        this.devOwnSvc = devOwnSvc;
    }

    protected void unbindDevOwnSvc(DeviceOwnerService service) {
        if (devOwnSvc == service) {
            devOwnSvc = null;
        }
    }

    protected void bindControllerSvc(ControllerService controllerSvc) {
        this.controllerSvc = controllerSvc;
    }

    protected void unbindControllerSvc(ControllerService service) {
        if (controllerSvc == service) {
            controllerSvc = null;
        }
    }

    protected void bindRestClient(ServiceRest restClient) {
        this.restClient = restClient;
    }

    protected void unbindRestClient(ServiceRest rest) {
        if (this.restClient == rest) {
            this.restClient = null;
        }
    }
}
