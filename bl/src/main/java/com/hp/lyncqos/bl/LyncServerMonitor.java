/*
 * Polls every registered Skype for Business server on a fixed schedule and turns connection
 * results into stored statuses and event-log entries. Binding the registration service calls init,
 * which builds a LyncServerStatusMonitor and schedules it on a scheduled executor. Each run does
 * work only when the HA service reports this node as LEADER. It probes each server from a
 * short-lived pool, writes every result back through the registration service, and keeps the last
 * status per IP in serverLastStatus so that only changes are logged.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerMonitorService;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerStatus;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
 * The LyncServerMonitor is responsible for polling all Skype for Business Servers and updating
 * their status respectively.
 */
@Component(enabled = true)
@Service
public class LyncServerMonitor implements LyncServerMonitorService {
    /**
     * Seconds between the end of one scan and the start of the next, because init uses
     * scheduleWithFixedDelay; a slow scan pushes the next one back rather than overlapping it.
     */
    private static final int INTER_SCAN_DELAY = 10;
    private static final int SCAN_INITIAL_DELAY = 1;
    private static final int LYNC_SERVER_MANAGER_SCAN_PORT = 9333;
    /**
     * Passed to Socket.connect as its timeout, so it is in milliseconds: a server that has not
     * accepted within 300 ms counts as DOWN.
     */
    private static final int SCAN_TIMEOUT = 300;
    /**
     * Sizes both the scheduled pool and the per-scan probe pool. With 20 probe threads and a 300
     * ms timeout, 40 silent servers take about two rounds, roughly 600 ms.
     */
    private static final int PORT_SCAN_THREAD_POOL_SIZE = 20;
	private final static Logger LOGGER = LoggerFactory.getLogger(LyncServerMonitor.class);

	/**
	 * Keeps a record of the last status reported by each Skype for Business server.
	 */
	protected Hashtable<String, LyncServerStatus> serverLastStatus ;
	
	// system event log
	private static final String UNREACHABLE_TEMPLATE = "Skype for Business Server IP [%s] is unreachable.";
	/**
	 * DOWN and UNREACHEABLE both reuse UNREACHABLE_TEMPLATE; only UP uses this one.
	 */
	private static final String REACHABLE_TEMPLATE = "Skype for Business Server IP [%s] is reachable.";

	
	
	/**
	 * Skype for Business server manager component.
	 */
    @Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncServerRegistrationService lyncServerRegistrationService;
    
	/**
	 * Lync HA service.
	 */
    @Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LyncHAService lyncHAService;

    /**
     * Scheduling executor
     */
    protected ScheduledExecutorService executor;

    /**
     * Monitor service
     */
    protected LyncServerStatusMonitor serverMonitor;	
	

	@Activate
	public void activate() {

		LOGGER.info("Activate Skype for Business ServerMonitor");
		// A fresh map drops every baseline, so the first scan after activation records statuses
		// without logging any change.
		serverLastStatus = new Hashtable<String, LyncServerStatus>();
	}
	
	
	@Deactivate
	public void deactivate() {
		// shutdownNow interrupts a scan in progress; run watches for that through
		// Thread.interrupted and the InterruptedException handler.
		executor.shutdownNow();
		LOGGER.info("Deactivate Skype for Business ServerMonitor");
	}
	
	
	
	/**
	 * set server last status.
	 * @param status Skype for Business Server status
	 */
	protected void setServerLastStatus(Hashtable<String, LyncServerStatus> status) {
		// Entries are copied into a new table, so later changes to the caller's map do not reach
		// the monitor. Hashtable rejects null keys and values.
		serverLastStatus = new Hashtable<String, LyncServerStatus>();
		for (Map.Entry<String, LyncServerStatus> server : status.entrySet()) {
	         serverLastStatus.put(server.getKey(), server.getValue());
	    }

	}
	

	/**
	 * 
	 * @param service Skype for Business server registration service
	 */
    protected void bindLyncServerRegistrationService(LyncServerRegistrationService service) {
    	lyncServerRegistrationService = service;
    	
    	// initialize the monitor. This will get executed first
    	// activate is executed after the first bind() is completed
    	
    	if (executor != null) {
    		// Stops the schedule tied to the previous binding, so only one scan loop stays active
    		// after init replaces the executor.
    		executor.shutdown();
    	}
    	init();
    }

