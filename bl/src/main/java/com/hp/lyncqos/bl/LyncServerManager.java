package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.bl.team.TeamConfigEvent;
import com.hp.lyncqos.dao.api.LyncServerQueryService;
import com.hp.lyncqos.model.LyncServerEvent;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerRegistrationError;
import com.hp.lyncqos.model.dto.LyncServerRegistrationReason;

import java.util.ArrayList;
import java.util.Collections;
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
 * LyncServerManager is the plugin for the administration of Front End (FE) Servers.
 * The data communication for database handling is performed through the LyncServerQueryService.
 */
@Component(enabled = true)
@Service
public class LyncServerManager implements LyncServerRegistrationService {

    /**
    * Slf4j Logger.
    */
	private final static Logger LOGGER = LoggerFactory.getLogger(LyncServerManager.class);
 
/**
*Persistence service for Skype for Business server configuration.
* @see LyncServerQueryService.
*/
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncServerQueryService lyncServerQueryService;
 
	/**
	 * LyncServers listeners.
	 */
	private List<LyncServerEventListener> listeners = Collections.synchronizedList(new ArrayList<LyncServerEventListener>());
	
	/**
	 * Lync HA Service.
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService haSvc;

	
	
	
	@Activate
	public void activate() {
		LOGGER.info("Activating Skype for Business ServerManager");

	}
	
	@Deactivate
	public void deactivate() {
		LOGGER.info("Deactivating Skype for Business ServerManager");
	}


	/**
     * Bind lyncServerQueryService
     * @param service LyncServerQueryService
     */
    protected void bindLyncServerQueryService(LyncServerQueryService service) {
    	lyncServerQueryService = service;
    	
    }

    /**
     * Unbind lyncServerQueryService
     * @param service LyncServerQueryService
     */
    protected void unbindLyncServerQueryService(LyncServerQueryService service) {
   		// Clear only when the departing instance is the one held; with a dynamic reference a
   		// replacement can be bound before the old one is unbound, and clearing unconditionally
   		// would drop the new service.
   		if (lyncServerQueryService == service) {
   			lyncServerQueryService = null;
   		}
    }
 
	
	/**
	 * Retrieves Skype for Business Server configuration by IP Address.
	 * @param ipAddress Skype for Business Server IP address
	 * @return the server to retrieve
	 * @throws Exception exception
	 */
	LyncServerDTO getLyncServerByIpAddress(String ipAddress) throws Exception {

		// Linear scan over every stored server, matching the IP case-insensitively. The first
		// match wins, and null is returned when none matches.
		List<LyncServerDTO> lyncServers = getAllLyncServers();
		for (LyncServerDTO server: lyncServers) {
			if (server.getIpAddress().equalsIgnoreCase(ipAddress)) {
				return server;
			}
		}

    	return null;
		
	}
	
	/**
	 * Retrieves list of all Skype for Business servers from persistence layer.
	 * @return list of Skype for Business servers
	 * @throws Exception exceptions
	 */
	@Override
    public List<LyncServerDTO> getAllLyncServers() throws Exception {
		return lyncServerQueryService.getAllLyncServers();
    }
	
 

	/**
	 * Add(s) lync server(s).
	 * @param dtos List of Skype for Business Server DTOs 
	 * @return list of registration error.
	 */
	public List<LyncServerRegistrationError> register(List<LyncServerDTO> dtos) {
		// Failures are collected per DTO so that one bad entry does not stop the rest of the
		// batch.
		List<LyncServerRegistrationError> errors = new ArrayList<LyncServerRegistrationError>();
		
		for (LyncServerDTO dto: dtos) {
			try {
				// A false result is only logged at debug level and adds no error entry. Only a
				// thrown exception produces a registration error.
				boolean isSuccess = lyncServerQueryService.addLyncServer(dto);
				if (isSuccess && null != listeners) {
					// when teamed, publish the FE Server add event
					// to the other team members
					if (haSvc.isTeamed()) {
						// Order matters: persist first, then publish to the team, then notify
						// local listeners. Peers and listeners only hear about servers that were
						// actually stored.
						TeamConfigEvent event = new TeamConfigEvent();
						event.setType(TeamConfigEvent.Type.FE_SERVER_CONFIG_ADD);
						event.setLyncServerDto(dto);
						haSvc.publish(event);
						LOGGER.info("published add Skype for Business Front End Server event dto {}", dto.toString());
					}
					
					// Local listeners are notified whether or not the node is teamed.
					addLyncServer(dto);
				} else {
					LOGGER.debug("Skype for Business Server [{}] add failed", dto.getIpAddress());
				}
			} catch (Exception e) {
				// The reason is derived from the exception message text, so the message wording
				// decides the reported reason.
				LyncServerRegistrationReason reason = LyncServerRegistrationError.parseReason(e.getMessage());
				LyncServerRegistrationError error = new LyncServerRegistrationError(dto.getIpAddress(), reason);
				errors.add(error);
				LOGGER.error("Error processing Skype for Business Server {}, reason: {}", error.getIpAddress(), e.getMessage());
			}
		}
		
		return errors;
	}


