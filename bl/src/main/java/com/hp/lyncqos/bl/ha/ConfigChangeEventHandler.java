/*
 * Keeps local settings caches and alarms in step across teamed nodes. On activation it subscribes
 * to ConfigChangeEventInfo messages on the coordination publish-subscribe service and registers
 * the protobuf serializer for that type, and deactivation undoes both. When a message comes from
 * another node, the subscriber refreshes the SettingsService cache or the alarm service chosen by
 * the event type number. Messages from the local node are dropped. Service fields are filled
 * through both set and bind methods, and unbind clears a field only when the departing instance is
 * the one held.
 */
package com.hp.lyncqos.bl.ha;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.api.SettingsService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConfigChangeEventHandler {
    /**
     * Stays null on a non-teamed node; deactivate touches it only under the same teamed check.
     */
    private PublishSubscribeService pubsub = null;

    /**
     * One subscriber instance, the same object handed to subscribe and later to unsubscribe.
     */
    private Subscriber<ConfigChangeEventInfo> subscriber =
            new ConfigChangeEventSubscriber();

    private static final Logger log = LoggerFactory.getLogger(ConfigChangeEventHandler.class);

    /* Service variables injected by the component runtime */
    @Reference(name = "CoordinationService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile CoordinationService coordinationSvc = null;
    
    @Reference(name = "LyncHAService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService haSvc = null;
    
    @Reference(name = "SettingsService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile SettingsService settingsSvc = null;
    
    @Reference(name = "LyncQoeAlarmService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncQoeAlarmService lyncQoeAlarmService = null;


    @Activate
    public void activate () {
    	if (haSvc.isTeamed()) {
    		pubsub = coordinationSvc.getPublishSubscribeService();
    		pubsub.subscribe (subscriber, ConfigChangeEventInfo.class);
    		// Lets the coordination service turn ConfigChangeEventInfo into bytes and back;
    		// deactivate unregisters it for the same class.
    		coordinationSvc.registerSerializer(ConfigChangeEventSerializer.get(), ConfigChangeEventInfo.class);
    	}
    }

    @Deactivate
    public void deactivate () {
    	if (haSvc.isTeamed()) {
    		pubsub.unsubscribe (subscriber);
    		coordinationSvc.unregisterSerializer(ConfigChangeEventInfo.class);
    	}
    }

    /**
     * The set methods overwrite the field just as the matching bind methods do, so either path
     * leaves the latest service in place.
     */
    protected void setCoordinationSvc(CoordinationService coordinationSvc) {
        this.coordinationSvc = coordinationSvc;
    }
    
    protected void setHaSvc(LyncHAService haSvc) {
        this.haSvc = haSvc;
    }
    
    protected void setSettingsSvc(SettingsService settingsSvc) {
        this.settingsSvc = settingsSvc;
    }

    protected void setLyncQoeAlarmService(LyncQoeAlarmService lyncQoeAlarmService) {
        this.lyncQoeAlarmService = lyncQoeAlarmService;
    }
    
    protected void bindCoordinationService (
            CoordinationService coordinationSvc) {
    	this.coordinationSvc = coordinationSvc;
    }

    protected void unbindCoordinationService (
    		CoordinationService service) {
    	// Identity comparison, so an unbind that arrives after a replacement bind does not clear
    	// the newer service.
    	if (this.coordinationSvc == service) {
    		this.coordinationSvc = null;
    	}
    }

    protected void bindLyncHAService (
            LyncHAService haSvc) {
    	this.haSvc = haSvc;
    }

    protected void unbindLyncHAService (
    		LyncHAService service) {
    	if (this.haSvc == service) {
    		this.haSvc = null;
    	}
    }
    
    protected void bindSettingsService (
            SettingsService settingsSvc) {
    	this.settingsSvc = settingsSvc;
    }

    protected void unbindSettingsService (
    		SettingsService service) {
    	if (this.settingsSvc == service) {
    		this.settingsSvc = null;
    	}
    }
    
    protected void bindLyncQoeAlarmService (
            LyncQoeAlarmService lyncQoeAlarmService) {
    	this.lyncQoeAlarmService = lyncQoeAlarmService;
    }

    protected void unbindLyncQoeAlarmService (
    		LyncQoeAlarmService service) {
    	if (this.lyncQoeAlarmService == service) {
    		this.lyncQoeAlarmService = null;
    	}
    }
    
    class ConfigChangeEventSubscriber implements Subscriber<ConfigChangeEventInfo> {

		@Override
		public void onMessage(
				MessageEvent<ConfigChangeEventInfo> messageEvent) {
			ConfigChangeEventInfo msg = messageEvent.getMessage();
	        // Logging comes before the local-source filter, so messages this node sent itself are
	        // logged too.
	        log.info("Received event : {}", msg.getEventType().toString());
	        log.info("From source: {}", messageEvent.getSource().
	                getHost().address().toString());
	        
	        //check if this event is from local DcordService instance.
	        //Local cache already updated and we should discard this msg
	        if (messageEvent.getSource().isLocal()) {
	        	log.info("Cache already updated on local node.");
	            return;
	        }
	        
	        // dispatch on the protobuf event type number
	        switch(msg.getEventType().getNumber()) {
	        	case 9:
	        		settingsSvc.updateAnonomyousModeCache();
	        		break;
	        	case 10:
	        		settingsSvc.updateHardPhoneVlansCache();
	        		break;
	        	case 11:
	        		settingsSvc.updateEdgeClassifyingVlansCache();
	        		break;
	        	case 13:
	        		lyncQoeAlarmService.refresh();
	        		break;
	        	default:
	        		log.error("Invalid event");
	        }
		}
    	
    }

}