	/**
	 * 
	 * @param service Lync server registration service.
	 */
    protected void unbindLyncServerRegistrationService(LyncServerRegistrationService service) {
   		// Under the dynamic policy a new service can bind before the old one unbinds. The identity
   		// check keeps that newer binding from being cleared.
   		if (lyncServerRegistrationService == service) {
   			lyncServerRegistrationService = null;
   			if (executor != null) {
   				// Only the schedule is stopped here; nothing restarts it until the next bind calls
   				// init.
   				executor.shutdown();
   			}
   		}	
   		
    }
    
    /**
     * 
     * @return LyncServerStatusMonitor.
     */
    protected LyncServerStatusMonitor createLyncServerStatusMonitor() {
    	return new LyncServerStatusMonitor();
    }
    
    /**
     * Initialize background thread that updates the status of all
     * Skype for Business servers
     */
	protected void init() {
		// Goes through the factory method, so a subclass can supply its own monitor.
		serverMonitor = createLyncServerStatusMonitor();
		executor = Executors.newScheduledThreadPool(PORT_SCAN_THREAD_POOL_SIZE, NamedThreadFactory.namedThreads("LyncServerStatusMonitor"));
		// First scan runs one second after scheduling, then every INTER_SCAN_DELAY seconds after
		// each run ends.
		executor.scheduleWithFixedDelay(serverMonitor, SCAN_INITIAL_DELAY, INTER_SCAN_DELAY, TimeUnit.SECONDS);
	}

    
	public LyncServerRegistrationService getLyncServerRegistrationService() {
		return lyncServerRegistrationService;
	}


	public void setLyncServerRegistrationService(LyncServerRegistrationService lyncServerRegistrationService) {
		this.lyncServerRegistrationService = lyncServerRegistrationService;
	}


	public LyncHAService getLyncHAService() {
		return lyncHAService;
	}