	/**
	 * Notify all listeners of add Skype for Business Server event.
	 * @param dto Skype for Business Server dto
	 *
	 */
	@Override
	public void addLyncServer(LyncServerDTO dto) {

		// Listeners receive only the event type and the IP address, never the full DTO.
		for (LyncServerEventListener listener: new ArrayList<LyncServerEventListener>(listeners)) {
			listener.handleLyncServerEvent(LyncServerEvent.ADDED, dto.getIpAddress());
		}
		
	}

	
    /**
     * Removes server from cluster.
     * @param dtos list of servers that should be removed
     * @return boolean answer
     */
    public boolean unregister(List<LyncServerDTO> dtos) {
    	boolean batchOperationResult = true;
    	
    
        // The try wraps the whole loop. A RuntimeException stops the remaining DTOs, servers
        // already deleted stay deleted, and the result is false. Deletes that return false still
        // leave the result true.
        try {
        	for (LyncServerDTO dto : dtos) {
		        // delete the FE Server from the persistence layer
		    	// and notify the listeners on success
	        	boolean isSuccess = lyncServerQueryService.deleteLyncServer(dto);
	        	if (isSuccess && null != listeners) {
					// when teamed, publish the FE Server delete event
					// to the other team members
					if (haSvc.isTeamed()) {
						TeamConfigEvent event = new TeamConfigEvent();
						event.setType(TeamConfigEvent.Type.FE_SERVER_CONFIG_DELETE);
						event.setLyncServerDto(dto);
						haSvc.publish(event);
						LOGGER.info("published delete Skype for Business Front End Server event dto {}", dto.toString());
					}
					
		        	removeLyncServer(dto);	
	        	} else {
					LOGGER.debug("Skype for Business Server [{}] remove failed", dto.getIpAddress());
	        	}
        	}
        } catch (RuntimeException e) {
        	batchOperationResult = false;
        }

        return batchOperationResult;
    }

	
	/**
	 * removeLyncServer notify listeners of remove event.
	 * 
	 * @param dto Skype for Business Server DTOs
	 *
	 */
	@Override
	public void removeLyncServer(LyncServerDTO dto) {

		for (LyncServerEventListener listener: new ArrayList<LyncServerEventListener>(listeners)) {
			listener.handleLyncServerEvent(LyncServerEvent.REMOVED, dto.getIpAddress());
		}
		
	}

	/**
	 * updates Skype for Business Server status.
	 * @param dto Skype for Business Server dto
	 * @return Skype for Business Server dto
	 * @throws Exception exceptions
	 */
	@Override
	public LyncServerDTO updateLyncServerStatus(LyncServerDTO dto)
			throws Exception {
		
		// Returns null when no stored server matches the IP. Listeners are not notified of status
		// changes.
		LyncServerDTO server = getLyncServerByIpAddress(dto.getIpAddress());
		if (server == null) {
			return null;
		}


		// Only the IP and the new status are carried over; other fields of the stored server are
		// not copied into the DTO that is written back.
		LyncServerDTO newLyncServer = new LyncServerDTO();
		newLyncServer.setIpAddress(server.getIpAddress());
		newLyncServer.setStatus(dto.getStatus());
		
    	lyncServerQueryService.addLyncServer(newLyncServer);    
		return newLyncServer;
	}

	/**
	 * Adds a listener if it is not registered yet.
	 * @param listener LyncServerEventListener
	 */
	@Override
	public void addListener(LyncServerEventListener listener) {
		
		// The check keeps the list free of duplicates, so each listener is notified once per
		// event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	
	/**
	 * Removes a registered listener.
	 * @param listener LyncServerEventListener
	 */
	@Override
	public void removeListener(LyncServerEventListener listener) {
		
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
    /**
     * Set lyncHaService
     * @param haSvc LyncHAService
     */
    protected void setHaSvc(LyncHAService haSvc) {
    	// Same effect as bindHaSvc.
    	this.haSvc = haSvc;
    	
    }

	/**
	 * 
	 * @param haSvc Lync HA service
	 */
	protected void bindHaSvc(LyncHAService haSvc) {
		this.haSvc = haSvc;
	}

	/**
	 * 
	 * @param service Lync HA service
	 */
	protected void unbindHaSvc(LyncHAService service) {
		// Same identity check as in unbindLyncServerQueryService.
		if (haSvc == service) {
			haSvc = null;
		}
	}


}
