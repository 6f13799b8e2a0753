/*
 * Keeps the registered SDN managers in three places: the database through
 * LyncSDNManagerQueryService, a cluster-wide DistributedMap, and a static local map. register,
 * unregister and status updates write the database first and then the distributed map. The local
 * map is filled from the database at activation; after that it changes only through
 * ServerCacheListener, which copies distributed-map events into it while the application is
 * active. getAllLyncSDNManagers and cached lookups read the local map, and other lookups query the
 * database. At activation the leader also resets the distributed map to the database contents.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.dao.api.LyncSDNManagerQueryService;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerRegistrationError;
import com.hp.lyncqos.model.dto.LyncServerRegistrationReason;
import com.hp.lyncqos.model.dto.LyncServerStatus;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
public class LyncSDNRegistrationManager implements LyncSDNManagerRegistrationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LyncSDNRegistrationManager.class);
	private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncSDNManagerQueryService lyncSDNManagerQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService lyncHAService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile AppService appService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile CoordinationService coordinationService;

	/**
	 * Static, so every instance of this class in the JVM shares it; the concurrent map lets
	 * readers iterate while listener events write.
	 */
	private static volatile Map<String, LyncServerDTO> serverCache = new ConcurrentHashMap<String, LyncServerDTO>();

	DistributedMap<String, LyncServerDTO> serverDistCache;

	private static final String SERVER_MAP = "SERVER_MAP";

	private static final Namespace NAMESPACE_SERVER_MAP = Namespace.valueOf(SERVER_MAP);

	/**
	 * Registered on the distributed map at activation and unregistered at deactivation; the same
	 * instance must be passed both times.
	 */
	final EntryListener<String, LyncServerDTO> cacheListener = new ServerCacheListener();

	/**
	 * Reads a value back by casting the deserialized object to LyncServerDTO; the serializer built
	 * from it is registered for that class at activation.
	 */
	private static final StandardSerializer.ReadStrategy<LyncServerDTO> serverSerializingStratergy = new StandardSerializer.ReadStrategy<LyncServerDTO>() {

      @Override
      public LyncServerDTO read(final ObjectInputStream in) throws ClassNotFoundException, IOException {
          return  ((LyncServerDTO) in.readObject());
      }
    };

    final Serializer<LyncServerDTO> serverSerializer = StandardSerializer.getInstance(serverSerializingStratergy);

	@Activate
	public void activate() {
		LOGGER.info("Activating Skype for Business SDNRegistrationManager");
		try {
		    // The serializer is registered before the map is obtained so its values can be read
		    // and written. A failure at any step is logged, and the later steps of this block are
		    // skipped. Without the map, activation fails.
		    coordinationService.registerSerializer(serverSerializer, LyncServerDTO.class);
		    serverDistCache = coordinationService.getMap(NAMESPACE_SERVER_MAP);
			serverDistCache.register(cacheListener);
			loadCache();
		}
		catch(Exception e) {
			LOGGER.error("Could not create sdn manager cache.", e);
			if (serverDistCache == null) {
				// If the map was obtained but registering the listener or loading the cache
				// failed, activation still succeeds, with only the logged error.
				throw new IllegalStateException("Could not create sdn manager cache.", e);
			}
		}
	}

	@Deactivate
	public void deactivate() {
		LOGGER.info("Deactivating Skype for Business SDNRegistrationManager");
		try{
			// Both steps share one try, so a failure to unregister the listener also skips
			// unregistering the serializer.
			serverDistCache.unregister(cacheListener);
			coordinationService.unregisterSerializer(LyncServerDTO.class);
		}
		catch(Exception e) {
			LOGGER.error("Unable to unregister listener and serializer for Server dist cache");
		}
			
	}

	/**
	 * Reads from the database rather than the local map, so a manager stored by another node is
	 * found even if its event has not yet reached this node. Returns null when no IP matches.
	 */
	public LyncServerDTO getLyncSDNManagerByIp(String ipAddress) throws Exception {
		LyncServerDTO server = getLyncServerByIpAddress(ipAddress, false);
		if (server == null)
			return null;
		return server;
	}

	/**
	 * Builds a new list from the local map's values, so callers can change the list without
	 * touching the cache; the DTO objects in it are the cached ones.
	 */
	@Override
	public List<LyncServerDTO> getAllLyncSDNManagers() throws Exception {
		List<LyncServerDTO> servers = new ArrayList<LyncServerDTO>();
		for(String key : serverCache.keySet())
			servers.add(serverCache.get(key));
		return servers;
	}

	/**
	 * Handles each DTO on its own: a failure becomes an error entry and the remaining DTOs are
	 * still processed. Example: for three DTOs where the second is rejected, the first and third
	 * are stored, and the result holds one error with the second's IP and a reason parsed from the
	 * exception message. A null status is set to UNKNOWN before saving, which changes the caller's
	 * DTO.
	 */
	public List<LyncServerRegistrationError> register(List<LyncServerDTO> dtos) {
		List<LyncServerRegistrationError> errors = new ArrayList<LyncServerRegistrationError>();
		synchronized (this) {
			for (LyncServerDTO dto : dtos) {
				try {
					if (dto.getStatus() == null)
						dto.setStatus(LyncServerStatus.UNKNOWN);
					lyncSDNManagerQueryService.addSDNManager(dto);
					serverDistCache.put(dto.getIpAddress(), dto);
				} catch (Exception e) {
					LyncServerRegistrationReason reason = LyncServerRegistrationError.parseReason(e.getMessage());
					LyncServerRegistrationError error = new LyncServerRegistrationError(dto.getIpAddress(), reason);
					errors.add(error);
					LOGGER.error("Error processing Skype for Business SDNManager {}, reason: {}", error.getIpAddress(),
							e.getMessage());
				}
			}
		}
		return errors;
	}

	/**
	 * Looks each address up in the database, then deletes it from the database and from the
	 * distributed map. The first exception, including one caused by an address that matches no
	 * manager, ends the loop and returns false; managers removed before it stay removed.
	 */
	public boolean unregister(List<LyncServerDTO> dtos) {
		boolean batchOperationResult = true;
		synchronized (this) {
			try {
				for (LyncServerDTO dto : dtos) {
					LyncServerDTO server = getLyncServerByIpAddress(dto.getIpAddress(), false);
					lyncSDNManagerQueryService.deleteSDNManager(server);
					serverDistCache.remove(server.getIpAddress());
				}
			} catch (Exception e) {
				batchOperationResult = false;
			}
		}
		return batchOperationResult;
	}

	/**
	 * Looks the manager up in the local map and returns null if it is absent. Otherwise it writes
	 * a new DTO holding only the IP and the new status, and returns the cached object it found
	 * rather than the new one. The nested synchronized block takes the monitor the method already
	 * holds, which Java allows.
	 */
	@Override
	synchronized public LyncServerDTO updateLyncSDNManagerStatus(LyncServerDTO dto) throws Exception {
		synchronized (this) {
			LyncServerDTO server = getLyncServerByIpAddress(dto.getIpAddress(), true);
			if (server == null)
				return null;
			LyncServerDTO newLyncServer = new LyncServerDTO();
			newLyncServer.setIpAddress(server.getIpAddress());
			newLyncServer.setStatus(dto.getStatus());
			lyncSDNManagerQueryService.udateSDNManager(newLyncServer);
			serverDistCache.put(newLyncServer.getIpAddress(), newLyncServer);
			return server;
		}
	}

	public LyncServerDTO getServerByIp(String remoteAddr, boolean useCache) throws Exception {
		return getLyncServerByIpAddress(remoteAddr, useCache);
	}

	/**
	 * A failed query leaves the local map as it was, because it is cleared only after the query
	 * succeeds. Any failure, from the query or from the distributed map, is rethrown as a new
	 * Exception, which activate catches and logs.
	 */
	private void loadCache() throws Exception {
		List<LyncServerDTO> servers = null;
		try {
			servers = getAllServers();
			serverCache.clear();
			for (LyncServerDTO sdnMgr : servers) {
				serverCache.put(sdnMgr.getIpAddress(), sdnMgr);
			}
			// Only the leader rewrites the distributed map; followers keep the cluster copy.
			if(lyncHAService.getRole() == SystemRole.LEADER) {
				serverDistCache.clear();
				for (final LyncServerDTO sdnMgr : servers) {
					serverDistCache.put(sdnMgr.getIpAddress(), sdnMgr);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error in querying DB for getting SDN Managers!");
			throw new Exception("DB Error - Failed to get SDN Managers.");
		}
	}

	protected List<LyncServerDTO> getAllServers() throws Exception {
		return lyncSDNManagerQueryService.getAllSDNManager();
	}

	/**
	 * Matches the IP without regard to case and returns the first match, or null. With useCache it
	 * searches the local map; otherwise every manager is read from the database on each call.
	 */
	protected LyncServerDTO getLyncServerByIpAddress(String ipAddress, boolean useCache) throws Exception {
		Collection<LyncServerDTO> servers;
		if (useCache)
			servers = serverCache.values();
		else
			servers = getAllServers();
		for (LyncServerDTO server : servers) {
			if (server.getIpAddress().equalsIgnoreCase(ipAddress)) {
				return server;
			}
		}
		return null;
	}

	protected void setLyncSDNManagerQueryService(LyncSDNManagerQueryService lyncSDNManagerQueryService) {
		this.lyncSDNManagerQueryService = lyncSDNManagerQueryService;
	}

	protected void setLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void setAppService(AppService appService) {
		this.appService = appService;
	}
	
    protected void setCoordinationService(final CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }


	protected void bindLyncSDNManagerQueryService(LyncSDNManagerQueryService lyncSDNManagerQueryService) {
		this.lyncSDNManagerQueryService = lyncSDNManagerQueryService;
	}

	protected void unbindLyncSDNManagerQueryService(LyncSDNManagerQueryService service) {
		if (this.lyncSDNManagerQueryService == service) {
			this.lyncSDNManagerQueryService = null;
		}
	}

	protected void bindLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void unbindLyncHAService(LyncHAService service) {
		if (this.lyncHAService == service) {
			this.lyncHAService = null;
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
	
    protected void bindCoordinationService(final CoordinationService coordinationService) {
		this.coordinationService = coordinationService;
	}

	protected void unbindCoordinationService(final CoordinationService service) {
		if (this.coordinationService == service) {
			this.coordinationService = null;
		}
	}
	
	/**
	 * Mirrors distributed-map events into the local map. Events that arrive while the application
	 * is not ACTIVE are dropped and are not replayed here.
	 */
	private class ServerCacheListener implements EntryListener<String, LyncServerDTO> {

		public void added(EntryEvent<String, LyncServerDTO> entry) {
			if(appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;}
			serverCache.put(entry.getValue().getIpAddress(), entry.getValue());
		}

		public void removed(EntryEvent<String, LyncServerDTO> entry) {
			if(appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;}
			// The key comes from the old value, which is the entry as it was before removal.
			serverCache.remove(entry.getOldValue().getIpAddress());
		}
				
		public void updated(EntryEvent<String, LyncServerDTO> entry) {
			if(appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;}
			serverCache.put(entry.getValue().getIpAddress(), entry.getValue());
		}
	}

}