	public void setLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}
	
	public void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}
	
	public LyncServerStatusMonitor getServerMonitor() {
		return serverMonitor;
	}
	
	public void setServerMonitor(LyncServerStatusMonitor serverMonitor) {
		this.serverMonitor = serverMonitor;
	}
    
    
    /**
     * Bind lyncHaService
     * @param lyncHAService LyncHAService
     */
    protected void bindLyncHAService(LyncHAService lyncHAService) {
    	this.lyncHAService = lyncHAService;
    	
    }

    /**
     * Unbind lyncHAService
     * @param service LyncHAService
     */
    protected void unbindLyncHAService(LyncHAService service) {
   		if (lyncHAService == service) {
   			lyncHAService = null;
   		}
    }
    
    
    /**
     * Periodic task that scans the Skype for Business Servers and reports status changes.
     */
    protected class LyncServerStatusMonitor implements Runnable {

    	/**
    	 * Submits one connection attempt and returns its Future at once, so the caller can start
    	 * every probe before waiting on any.
    	 */
    	public Future<LyncServerDTO> portIsOpen(final ExecutorService es, final LyncServerDTO server, final int port, final int timeout) {
    	    return es.submit(new Callable<LyncServerDTO>() {
    	        @Override public LyncServerDTO call() {
    	        	LyncServerDTO toReturn = null;
    	        	Socket socket = null;
    	        	try {
        	            socket = new Socket();
        	            // The socket is closed as soon as the connection succeeds. Only reaching
        	            // the port matters; nothing is sent.
        	            socket.connect(new InetSocketAddress(server.getIpAddress(), port), timeout);
        	            socket.close();
        	            toReturn = new LyncServerDTO();
        	            toReturn.setIpAddress(server.getIpAddress());
        	            toReturn.setStatus(LyncServerStatus.UP);
        	            
    	        	} catch (SocketTimeoutException timeoutEx) {
        	            toReturn = new LyncServerDTO();
        	            toReturn.setIpAddress(server.getIpAddress());
        	            toReturn.setStatus(LyncServerStatus.DOWN);
    	        	} catch (Exception ex) {
        	            toReturn = new LyncServerDTO();
        	            toReturn.setIpAddress(server.getIpAddress());
        	            toReturn.setStatus(LyncServerStatus.UNREACHEABLE);
    				} finally {
    	        		// Also runs after a successful close; closing a socket that is already
    	        		// closed has no effect.
    	        		if (socket != null) {
    	        			try {
    							socket.close();
    						} catch (IOException e) {
								LOGGER.error("Failed to close socket exception");
							}
    	        		}
    	        	}

    	        	// Each path that ends normally fills toReturn, so callers always get a DTO
    	        	// carrying the probed IP.
    	        	return toReturn;
       	        }
    	   });
    	}    	
    	
      	

        @Override
		public void run() {
        	// Only the LEADER node scans, and a missing HA service counts as not leader. This
        	// keeps team members from probing and logging the same servers twice.
        	if (null == LyncServerMonitor.this.lyncHAService ||
        			LyncServerMonitor.this.lyncHAService.getRole() != SystemRole.LEADER) {
        		return;
        	}
        	
            if (Thread.interrupted()) {
                return;
            }
            
            List<LyncServerDTO> servers = null;
            
            if (lyncServerRegistrationService == null) {
            	LOGGER.error("Skype for Business ServerRegistrationService is not available");
                return;
            }
            
            try {
                // If the lookup throws, servers stays null and the null check below ends the run.
                servers = lyncServerRegistrationService.getAllLyncServers();
            } catch (Exception e1) {
               	LOGGER.error("Failed to retrieve list of all Skype for Business Servers!");
            }
            if (servers == null) {
               	LOGGER.error("No Skype for Business Servers to scan!");
                return;
            }  
            
    		// A new pool per run, shut down right after all submissions; shutdown still lets the
    		// queued probes finish, and their threads end with them.
    		ExecutorService executorService = Executors.newFixedThreadPool(PORT_SCAN_THREAD_POOL_SIZE);
    		List<Future<LyncServerDTO>> futures = new ArrayList<Future<LyncServerDTO>>();
    		for(LyncServerDTO server: servers) {
    			futures.add(portIsOpen(executorService, server, LYNC_SERVER_MANAGER_SCAN_PORT, SCAN_TIMEOUT));
    		}
    		executorService.shutdown();
    		
    		// Results are read in submission order, so one slow probe delays handling of the ones
    		// after it but does not drop them.
    		for(Future<LyncServerDTO> f : futures){
    			try {
    				LyncServerStatus lastStatus = null;
    				LyncServerStatus currentStatus = f.get().getStatus();
    				String serverIP = f.get().getIpAddress();
    				// The first sighting of an IP only records a baseline. No event is issued until
    				// the status later differs.
    				if (serverLastStatus.containsKey(serverIP)) {
    					lastStatus = serverLastStatus.get(serverIP);
    				}
    				else {
    					// First sighting, for example IP A reported UP: UP becomes the baseline
    					// and lastStatus stays null, so no event is logged.
    					serverLastStatus.put(serverIP, currentStatus);
    				}
    				// The status is stored on every scan, so a server registered (again) shows it
    				// from its first scan on. If this throws, the change below waits for the next scan.
    				lyncServerRegistrationService.updateLyncServerStatus(f.get());
    				
    				// Second scan, A now DOWN: lastStatus UP differs, so DOWN is stored and a
    				// warning is logged. A third DOWN scan matches the stored value and logs
    				// nothing.
    				if ((lastStatus != null) && (currentStatus != null)) {
						// log the status if changed
             			if (lastStatus.getValue() != currentStatus.getValue()) {
   		             		// The baseline moves only on a change, so each transition is logged
   		             		// once.
   		             		serverLastStatus.put(serverIP, currentStatus);
							
							// The boolean passed to EventLogUtils is true for UP and DOWN and
							// false for UNREACHEABLE.
							if (currentStatus.equals(LyncServerStatus.UP)) {
								EventLogUtils.logInfoEvent(String.format(REACHABLE_TEMPLATE, serverIP), EventLogArea.LYNCSERVER,
										true);
							} else if (currentStatus.equals(LyncServerStatus.DOWN)) {
								EventLogUtils.logWarnEvent(String.format(UNREACHABLE_TEMPLATE, serverIP), 
										EventLogArea.LYNCSERVER, true);
							} else if (currentStatus.equals(LyncServerStatus.UNREACHEABLE)) {
								EventLogUtils.logWarnEvent(String.format(UNREACHABLE_TEMPLATE, serverIP), 
										EventLogArea.LYNCSERVER, false);
							}
						  
	              		}
    				}
           		} catch (InterruptedException e) {
    				LOGGER.error("Skype for Business ServerStatusMonitor was interrupted when updating the server status");
    				// Restores the interrupt flag and ends the run, leaving the remaining results
    				// unprocessed.
    				Thread.currentThread().interrupt();
    				return;
				} catch (ExecutionException e) {
    				// Ends handling of this one server only; the loop goes on with the next
    				// future.
    				LOGGER.error("Skype for Business ServerStatusMonitor had an execution exception when updating the server status");
				} catch (Exception e) {
    				LOGGER.error("Skype for Business ServerStatusMonitor had an unknown exception when updating the server status");
				} 
    		}
        }
    };
}
