/*
 * Registers a health monitor with the health service when activated, but only on a node the HA
 * service reports as teamed, and removes it by application id on deactivation under the same
 * check. The monitor reports critical when the application is ACTIVE and either Cassandra
 * connection check throws a RuntimeException, and healthy otherwise. The bind and unbind methods
 * keep the dynamic service fields current for the component runtime.
 */
package com.hp.lyncqos.bl.ha;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.dao.api.CQLKeyspaceService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionChecker;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AppHealthMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppHealthMonitor.class);

    /* Service variables injected by the component runtime */
    @Reference(name = "LyncHAService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService haSvc;

    @Reference(name = "HealthService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthSvc;
    
    @Reference(name = "AppService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appSvc;
    
	@Reference(name="CQLKeyspaceService", policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	volatile CQLKeyspaceService cqlKeyspaceService;

    /**
     * Created only in the teamed branch of activate, the same branch that registers the monitor
     * whose health() calls it.
     */
    private ConnectionChecker dbConnChecker;
    
    private static final Logger log = LoggerFactory
            .getLogger(AppHealthMonitor.class);

    /* Monitor health service */
    private final HealthMonitor healthMonitor = new HealthMonitor();

    /**
     * The monitor's id(), the key passed to removeHealthMonitor and the name used to query the
     * application state all use this one value.
     */
    private static final String APP_ID = "com.hp.lyncqos";

    @Activate
    protected void activate() throws Exception {
    	// A non-teamed node registers nothing, and deactivate repeats this check so it does not
    	// try to remove a monitor it never added.
    	if (haSvc.isTeamed()) {
    		healthSvc.addHealthMonitor(healthMonitor);
    		dbConnChecker = new ConnectionChecker();
    		log.info("QosAppHealthMonitor :: activated");
    	}
    }

    @Deactivate
    void deactivate() throws Exception {
    	if (haSvc.isTeamed()) {
    		healthSvc.removeHealthMonitor(APP_ID);
    		log.info("QosAppHealthMonitor :: deActivated");
    	}
    }

    protected void bindLyncHAService(LyncHAService haSvc) {
    	this.haSvc = haSvc;
    }

    protected void unbindLyncHAService(LyncHAService service) {
    	// Clears the field only when the departing instance is the one held, so an unbind that
    	// arrives after a replacement bind keeps the newer reference.
    	if (this.haSvc == service) {
    		this.haSvc = null;
    	}
    }

    protected void bindHealthService(HealthService healthSvc) {
    	this.healthSvc = healthSvc;
    }

    protected void unbindHealthService(HealthService service) {
        if (this.healthSvc == service) {
        	this.healthSvc = null;
        }
    }
    
    protected void bindAppService(AppService appSvc) {
    	this.appSvc = appSvc;
    }

    protected void unbindAppService(AppService service) {
    	if (this.appSvc == service) {
    		this.appSvc = null;
    	}
    }
    
	protected void bindCQLKeyspaceService(CQLKeyspaceService cqlKeyspaceService){
		this.cqlKeyspaceService = cqlKeyspaceService;
		}
	protected void unbindCQLKeyspaceService(CQLKeyspaceService service) {
		if (cqlKeyspaceService == service) {
			cqlKeyspaceService = null; 
		}
	}

    class HealthMonitor implements HealthMonitorable {

		public String id() {
			return APP_ID;
		}

		/**
		 * If the application is not ACTIVE, neither database check runs and healthy is returned.
		 */
		public Health health() {
			if (appSvc.state(APP_ID) == Application.State.ACTIVE) {
				// The checks run in order, so a RuntimeException from the first skips the second.
				// Either failure gives the same critical result, and exceptions that are not
				// RuntimeException are not caught here.
				try {
					dbConnChecker.checkDbConnection();
					cqlKeyspaceService.checkDbConnection();
				} catch(RuntimeException e) {
					log.error("Cassandra not responding or dead");
					return Health.critical("Cassandra not responding or dead");
				}
			}
			return Health.healthy();
		}
    }

}
