/*
 * Ties the app's concurrent-user count to the controller licensing service. On activate it gets a
 * coordinated map holding the current user count, lets the leader reset that count to zero,
 * registers a product whose only metric is this manager, and adds a health monitor; deactivate
 * reverses these steps. The controller reports license changes through the LicenseChangeListener
 * callbacks, which refresh the cached licensed-user total and pass the event on to registered
 * VegaLicenseChangeListeners. Other code reads the licensed total, optionally with a 20% grace
 * margin, and reads or writes the shared current count. Dependencies arrive through dynamic bind
 * and unbind methods, so each service field may be null after its unbind.
 */
package com.hp.lyncqos.bl;

import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.VegaLicenseChangeListener;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.license.InvalidLicenseProductException;
import com.hp.sdn.adm.license.LicenseChangeListener;
import com.hp.sdn.adm.license.LicenseComplianceService;
import com.hp.sdn.adm.license.LicenseMetric;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.license.MetricQtyFinder;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.license.AppLicense;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.Namespace;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Registers a LicenseProduct which provides metric information to Controller license service.
 * Metric is Concurrent License Users -- total
 * 
 */
@Component(enabled = true)
@Service
public class VegaLicensingManager implements VegaLicensingService, LicenseChangeListener, LicenseMetric, MetricQtyFinder {
	// 20% grace
	private static final double GRACE_PERCENTAGE = 0.2;
	 /**
	  * Returned by name() as the display name of the metric this manager provides.
	  */
	 public static final String MAXIMUM_CONCURRENT_USERS = "Maximum Concurrent Users";
	/**
	 * Health message saying the license component was deactivated
	 */
	private static final String LIC_COMP_DEACTIVATED_HEALTH_MSG = "Aruba Optimizer App license component deactivated";

	/**
	 * Health message saying a dependent service is not available
	 */
	public static final String LIC_DEPENDENCY_MISSING_HEALTH_MSG = "Aruba Optimizer App license component dependent service not available";

	/**
	 * Status message during activate
	 */
	private static final String ACTIVATE_MSG = "Activating Aruba Optimizer App license manager";

	/**
	 * Status message during deactivate
	 */
	private static final String DEACTIVATE_MSG = "Deactivating Aruba Optimizer App license manager";

	/**
	 * Status message when registring itself to controller licensing service
	 */
	private static final String PRODUCT_REGISTRATION_MSG = "Registering Aruba Optimizer App to controller licensing service";
	/**
	 * Status message when registration failed
	 */
	private static final String PRODUCT_REGISTRATION_ERR_MSG = "Registeration of Aruba Optimizer App to Controller licensing service failed";

	/**
	 * Status message when unregistring itself from controller licensing service
	 */
	private static final String PRODUCT_UNREGISTRATION_MSG = "Unregistering Aruba Optimizer App from Controller licensing service";
	/**
	 * Status message when unregistration failed
	 */
	private static final String PRODUCT_UNREGISTRATION_ERR_MSG = "Unregisteration of Aruba Optimizer App from Controller licensing service failed";

	/**
	 * The maximum concurrent user metric ID as defined in Vega.
	 */
	public static final short LYNC_USER_ID = 6;

	private static final Logger LOGGER = LoggerFactory.getLogger(VegaLicensingManager.class);

	/**
	 * The Vega component ID as defined in Controller.
	 */
	public static final short VEGA_PRODUCT_ID = 3;

	/**
	 * VegaLicensingManager component id.
	 */
	public static final String APP_COMPONENT_ID = VegaLicensingManager.class.getCanonicalName();
	
	/** App LyncQoS application id */
	private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

	/**
	 * The product metadata instance.
	 */
	protected LicenseProduct vegaProductLicense = null;

	/**
	 * The total licensed users count from controller.
	 */
	private Integer totalLicensedUsers = 0;
	
	/**
	 * Dynamic references are swapped by the bind and unbind methods below while the component
	 * runs; volatile makes each thread see the latest binding, or null after an unbind.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile LicenseService licenseService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LicenseComplianceService licenseComplianceService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile CoordinationService coordinationService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile LyncHAService lyncHAService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile HealthService healthService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appService;

	/**
	 * The concurrent user count map object coordinated across controllers
	 */
	protected DistributedMap<String, Integer> concurrentUserCountMap = null;

	/**
	 * The distributed namespace for Vega to obtain licensing information.
	 */
	private static final Namespace VEGA_LICENSE = Namespace.forReplicatedProcess(VegaLicensingManager.class);
	
	/**
	 * The single key under which the shared count is stored; activate, getMetricQtyLocal and
	 * setConcurrentUsers all use it.
	 */
	private final String CURRENT_USER_COUNT = "currentUserCount";
 
