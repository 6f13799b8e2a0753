/*
 * Keeps a registry of gateways, each keyed by its dpid, in three places: the database behind the
 * query service, a coordination-service distributed map, and a static local map. Activation
 * registers a Gateway serializer, opens the distributed map, attaches a listener and loads the
 * database rows into the local map. Only a node whose HA role is LEADER also clears and rewrites
 * the distributed map. Register and unregister write the database first and then the distributed
 * map. After activation the local map changes only through the listener, and only while the
 * application is ACTIVE. Reads come from the local map or straight from the database.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.dao.api.GatewayQueryService;
import com.hp.lyncqos.model.Gateway;
import com.hp.lyncqos.model.dto.GatewayRegistrationError;
import com.hp.lyncqos.model.dto.GatewayRegistrationReason;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(enabled = true)
@Service
public class GatewayRegistrationManager implements GatewayRegistrationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayRegistrationManager.class);
	/**
	 * The listener checks this application id and drops events unless the application is ACTIVE.
	 */
	private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile GatewayQueryService gatewayQueryService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile  LyncHAService  haSvc;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile  AppService  appService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile CoordinationService coordinationService;

	/**
	 * Static, so every instance of this class shares it. Keyed by dpid, so two gateways with the
	 * same dpid keep only the last one put. The synchronized wrapper guards single calls, but
	 * iterating its values needs a lock on the map itself, as getAllGateways takes.
	 */
	private static volatile Map<String, Gateway> gatewayCache = Collections.synchronizedMap(new HashMap<String, Gateway>());

	/**
	 * Cluster-wide copy of the same dpid-to-gateway entries. It is assigned in activate and stays
	 * null until then.
	 */
	DistributedMap<String, Gateway> gatewayDistCache;
	private static final String GATEWAY_MAP = "GATEWAY_MAP";
	private static final Namespace NAMESPACE_GATEWAY_MAP = Namespace.valueOf(GATEWAY_MAP);

	/**
	 * Registered on the distributed map in activate and unregistered in deactivate.
	 */
	final EntryListener<String, Gateway> cacheListener = new GatewayCacheListener();

	/**
	 * Reads one Java-serialized object from the stream and casts it to Gateway. The serializer
	 * built from it is registered in activate so the distributed map can carry Gateway values.
	 */
	private static final StandardSerializer.ReadStrategy<Gateway> gatewaySerializingStratergy =
			new StandardSerializer.ReadStrategy<Gateway>() {

				@Override
				public Gateway read(final ObjectInputStream gateway) throws ClassNotFoundException, IOException {
					return (Gateway) gateway.readObject();
				}

			};

			final Serializer<Gateway> gatewaySerializer =
					StandardSerializer.getInstance(gatewaySerializingStratergy);

			/**
			 * The serializer is registered before the map is fetched, and the listener before
			 * loadCache, so puts made while loading already reach the listener. Any failure is
			 * logged with its cause. Only a failure to get the distributed map is rethrown, so the
			 * component does not become active without it; otherwise it stays active with a
			 * possibly empty or partial cache.
			 */
			@Activate
			public void activate() {
				LOGGER.info("Activating GatewayManager");

				try {
					coordinationService.registerSerializer(gatewaySerializer, Gateway.class);
					gatewayDistCache = coordinationService.getMap(NAMESPACE_GATEWAY_MAP);
					gatewayDistCache.register(cacheListener);
					this.loadCache();
				} catch (Exception e) {
					LOGGER.error("Could not create the gatewat local cache.", e);
					if (gatewayDistCache == null) {
						throw new IllegalStateException("Could not create the gateway local cache.", e);
					}
				}
			}

			@Deactivate
			public void deactivate() {
				LOGGER.info("Deactivating GatewayManager");

				try {
					// Undoes the activate steps in reverse order. A failure is logged without its
					// cause.
					gatewayDistCache.unregister(cacheListener);
					coordinationService.unregisterSerializer(Gateway.class);
				} catch (Exception e) {
					LOGGER.error("Unable to unregister listener and serializer for Gateway dist cache");
				}
			}

			@Override
			public List<Gateway> getAllGateways(boolean useCache) throws Exception {
				final List<Gateway> servers = new ArrayList<Gateway>();
				// With useCache this is the live values view of the static map; otherwise it is a
				// fresh list read from the database.
				final Collection<Gateway> gateways = useCache ? gatewayCache.values() : this.getAllGatewaysFromDb();

				// Holding the map's lock while copying stops listener puts from changing the
				// values view mid-iteration. The returned list is a copy and does not follow later
				// cache changes.
				synchronized (gatewayCache) {
					for (Gateway server : gateways) {
						servers.add(server);
					}
				}

				return servers;
			}

			@Override
			public List<GatewayRegistrationError> register(List<Gateway> gatewayList) {
				List<GatewayRegistrationError> errors = new ArrayList<GatewayRegistrationError>();

				// Locking on this makes register and unregister calls on the same instance run one
				// at a time.
				synchronized (this) {
					for (Gateway gateway : gatewayList) {
						try {
							// The database insert runs first, so if it throws, the distributed map
							// is untouched and the gateway appears only in the error list. Each
							// gateway is tried on its own, so one failure does not stop the rest.
							gatewayQueryService.createAddGatewayQuery(gateway);
							gatewayDistCache.put(gateway.getDpid(), gateway);
						} catch (Exception e) {
							GatewayRegistrationReason reason = GatewayRegistrationError.parseReason(e.getMessage());
							GatewayRegistrationError error = new GatewayRegistrationError(gateway.getDpid(), gateway.getPort(), gateway.getIpAddress(), gateway.getSubnet(), reason);
							errors.add(error);
							LOGGER.error("Error processing Gateway {}, reason: {}", error.getIpAddress(), e.getMessage());
						}
					}
				}
				// An empty list means every gateway was stored.
				return errors;
			}

			@Override
			public boolean unregister(List<Gateway> gatewayList) {
				boolean batchOperationResult = true;

				synchronized (this) {
					try {
						// The first exception ends the loop. For example, with three gateways and
						// a failure on the second, the first is deleted, the third is never tried,
						// and false is returned.
						for (Gateway gateway : gatewayList) {
							// Looks up a database row matching all four fields. If one is found,
							// its stored dpid is the distributed-map key; otherwise the given dpid
							// is.
							Gateway server = this.getGateway(gateway.getDpid(), gateway.getPort(), gateway.getIpAddress(), gateway.getSubnet());
							gatewayQueryService.createDeleteGatewayQuery(gateway);
							gatewayDistCache.remove(server != null ? server.getDpid() : gateway.getDpid());
						}
					} catch (Exception e) {
						LOGGER.error("Error unregistering Gateways, remaining gateways skipped: {}", e.getMessage(), e);
						batchOperationResult = false;
					}
				}

				return batchOperationResult;
			}

			@Override
			public Gateway getGatewayByIpAddress(IpAddress ip, boolean useCache) throws Exception {
				for (Gateway gateway : this.getAllGateways(useCache)) {
					Subnet subnet = Subnet.valueOf(String.format("%s/%s", gateway.getIpAddress(), gateway.getSubnet()));

					if ( subnet.contains(ip) ) {
						return gateway;
					}
				}

				return null;
			}

			protected List<Gateway> getAllGatewaysFromDb() throws Exception {
				List<Gateway> gateways = null;

				gateways = gatewayQueryService.createFindGatewayQuery();

				return gateways;
			}

			private void loadCache() throws Exception {

				List<Gateway> gateways = null;

				try {
					gateways = this.getAllGatewaysFromDb();

					gatewayCache.clear();
					for (Gateway gateway : gateways) {
						gatewayCache.put(gateway.getDpid(), gateway);
					}

					// A follower leaves the distributed map as it finds it. The leader clears and
					// rewrites the map from the database, and those puts also reach the listener.
					if ( haSvc.getRole() == SystemRole.LEADER ) {
						gatewayDistCache.clear();
						for (Gateway gateway : gateways) {
							gatewayDistCache.put(gateway.getDpid(), gateway);
						}

					}
				} catch (Exception e) {
					// Any failure in the block, including from the distributed map, is rethrown as
					// a DB error; activate catches it and logs it.
					LOGGER.error("Error in querying DB for getting Gateways!");
					throw new Exception("DB Error - Failed to get Gateways.", e);
				}
			}

			/**
			 * Reads the whole table on every call. Dpid and IP are compared ignoring case, port
			 * and subnet by int value, and null is returned when no row matches.
			 */
			protected Gateway getGateway(String dpid, int port, String ipAddress, int subnet) throws Exception {
				List<Gateway> gatewayList = this.getAllGatewaysFromDb();

				for (Gateway entry : gatewayList) {
					if (entry.getDpid().equalsIgnoreCase(dpid) && 
							entry.getPort().intValue() == port && 
							entry.getIpAddress().equalsIgnoreCase(ipAddress) &&
							entry.getSubnet().intValue() == subnet) {

						return entry;
					}
				}

				return null;
			}

			/**
			 * These setters and the bind/unbind pairs below write the same volatile fields. Unbind
			 * clears a field only when the departing service is the one held, so a replacement
			 * bound earlier is kept.
			 */
			protected void setGatewayQueryService(GatewayQueryService gatewayQueryService) {
				this.gatewayQueryService = gatewayQueryService;
			}

			protected void setHaSvc(LyncHAService haSvc) {
			    this.haSvc = haSvc;
			}

			protected void setAppService(AppService appService) {
				this.appService = appService;
			}

			protected void setCoordinationService(CoordinationService coordinationService) {
				this.coordinationService = coordinationService;
			}

			protected void bindGatewayQueryService(GatewayQueryService gatewayQueryService) {
				this.gatewayQueryService = gatewayQueryService;
			}

			protected void unbindGatewayQueryService(GatewayQueryService service) {
				if (this.gatewayQueryService == service) {
					this.gatewayQueryService = null;
				}
			}

			protected void bindHaSvc(LyncHAService haSvc) {
				this.haSvc = haSvc;
			}

			protected void unbindHaSvc(LyncHAService service) {
				if (this.haSvc == service) {
					this.haSvc = null;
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

			protected void bindCoordinationService(CoordinationService coordinationService) {
				this.coordinationService = coordinationService;
			}

			protected void unbindCoordinationService(CoordinationService service) {
				if (this.coordinationService == service) {
					this.coordinationService = null;
				}
			}

			private class GatewayCacheListener implements EntryListener<String, Gateway> {

				@Override
				public void added(EntryEvent<String, Gateway> entry) {
					// Events that arrive while the application is not ACTIVE are dropped. The
					// local map can then lag the distributed map until the next loadCache.
					if ( appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
						return;
					}

					gatewayCache.put(entry.getValue().getDpid(), entry.getValue());
				}

				@Override
				public void removed(EntryEvent<String, Gateway> entry) {
					if ( appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
						return;
					}

					// The key comes from the removed entry's old value.
					gatewayCache.remove(entry.getOldValue().getDpid());
				}

				/**
				 * Updated events are ignored, so replacing the value under an existing key leaves
				 * the local entry unchanged.
				 */
				@Override
				public void updated(EntryEvent<String, Gateway> entry) {

				}
			}
}
