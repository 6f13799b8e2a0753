/*
 * Keeps admission-control bandwidth accounting in step with active sessions as named subnet lists
 * (locations) are added, deleted or changed. After activation the component is registered with
 * locQosSvc and receives its location callbacks. An add registers the location with cacService and
 * then charges bandwidth for the affected sessions. A delete reclaims that bandwidth and then
 * removes the location from cacService. A modify diffs the old and new subnets, reclaiming for
 * removed ones and charging for added ones. Affected sessions come from the active-session list,
 * filtered by which location each endpoint resolves to and by the DSCP remarking results of the
 * session's flows.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LocationBWTemplatesChangeListener;
import com.hp.lyncqos.api.LocationChangeListener;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionStatus;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component whose service references are all dynamic and mandatory; each
 * reference is set and cleared through the bind/unbind pairs near the end of the class.
 */
@Component
public class LocationQosChangeManager implements LocationChangeListener {


    private static final Logger LOGGER = LoggerFactory.getLogger(LocationQosChangeManager.class);

    /**
     * Source of the active sessions scanned on every location event. The field is volatile because
     * a dynamic reference can be swapped by the framework while a callback thread is reading it.
     */
    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile SessionQueryService sessionQueryService;

    /**
     * Used both as the event source this listener registers with and as the resolver from an
     * endpoint IP to the name of the location that contains it.
     */
    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile LocationBWQosService locQosSvc;

    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile QosService qosSvc;