	/**
	 * Notified by the three license callbacks while they hold its monitor, and emptied on
	 * deactivate.
	 */
	private final ArrayList<VegaLicenseChangeListener> listeners = new ArrayList<VegaLicenseChangeListener>();

	/**
	 * The health monitor. This is registered with the Health service.
	 */
	private final HealthMonitor healthMonitor = new HealthMonitor(); 
	/**
	 * Called when this component's bundle is activated within Felix.
	 */
	@Activate
	public void activate() {
		LOGGER.info(ACTIVATE_MSG);
		// The map is fetched before the product is registered, so metric reads made through the
		// registered product find a map; if this call throws, the rest of activate is skipped.
		concurrentUserCountMap = coordinationService.getMap(VEGA_LICENSE);
		
		// Only the leader resets the count to 0, so a follower that activates does not wipe a
		// count already held in the shared map.
		if (lyncHAService.getRole() == SystemRole.LEADER) {
			concurrentUserCountMap.put(CURRENT_USER_COUNT, 0);
		}

		// Registration runs only when no product is set, so a product supplied earlier through
		// setVegaProductLicense skips both creation and registration.
		if (vegaProductLicense == null) {
			vegaProductLicense = createVegaProduct();
			try {
				LOGGER.info(PRODUCT_REGISTRATION_MSG);
				// A failure is logged and activation goes on, which leaves the product field set
				// even though registration did not succeed.
				licenseService.registerProduct(vegaProductLicense);
			} catch (NullPointerException e) {
				LOGGER.error(PRODUCT_REGISTRATION_ERR_MSG, e.getMessage());
			} catch (InvalidLicenseProductException e) {
				LOGGER.error(PRODUCT_REGISTRATION_ERR_MSG, e.getMessage());
			}
		}

		if (healthService != null) {
			// The monitor reports under APP_COMPONENT_ID, the same id used to remove it in
			// deactivate.
			healthService.addHealthMonitor(healthMonitor);
		}
	}

	/**
	 * Overridable factory, so a subclass can register a different product.
	 */
	protected VegaProduct createVegaProduct() {
		return new VegaProduct();
	}

	/**
	 * Deactivation callback.
	 */
	@Deactivate
	public void deactivate() {
		LOGGER.info(DEACTIVATE_MSG);
		
		if (vegaProductLicense != null) {
			try {
				LOGGER.info(PRODUCT_UNREGISTRATION_MSG);
				// Any exception is logged and swallowed, so the health update and cleanup below
				// still run.
				licenseService.unRegisterProduct(vegaProductLicense);
			} catch (Exception e) {
				LOGGER.error(PRODUCT_UNREGISTRATION_ERR_MSG, e.getMessage());
			}
		}
		/* Change health to critical */
		Application.State state = appService.state(APP_LYNCQOS_ID);
		// Critical health is reported only while the app is still ACTIVE, that is, when the
		// license component goes away but the app keeps running.
		if (state == Application.State.ACTIVE) {
			LOGGER.error(LIC_COMP_DEACTIVATED_HEALTH_MSG);
			healthService.updateHealth(APP_COMPONENT_ID,
					Health.critical(LIC_COMP_DEACTIVATED_HEALTH_MSG));
		}
		if (healthService != null) {
			healthService.removeHealthMonitor(APP_COMPONENT_ID);
    }
		// With the map gone, getMetricQtyLocal returns 0 and setConcurrentUsers drops its value,
		// because both catch the resulting exception.
		concurrentUserCountMap = null;
		listeners.clear();
	}

	@Override
	 public void licenseAdded(AppLicense lic) {
        EventLogUtils.logInfoEvent(String.format("License added for Aruba Optimizer App"), EventLogArea.LICENSE);
        LOGGER.info("License added for {}", "Aruba Optimizer App");
        // The counter is refreshed before listeners run, so a listener that reads
        // getTotalLicensedUsers sees the new total; each listener is told whether the added
        // license is a base license.
        updateLicenseCounter();
        if (listeners != null) {
			synchronized (listeners) {
				for (VegaLicenseChangeListener listener : listeners) {
					if (listener != null) {
						listener.licenseAdded(lic.isBase());
					}
				}
			}
        }
    }

	@Override
	public void licenseComplianceDataReady() {
		LOGGER.info("License compliance data ready");
		// Compliance data may not be available at activation, so the cached total is loaded here
		// once the controller signals it is ready.
		updateLicenseCounter();
	}

