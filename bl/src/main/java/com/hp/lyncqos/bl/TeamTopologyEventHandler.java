/*
 * Receives team topology events from the coordination service and passes ADD events to the
 * topology service, which records the session's source and destination dpids. activate subscribes
 * to TeamTopologyEvent and registers a serializer that reads one object per message. deactivate
 * unsubscribes, unregisters that serializer and drops the subscriber. Unlike the session handler,
 * events are handled inline on the delivering thread with no executor. The only filter is that the
 * app is ACTIVE, so events from the local node are processed too.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.model.TeamTopologyEvent;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class is registered as a subscriber with the coordination service to receive
 * team topology events and hands ADD events to the topology service while the app is active.
 *
 */

@Component
public class TeamTopologyEventHandler {
	private static final Logger log = LoggerFactory.getLogger(TeamTopologyEventHandler.class);

	/**
	 * Dynamic references are volatile because the bind and unbind methods can replace or clear
	 * them on another thread.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LyncTopologyService lyncTopologyService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile CoordinationService coordinationService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

	/**
	 * Obtained in activate and kept so deactivate can unsubscribe the same subscriber.
	 */
	private PublishSubscribeService pubSubSvc;
	private Subscriber<TeamTopologyEvent> teamTopologyEventSubscriber
				= new TeamTopologyEventSubscriber();

	/**
	 * Application ID whose state decides whether topology events are acted on.
	 */
	private static final String APP_LYNCQOS_ID  =  "com.hp.lyncqos";

 	/**
 	 * Reads one object from the stream and casts it; a stream holding another type fails with
 	 * ClassCastException.
 	 */
 	private static final StandardSerializer.ReadStrategy<TeamTopologyEvent> topologyStrategy =
            new StandardSerializer.ReadStrategy<TeamTopologyEvent>() {
                @Override
                public TeamTopologyEvent read(ObjectInputStream topologyEvent)
                        throws ClassNotFoundException, IOException {
                    return (TeamTopologyEvent) topologyEvent.readObject();
                }
            };

	/**
	 * Registered in activate and exposed through getTeamTopologySerializer.
	 */
	private final Serializer<TeamTopologyEvent> teamTopologySerializer =
                                                StandardSerializer.getInstance(topologyStrategy);
    @Activate
    public void activate() {
        log.info("Activating HATopologyEventHandler");

        pubSubSvc = coordinationService.getPublishSubscribeService();
        // Subscribes before the serializer is registered; both are undone in deactivate.
        pubSubSvc.subscribe(teamTopologyEventSubscriber, TeamTopologyEvent.class);

        coordinationService.registerSerializer(teamTopologySerializer, TeamTopologyEvent.class);

        log.info("HATopologyEventHandler activated");
    }

    @Deactivate
    public void deactivate() {
        log.info("Deactivating HATopologyEventHandler");

        pubSubSvc.unsubscribe(teamTopologyEventSubscriber);
        coordinationService.unregisterSerializer(TeamTopologyEvent.class);

        // The subscriber is nulled after unsubscribing, so this instance cannot subscribe again in
        // a later activate.
        teamTopologyEventSubscriber = null;

        log.info("HATopologyEventHandler deactivated");
    }

    /**
     * Returns false, logging a warning, when the app state is anything other than ACTIVE.
     */
    private boolean preConditionCheck() {
        if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
            log.warn("Aruba Optimizer App is not active.");
            return false;
        }

        return true;
    }

    public class TeamTopologyEventSubscriber implements Subscriber<TeamTopologyEvent> {

        @Override
        public void onMessage(MessageEvent<TeamTopologyEvent> messageEvent) {

        	// onMessage has no try/catch, so exceptions from the topology service propagate to the
        	// coordination service's delivery code.
        	TeamTopologyEvent event = messageEvent.getMessage();
            if (event != null) {
                String sessionId  = event.getSessionId();
                String srcDpid    = event.getSrcDpid();
                String destDpid   = event.getDestDpid();

                TeamTopologyEvent.Type type = event.getType();

                log.debug("Session ID : {}",sessionId);
                log.debug("Source Dpid : {}",srcDpid);
                log.debug("Destination Dpid : {}",destDpid);

                // The fields are extracted and logged before the app-state check, so events are
                // logged at debug level even when they are dropped.
                if (!preConditionCheck()) {
                    return;
                }

                // Only ADD is handled; every other type is logged as invalid and ignored.
                switch (type) {
                    case ADD :
                    	// Runs synchronously on the delivering thread, so a slow topology service
                    	// delays later messages on that thread.
                    	lyncTopologyService.addDpidSession(sessionId,srcDpid,destDpid);
                    	break;
                    default:
                        log.error("Invalid event received from topology manager");
                        break;
                }
            } else {
                log.error("Topology Event object is null");
            }
        }
    }

    /**
     * Returns the same serializer instance that activate registers.
     */
    public Serializer<TeamTopologyEvent> getTeamTopologySerializer() { return teamTopologySerializer; }

    /**
     * The set methods assign the fields directly, the same as the matching bind methods.
     */
    protected void setLyncTopologyService(LyncTopologyService lyncTopologyService) {
        this.lyncTopologyService = lyncTopologyService;
    }

    protected void setCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }

    protected void bindLyncTopologyService(LyncTopologyService lyncTopologyService) {
        this.lyncTopologyService = lyncTopologyService;
    }

    /**
     * Clears the field only when the departing service is the one currently held, so a replacement
     * bound first is kept.
     */
    protected void unbindLyncTopologyService(LyncTopologyService service) {
        if (this.lyncTopologyService == service) {
            this.lyncTopologyService = null;
        }
    }

    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (this.coordinationService == service) {
            this.coordinationService = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (this.appService == service) {
            this.appService = null;
        }
    }
}
