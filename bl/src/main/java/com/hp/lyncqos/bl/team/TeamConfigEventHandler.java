/*
 * Receives team configuration events published by other members through the coordination service
 * and applies them to local services. activate subscribes this component and registers a
 * Java-serialization serializer for TeamConfigEvent; deactivate undoes both and shuts the worker
 * executor down. onMessage filters each message, then hands it to a single-thread executor, so
 * events are applied one at a time in submission order, off the delivering thread.
 * processConfigEvent dispatches on the event type to the server registration service or the
 * settings service. The four service references are volatile and dynamically bound, so they can be
 * replaced or cleared while events are being processed.
 */
package com.hp.lyncqos.bl.team;

import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.model.dto.EdgeClassifyingVlansDTO;
import com.hp.lyncqos.model.dto.HardphoneVlansDTO;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TeamConfigEventHandler implements Subscriber<TeamConfigEvent> {

    private static final Logger log = LoggerFactory.getLogger(TeamConfigEventHandler.class);

    /**
     * Deserializes the payload with plain Java object deserialization; the cast throws
     * ClassCastException if the stream holds any other type.
     */
    private static final StandardSerializer.ReadStrategy<TeamConfigEvent> configEventStrategy = new StandardSerializer.ReadStrategy<TeamConfigEvent>() {

        @Override
        public TeamConfigEvent read(ObjectInputStream event) throws ClassNotFoundException, IOException {
            return (TeamConfigEvent) event.readObject();
        }
    };

    private final Serializer<TeamConfigEvent> eventSerializer = StandardSerializer.getInstance(configEventStrategy);

    @Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY, policy=ReferencePolicy.DYNAMIC)
    volatile CoordinationService coordinationService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile LyncServerRegistrationService lyncFEServerService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile SettingsService settingsService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile AppService appService;

    PublishSubscribeService pubSubSvc;
    /**
     * One worker thread named after this class; tasks queue behind each other, so a slow service
     * call delays every later event.
     */
    ExecutorService eventProcessService = Executors.newSingleThreadExecutor(NamedThreadFactory
            .namedThreads(getName()));

    @Activate
    public void activate(){
        log.info("Activating team config event handler...");
        // A shut-down executor rejects new tasks, so after a deactivate/activate cycle on the same
        // instance a fresh one must be created before messages can be queued again.
        if (eventProcessService.isShutdown()) {
            eventProcessService = Executors.newSingleThreadExecutor(NamedThreadFactory
                    .namedThreads(getName()));
        }
        // pubSubSvc is kept so that deactivate can unsubscribe from the same service instance.
        pubSubSvc = coordinationService.getPublishSubscribeService();
        pubSubSvc.subscribe(this, TeamConfigEvent.class);
        coordinationService.registerSerializer(eventSerializer, TeamConfigEvent.class);
    }

    @Deactivate
    public void deactivate(){
        log.info("Deactivating team config event handler...");
        // Unsubscribes before shutting down the executor; shutdown lets already queued events
        // finish but accepts no new ones.
        pubSubSvc.unsubscribe(this);
        coordinationService.unregisterSerializer(TeamConfigEvent.class);
        eventProcessService.shutdown();
    }

    private String getName() {
        return this.getClass().getName();
    }

    private boolean isAppActive() {
        // Only the ACTIVE state counts; any other state returned for this app id makes onMessage
        // drop the event.
        return appService.state("com.hp.lyncqos") == Application.State.ACTIVE;
    }

    @Override
    public void onMessage(final MessageEvent<TeamConfigEvent> messageEvent) {

        // The active check runs on the delivering thread before queuing, so events that arrive
        // while the app is inactive are dropped rather than deferred.
        if (!isAppActive()) {
            log.error("Aruba Optimizer App is not active...");
            return;
        }
        // Messages whose source is this node are ignored; only changes published by other members
        // are applied here.
        if (isLocal(messageEvent)) return;

        eventProcessService.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception from reading or applying the event is caught and logged with its
                // message only, so a failing event is logged and the next queued event still runs.
                try {
                    TeamConfigEvent event = messageEvent.getMessage();
                    // A null message is skipped without a log entry.
                    if(event != null){
                        processConfigEvent(event);
                    }
                } catch (Exception e) {
                    log.error("Failed to process Config event {}", e.getMessage());
                }
            }
        });
    }

    private boolean isLocal(MessageEvent<TeamConfigEvent> messageEvent) {
        return messageEvent.getSource().isLocal();
    }

    private void processConfigEvent(TeamConfigEvent event) throws Exception{
        TeamConfigEvent.Type type = event.getType();
        LyncServerDTO lyncServer;
        SettingsDTO settings;
        HardphoneVlansDTO hpVlansDto;
        EdgeClassifyingVlansDTO edgeVlansDto;

        // A null type throws NullPointerException at the switch, which the catch in the queued
        // task logs.
        switch (type){
        case FE_SERVER_CONFIG_ADD:
            // Each case checks its service reference first because dynamic unbinding can set it to
            // null; the event is then dropped without a log entry.
            if(lyncFEServerService != null){
                lyncServer = event.getLyncServerDto();
                // A null lyncServerDto makes toString throw here, before the service is called.
                log.info("Processing add FE Server config event dto {}", lyncServer.toString());
                lyncFEServerService.addLyncServer(lyncServer);
            }
            break;
        case FE_SERVER_CONFIG_DELETE:
            if(lyncFEServerService != null){
                lyncServer = event.getLyncServerDto();
                log.info("Processing delete FE Server config event dto {}", lyncServer.toString());
                lyncFEServerService.removeLyncServer(lyncServer);
            }
            break;
        case HARD_PHONE_VLANS_CHANGED:
            if(settingsService != null){
                settings = event.getSettingsDto();
                log.info("Processing hard phone vlans changed event dto {}", settings.toString());
                // Only the hard-phone VLAN list is copied from the settings into a new
                // HardphoneVlansDTO, and that DTO is what applySettingsEvent receives.
                hpVlansDto = new HardphoneVlansDTO();
                hpVlansDto.setVlans(settings.getHardphoneVlans());
                settingsService.applySettingsEvent(hpVlansDto);
            }
            break;
        case EDGE_CLASSIFYING_VLANS_CHANGED:
            if(settingsService != null){
                settings = event.getSettingsDto();
                log.info("Processing edge classifying vlans changed event dto {}", settings.toString());
                // Same pattern as the hard-phone case, but with the edge-classifying VLAN list and
                // its own DTO type.
                edgeVlansDto = new EdgeClassifyingVlansDTO();
                edgeVlansDto.setVlans(settings.getEdgeClassifyingVlans());
                settingsService.applySettingsEvent(edgeVlansDto);
            }
            break;
        default:
            break;
        }
    }

    /**
     * @return the eventSerializer
     */
    public Serializer<TeamConfigEvent> getEventSerializer() {
        return eventSerializer;
    }

    /*----------------------setters----------------------*/

    //Set the core services
    protected void setCoordinationService(CoordinationService coordinationService) {
        // Direct setters, separate from the bind methods, that assign a reference without the
        // identity check the unbind methods use.
        this.coordinationService = coordinationService;
    }

    protected void setLyncFEServerService(
            LyncServerRegistrationService lyncFEServerService) {
        this.lyncFEServerService = lyncFEServerService;
    }

    protected void setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    protected void setAppService(AppService appService) {
        this.appService = appService;
    }

    /*----------------------Core service bind/unbind----------------------*/

    //Coordination Service
    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        // Clears the reference only when the unbound service is the one held, so an unbind
        // arriving after a replacement bind does not wipe the new service.
        if (this.coordinationService == service) {
            this.coordinationService = null;
        }
    }

    //Lync FE service
    protected void bindLyncFEServerService(
            LyncServerRegistrationService lyncFEServerService) {
        this.lyncFEServerService = lyncFEServerService;
    }

    protected void unbindLyncFEServerService(LyncServerRegistrationService service) {
        if (this.lyncFEServerService == service) {
            this.lyncFEServerService = null;
        }
    }

    //Settings Service
    protected void bindSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    protected void unbindSettingsService(SettingsService service) {
        if (this.settingsService == service) {
            this.settingsService = null;
        }
    }

    //App Service
    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (this.appService == service) {
            this.appService = null;
        }
    }
}