    /**
     * Holds the per-location bandwidth accounting. The add, consume, reclaim and delete calls made
     * on it follow the order set in the location callbacks.
     */
    @Reference(
            name = "CACService",
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile CACService cacService;


    /**
     * Supplies the average bandwidth of a session in one direction; that figure is what gets
     * charged against a location.
     */
    @Reference(
            name = "SessionBandwidthService",
            cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC
    )
    volatile SessionBandwidthService sessionBWSvc;


    /**
     * Provides each session's flows, whose remarking results decide whether a session counts as
     * affected.
     */
    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    volatile FlowQueryService flowQueryService;



    LocationBWTemplatesChangeListener changeListener = null;


    public LocationQosChangeManager() {
    }

    @Activate
    public void activate() {
        LOGGER.info("Activating LocationQosChangeManager");
        // Mandatory references are bound before activation, so locQosSvc is available here; from
        // this point location events reach the callbacks below.
        this.locQosSvc.registerLocationChangeListener(this);
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivating LocationQosChangeManager");
        // The same instance is unregistered so that no further location events arrive once the
        // component is going away.
        this.locQosSvc.unRegisterLocationChangeListener(this);
    }

    @Override
    public void onLocationAdded(SubnetListDTO locationAdded) {

        if (null == locationAdded) {
            LOGGER.info("Location QOS Change Manager:Add Location is null");
            return;
        }

        LOGGER.info("Location QOS Change Manager:Location [{}] added", locationAdded.getName());
        // Without a name nothing can be done, because cacService is keyed by location name and
        // session matching compares names.
        if (null == locationAdded.getName()) {
            return;
        }
        // The location is registered with cacService before any bandwidth is consumed against it.
        cacService.addLocation(locationAdded.getName());

        // A session matches only if locQosSvc already resolves one of its endpoints to this
        // location's name.
        List<Session> sessions = getAffectedSessions(locationAdded);

        handleLocationAdded(sessions, locationAdded.getName());

        return;
    }

    @Override
    public void onLocationDeleted(SubnetListDTO locationDeleted) {

        if (null == locationDeleted) {
            LOGGER.info("Location QOS Change Manager:Delete Location is null");
            return;
        }

        LOGGER.info("Location QOS Change Manager:Location [{}] Deleted", locationDeleted.getName());
        if (null == locationDeleted.getName()) {
            return;
        }

        // Unlike the add path, matching here falls back to the deleted location's own subnets when
        // locQosSvc no longer resolves an endpoint.
        List<Session> sessions = getAffectedSessionsOnLocationDelete(locationDeleted);

        handleLocationDeleted(sessions, locationDeleted);
        // The location is removed from cacService only after the reclaim calls, so those calls
        // still run while the location exists there.
        cacService.deleteLocation(locationDeleted.getName());
        return;
    }

    @Override
    public void onLocationModified(SubnetListDTO locationModified, SubnetListDTO locationOld) {

        // Both the old and the new snapshot are needed to compute the subnet differences.
        if ((null == locationModified) || (null == locationOld)) {
            return;
        }

        if ((null != locationModified.getName()) && (null != locationOld.getName())) {
            // A rename is not handled: nothing is reclaimed or charged when the names differ.
            if (!locationModified.getName().equals(locationOld.getName())) {
                return;
            }
            LOGGER.info("Location QOS Change Manager:Location [{}] modified", locationModified.getName());

            // removeAll matches subnets by equals. For example, old {A, B} and new {B, C} give
            // removed {A} and added {C}; B is in both and causes no action.
            List<Subnet> removedSubnets = new ArrayList<Subnet>();
            removedSubnets.addAll(locationOld.getSubnets());
            removedSubnets.removeAll(locationModified.getSubnets());

            LOGGER.info("Location QOS Change Manager: Subnets [{}] removed", removedSubnets);

            if (!removedSubnets.isEmpty()) {
                // A temporary location carrying the same name but only the removed subnets, so
                // that contains() below tests against just those subnets.
                SubnetListDTO location = new SubnetListDTO(locationModified.getName(), locationModified
                        .getBandwidthTemplateName(), removedSubnets, locationModified.getDscps());

                List<Session> sessions = getAffectedSessionsOnLocationDelete(location);
                for (Session session : sessions) {
                    String sessId = session.getSessionId();
                    IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
                    IpAddress dstIp = IpAddress.valueOf(session.getToIP());
                    // Name-based matching can select sessions whose endpoints lie in subnets the
                    // location keeps. Those sessions are skipped so that only traffic through a
                    // removed subnet is reclaimed.
                    if (!location.contains(srcIp) && !location.contains(dstIp)) {
                        continue;
                    }

                    // Each direction is reclaimed separately, source to destination and then the
                    // reverse, as on a location delete, since the removed subnets no longer resolve.
                    cacService.reclaimBandwidthOnLocationDelete(sessId, srcIp, dstIp, location);
                    cacService.reclaimBandwidthOnLocationDelete(sessId, dstIp, srcIp, location);
                }

            }
            List<Subnet> addedSubnets = new ArrayList<Subnet>();
            addedSubnets.addAll(locationModified.getSubnets());
            addedSubnets.removeAll(locationOld.getSubnets());

            LOGGER.info("Location QOS Change Manager: Subnets [{}] added", addedSubnets);
            if (!addedSubnets.isEmpty()) {
                SubnetListDTO location = new SubnetListDTO(locationModified.getName(), locationModified
                        .getBandwidthTemplateName(), addedSubnets, locationModified.getDscps());

                // getAffectedSessions matches on the resolved location name, which covers every
                // subnet of the location. The contains() check below narrows the result to
                // sessions touching the newly added subnets.
                List<Session> sessions = getAffectedSessions(location);
                for (Session session : sessions) {
                    String sessId = session.getSessionId();
                    IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
                    IpAddress dstIp = IpAddress.valueOf(session.getToIP());
                    if (!location.contains(srcIp) && !location.contains(dstIp)) {
                        continue;
                    }
                    SessionMediaType type = SessionMediaType.getEnum(session.getType());
                    // The average is taken for the source-to-destination direction, and this one
                    // figure is charged in both directions below.
                    double bandwidth = sessionBWSvc.getAvgBandwithForSession(sessId, srcIp, dstIp);


                    // A null result means nothing is charged. Otherwise consumption uses the media
                    // type returned in the pair's second element, which can differ from the
                    // session's own type; the Boolean element is not consulted.
                    Pair<Boolean, SessionMediaType> result = cacService
                            .isBandwidthAvailable(srcIp, dstIp, type, bandwidth, sessId);

                    if (null != result) {
                        cacService.consumeBandwidth(srcIp, dstIp, result.getSecond(), bandwidth, sessId);
                    }
                    // The reverse direction is checked and charged as a separate call.
                    result = cacService.isBandwidthAvailable(dstIp, srcIp, type, bandwidth, sessId);
                    if (null != result) {
                        cacService.consumeBandwidth(dstIp, srcIp, result.getSecond(), bandwidth, sessId);
                    }
                }
            }
        }
    }

    /**
     * Charges each given session in both directions against whichever locations cacService
     * resolves for the endpoints. An empty list does nothing.
     */
    private void handleLocationAdded(List<Session> sessions, String locationName) {
        if (sessions.isEmpty()) {
            return;
        }

        for (Session session : sessions) {

            IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
            IpAddress dstIp = IpAddress.valueOf(session.getToIP());
            SessionMediaType type = SessionMediaType.getEnum(session.getType());
            // The bandwidth figure is measured from source to destination and reused for the
            // reverse charge further down.
            double bandwidth = sessionBWSvc.getAvgBandwithForSession(session.getSessionId(), srcIp, dstIp);

            Pair<Boolean, SessionMediaType> result = cacService
                    .isBandwidthAvailable(srcIp, dstIp, type, bandwidth, session.getSessionId());
            if (null != result) {
                LOGGER.debug("Consuming BW On Location Change SrcIp[{}] Type [{}]", srcIp.toShortString(), result
                        .getSecond());
                cacService.consumeBandwidth(srcIp, dstIp, result.getSecond(), bandwidth, session.getSessionId());
            }

            result = cacService.isBandwidthAvailable(dstIp, srcIp, type, bandwidth, session.getSessionId());
            if (null != result) {
                LOGGER.debug("Consuming BW On Location Change SrcIp[{}] Type [{}]", dstIp.toShortString(), result
                        .getSecond());
                cacService.consumeBandwidth(dstIp, srcIp, result.getSecond(), bandwidth, session.getSessionId());
            }
        }
    }

    /**
     * Reclaims both directions of each session. The deleted location is passed along so that
     * cacService can account for endpoints that no longer resolve to it.
     */
    private void handleLocationDeleted(List<Session> sessions, SubnetListDTO location) {
        if (sessions.isEmpty()) {
            return;
        }

        for (Session session : sessions) {
            IpAddress srcIp = IpAddress.valueOf(session.getFromIP());
            IpAddress dstIp = IpAddress.valueOf(session.getToIP());

            cacService.reclaimBandwidthOnLocationDelete(session.getSessionId(), srcIp, dstIp, location);
            cacService.reclaimBandwidthOnLocationDelete(session.getSessionId(), dstIp, srcIp, location);
        }
    }

    /**
     * Returns active sessions that cross between two different locations, one of which is the
     * given location, and that have at least one flow remarked with SUCCESS or CAC_OVERIDE. The
     * result is never null.
     */
    private List<Session> getAffectedSessionsOnLocationDelete(SubnetListDTO location) {
        List<Session> sessions = null;
        List<Session> affectedSessions = new ArrayList<Session>();
        try {
            // A failed query is logged and treated like an empty result, so the event changes no
            // bandwidth.
            sessions = sessionQueryService.getSessionsByCallStatus(SessionStatus.ACTIVE.getCode());
        } catch (Exception e) {
            LOGGER.error("Error Fetching Active Sessions On Location Change");
        }
        if ((null == sessions) || sessions.isEmpty()) {
            return affectedSessions;
        }
        for (Session session : sessions) {
            LOGGER.debug("Checking Session [{}] on location delete", session.getSessionId());
            IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
            IpAddress toIp = IpAddress.valueOf(session.getToIP());

            String fromLocation = locQosSvc.getSubnetListNameByIP(fromIp);
            // Covers endpoints that locQosSvc no longer maps to any location because their subnets
            // are part of the change being processed.
            if ((null == fromLocation) && location.contains(fromIp)) {
                fromLocation = location.getName();
            }
            LOGGER.debug("srcIp[{}] Location [{}] on location delete", fromIp.toShortString(), fromLocation);

            String toLocation = locQosSvc.getSubnetListNameByIP(toIp);
            if ((null == toLocation) && location.contains(toIp)) {
                toLocation = location.getName();
            }
            LOGGER.debug("srcIp[{}] Location [{}] on location delete", toIp.toShortString(), toLocation);


            // Intra-location sessions are excluded. For example, a session from L1 to L2 is
            // included when L1 is deleted, but a session with both ends in L1 is not, and neither
            // is one with an unresolved endpoint.
            if ((null != fromLocation) && (null != toLocation) && !fromLocation.equals(toLocation) && (fromLocation
                    .equals(location.getName()) || toLocation.equals(location.getName()))) {

                // Any flow that was remarked or overridden is enough to include the session
                boolean canAddSession = false;
                // A session with no flows keeps canAddSession false and is therefore excluded.
                List<Flow> flows = flowQueryService.getFlowsForSession(session.getSessionId());
                for (Flow flow : flows) {

                    if ((flow.getResult() == DscpRemarkingResult.SUCCESS) || (flow
                            .getResult() == DscpRemarkingResult.CAC_OVERIDE)) {
                        canAddSession = true;
                    }
                }

                if (canAddSession) {
                    LOGGER.debug("Adding Session [{}] to affected session list", session.getSessionId());
                    affectedSessions.add(session);
                }
            }
        }
        return affectedSessions;
    }

    /**
     * Same location test as the delete variant, but without the contains() fallback, and stricter
     * on flows: a single flow not marked SUCCESS excludes the session.
     */
    private List<Session> getAffectedSessions(SubnetListDTO location) {
        List<Session> sessions = null;
        List<Session> affectedSessions = new ArrayList<Session>();
        try {
            sessions = sessionQueryService.getSessionsByCallStatus(SessionStatus.ACTIVE.getCode());
        } catch (Exception e) {
            LOGGER.error("Error Fetching Active Sessions On Location Change");
        }
        if ((null == sessions) || sessions.isEmpty()) {
            return affectedSessions;
        }
        for (Session session : sessions) {
            LOGGER.debug("Checking Session [{}] on location change", session.getSessionId());
            IpAddress fromIp = IpAddress.valueOf(session.getFromIP());
            IpAddress toIp = IpAddress.valueOf(session.getToIP());
            String fromLocation = locQosSvc.getSubnetListNameByIP(fromIp);
            String toLocation = locQosSvc.getSubnetListNameByIP(toIp);
            LOGGER.debug("srcIp[{}] Location [{}] on location change", fromIp.toShortString(), fromLocation);
            LOGGER.debug("srcIp[{}] Location [{}] on location change", toIp.toShortString(), toLocation);

            if ((null != fromLocation) && (null != toLocation) && !fromLocation.equals(toLocation) && (fromLocation
                    .equals(location.getName()) || toLocation.equals(location.getName()))) {

                // Only sessions whose flows were all remarked successfully are included
                boolean canAddSession = true;
                // canAddSession starts true, so a session with no flows is included here, whereas
                // the delete variant excludes it.
                List<Flow> flows = flowQueryService.getFlowsForSession(session.getSessionId());
                for (Flow flow : flows) {

                    if (flow.getResult() != DscpRemarkingResult.SUCCESS) {
                        canAddSession = false;
                        break;
                    }
                }
                if (canAddSession) {
                    LOGGER.debug("Adding Session [{}] to affected session list", session.getSessionId());
                    affectedSessions.add(session);
                }
            }
        }
        return affectedSessions;
    }


    /**
     * The framework calls each bind method when a matching service becomes available; the
     * assignment replaces any service bound before.
     */
    protected void bindSessionQueryService(SessionQueryService sessionQueryService) {
        this.sessionQueryService = sessionQueryService;
    }

    /**
     * The field is cleared only when the departing service is the one currently held, so a
     * replacement bound before the old one is unbound is kept.
     */
    protected void unbindSessionQueryService(SessionQueryService service) {
        if (this.sessionQueryService == service) {
            this.sessionQueryService = null;
        }
    }

    protected void bindLocQosSvc(LocationBWQosService LocQosSvcService) {
        this.locQosSvc = LocQosSvcService;
    }

    protected void unbindLocQosSvc(LocationBWQosService service) {
        if (this.locQosSvc == service) {
            this.locQosSvc = null;
        }
    }

    protected void bindQosSvc(QosService QosSvcService) {
        this.qosSvc = QosSvcService;
    }

    protected void unbindQosSvc(QosService service) {
        if (this.qosSvc == service) {
            this.qosSvc = null;
        }
    }

    protected void bindCACService(CACService cacSvcService) {
        this.cacService = cacSvcService;
    }

    protected void unbindCACService(CACService service) {
        if (this.cacService == service) {
            this.cacService = null;
        }
    }

    protected void bindSessionBandwidthService(SessionBandwidthService sessionBWSvc) {
        this.sessionBWSvc = sessionBWSvc;
    }

    protected void unbindSessionBandwidthService(SessionBandwidthService service) {
        if (this.sessionBWSvc == service) {
            this.sessionBWSvc = null;
        }
    }


    protected void bindFlowQueryService(FlowQueryService flowQueryService) {
        this.flowQueryService = flowQueryService;
    }

    /**
     * As with the other unbind methods, a null field after this call makes any later callback that
     * uses this service fail until a new one is bound.
     */
    protected void unbindFlowQueryService(FlowQueryService service) {
        if (this.flowQueryService == service) {
            this.flowQueryService = null;
        }
    }

}