 	@Override
	public void licenseDeactivated(AppLicense appLicense) {
        EventLogUtils.logInfoEvent(String.format("License deactivated for Aruba Optimizer App"), EventLogArea.LICENSE);
        LOGGER.warn("A license for Aruba Optimizer App was deactivated");
        // Refreshed first, so listeners reacting to the deactivation see the reduced total.
        updateLicenseCounter();
        if (listeners != null) {
			synchronized (listeners) {
				for (VegaLicenseChangeListener listener : listeners) {
					if (listener != null) {
						listener.licenseDeavtivated();
					}
				}
			}
        }
	}

	@Override
	public void licenseExpired(AppLicense appLicense) {
        EventLogUtils.logInfoEvent(String.format("License expired for Aruba Optimizer App"), EventLogArea.LICENSE);
        LOGGER.warn("License for {} is expired", "Aruba Optimizer App");
        updateLicenseCounter();
        if (listeners != null) {
			synchronized (listeners) {
				for (VegaLicenseChangeListener listener : listeners) {
					if (listener != null) {
						listener.licenseExpired();
					}
				}
			}
        }
	}

	 /**
	  * A cached 0 is treated as not yet loaded, so each call queries the controller again for as
	  * long as it reports 0 licensed users.
	  */
	 @Override
	 public Integer getTotalLicensedUsers() {
	        // Initialize the local counter. If the local license compliance manager is not initialized
	        // (license compliance data is not ready yet, then update the license counter.
	        if (totalLicensedUsers.equals(0)) {
	            updateLicenseCounter();
	        }
	        return totalLicensedUsers;
	    }

	 /**
	  * Unlike getTotalLicensedUsers, this method always queries the controller, even when a
	  * nonzero total is cached.
	  */
	 public Integer getTotalLicensedUsersFromCtrl() {
        updateLicenseCounter();
        return totalLicensedUsers;
	 }

	/**
	 * Adds 20% rounded to the nearest whole user: 10 licenses give 10 + round(2.0) = 12, 7 give 7
	 * + round(1.4) = 8, and 13 give 13 + round(2.6) = 16.
	 */
	@Override
	public Integer getGraceExtension() {
        Integer licenses = getTotalLicensedUsers();
        return licenses + (int) Math.round((licenses * GRACE_PERCENTAGE));
	}
  
	public MetricQtyFinder getMetricQtyFinder() {
		return this;
	}

	/**
	 * Synchronized on this manager, like getConcurrentUsers and setConcurrentUsers, so a refresh
	 * never overlaps those calls. When the compliance service is unbound, the previous total is
	 * kept.
	 */
	private synchronized void updateLicenseCounter() {
        if (licenseComplianceService != null) {
            totalLicensedUsers = licenseComplianceService.getLicensedQty(VEGA_PRODUCT_ID, LYNC_USER_ID);
        } else {
            LOGGER.info("Failed to get licenseComplianceService during updateLicenseCounter");
        }
    }

	
	@Override
	public short id() {
		return LYNC_USER_ID;
	}

	@Override
	public String name() {
		return MAXIMUM_CONCURRENT_USERS;
	}

	/**
	 * Any exception from the map, including the one thrown when the map is null before activate or
	 * after deactivate, yields 0; only ServiceNotAvailableException is logged.
	 */
	@Override
	public int getMetricQtyLocal() {
		Integer userCount = null;
		try {
			userCount = (Integer) concurrentUserCountMap.get(CURRENT_USER_COUNT);
			LOGGER.info("concurrent User count: [{}]", userCount);
		} catch (Exception e) {
			if (e instanceof ServiceNotAvailableException) {
				LOGGER.warn("getMetricQtyLocal(), ServiceNotAvailableException [{}]", e.getLocalizedMessage());
			}
		}
		return (userCount != null ? userCount : 0);

	}

	@Override
	public int getMetricQtyTeam() {
		// The map holds one count shared across controllers, so the team quantity and the local
		// quantity are the same value.
		return getMetricQtyLocal();
	}

	@Override
	public synchronized Integer getConcurrentUsers() {
		return getMetricQtyLocal();
	}

	@Override
	public synchronized void setConcurrentUsers(Integer newValue) {
		LOGGER.info("set concurrent User count: [{}]", newValue);
		 try {
			concurrentUserCountMap.put(CURRENT_USER_COUNT, newValue);
		} catch (Exception e) {
			if (e instanceof ServiceNotAvailableException) {
				LOGGER.warn("setConcurrentUsers(),  ServiceNotAvailableException[{}]", e.getLocalizedMessage());
			}
		}
	}
	@Override
	public boolean isLicensed() {
		LOGGER.debug("Check if [{}] is licensed", "Aruba Optimizer App");
		if (licenseComplianceService == null) {
			LOGGER.error("Controller license compliance service is not available");
			return false;
		}
		return licenseComplianceService.isLicensed(VEGA_PRODUCT_ID);
	}
	
	@Override
	public void addListener(VegaLicenseChangeListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(VegaLicenseChangeListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns null when all five checked services are bound, and a message otherwise;
	 * healthService is not checked because it is the service receiving this report.
	 */
	private String areServicesHealthy() {
		String healthy = null;
		if (appService == null || lyncHAService == null || licenseComplianceService == null ||
				coordinationService == null || licenseService == null) {
			healthy = LIC_DEPENDENCY_MISSING_HEALTH_MSG;
		}
		return healthy;
	}
	 
	private void setCtrlLicComplSvcToNull() {
		licenseComplianceService = null;
	}
	
	public LicenseProduct getVegaProductLicense() {
		return vegaProductLicense;
	}
 
	public void setVegaProductLicense(LicenseProduct vegaProductLicense) {
		this.vegaProductLicense = vegaProductLicense;
	}

	protected void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	 protected void setLicenseComplianceService(LicenseComplianceService licenseComplianceService) {
		 this.licenseComplianceService = licenseComplianceService;
	 }
    
	 protected void setCoordinationService(CoordinationService coordinationService) {
		 this.coordinationService = coordinationService;
	 }
	 protected void setLyncHAService(LyncHAService lyncHAService) {
		 this.lyncHAService = lyncHAService;
	 }
	 protected void setHealthService(HealthService healthService) {
		 this.healthService = healthService;
	 }
	 protected void setAppService(AppService appService) {
		 this.appService = appService;
	 }

	 
	 public DistributedMap<String, Integer> getConcurrentUserCountMap() {
		 return concurrentUserCountMap;
	 }
	 
	 public void setConcurrentUserCountMap(
			 DistributedMap<String, Integer> concurrentUserCountMap) {
		 this.concurrentUserCountMap = concurrentUserCountMap;
	 }
	 public HealthMonitor getHealthMonitor() {
		 return healthMonitor;
	 }
  
	/**
	 * The bind and unbind pairs below keep each service field current. Each unbind clears the
	 * field only when the departing service is the one held, so a replacement bound before the old
	 * one is unbound is kept.
	 */
	protected void bindLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    protected void unbindLicenseService(LicenseService service) {
        if (licenseService == service) {
            licenseService = null;
        }
    }

	protected void bindLicenseComplianceService(LicenseComplianceService licenseComplianceService) {
        this.licenseComplianceService = licenseComplianceService;
    }

    protected void unbindLicenseComplianceService(LicenseComplianceService service) {
        if (licenseComplianceService == service) {
        	licenseComplianceService = null;
        }
    }
    
	protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (coordinationService == service) {
        	coordinationService = null;
        }
    }
    
	protected void bindLyncHAService(LyncHAService lyncHAService) {
        this.lyncHAService = lyncHAService;
    }

    protected void unbindLyncHAService(LyncHAService service) {
        if (lyncHAService == service) {
        	lyncHAService = null;
        }
    }
    
    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if (healthService == service) {
        healthService = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (appService == service) {
        appService = null;
        }
    }

	 /**
	   * Health Monitor
	   *
	   */
	  class HealthMonitor implements HealthMonitorable {
		  @Override
		  public String id() {
			  return  APP_COMPONENT_ID;
		  }
		  
		  @Override
		  public Health health() {
			  String healthMsg = null;
			  healthMsg = areServicesHealthy();
			  if (healthMsg == null || healthMsg.length() == 0) {
				  return Health.healthy();
			  } else {
				  return Health.critical(healthMsg);
			  }
		  }
	  }
    
	/**
	 * LicenseProduct implementation.
	 *
	 */
	protected class VegaProduct implements LicenseProduct {


		/**
		 * Holds only the enclosing manager, so the controller reads the concurrent-user metric
		 * from getMetricQtyLocal and getMetricQtyTeam.
		 */
		private final List<LicenseMetric> metrics = new ArrayList<LicenseMetric>();

		public VegaProduct() {
			this.metrics.add(VegaLicensingManager.this);
		}

		@Override
		public LicenseChangeListener getLicenseChangeListener() {
			return VegaLicensingManager.this;
		}

		@Override
		public List<LicenseMetric> getProductMetrics() {
			return this.metrics;
		}

		@Override
		public short id() {
			// Also passed to the compliance service in updateLicenseCounter and isLicensed, so the
			// registered product and the license lookups use the same id.
			return VEGA_PRODUCT_ID;
		}

		@Override
		public String name() {
			return "Aruba Optimizer App";
		}

		@Override
		public short getProductPreRequisite() {
			return 1;
		}

	}
}
