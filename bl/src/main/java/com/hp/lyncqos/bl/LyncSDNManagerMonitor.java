/*
 * Periodically checks whether each registered SDN manager accepts TCP connections on port 9333,
 * and records the result. Binding the registration service calls init, which schedules
 * LyncServerStatusMonitor. On the leader node only, each scan fetches the manager list, probes
 * every address concurrently and compares each result with serverLastStatus, the per-IP baseline
 * kept between scans. Results go back through updateLyncSDNManagerStatus, and a change of status
 * raises an info or warning event. Deactivating or unbinding the registration service stops the
 * scheduler.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSDNManagerMonitorService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerStatus;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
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

@Component(enabled = true)
@Service
public class LyncSDNManagerMonitor implements LyncSDNManagerMonitorService {
	/**
	 * Seconds between the end of one scan and the start of the next, since init uses
	 * scheduleWithFixedDelay; SCAN_INITIAL_DELAY is the wait before the first scan.
	 */
	private static final int INTER_SCAN_DELAY = 10;
	private static final int SCAN_INITIAL_DELAY = 3;
	private static final int LYNC_SERVER_MANAGER_SCAN_PORT = 9333; // public port of SDNManager on lync server
	/**
	 * Connect timeout in milliseconds for each probe; a probe that waits this long reports
	 * UNREACHEABLE.
	 */
	private static final int SCAN_TIMEOUT = 2000;
	/**
	 * Sizes both the scheduler pool and each scan's probe pool, so at most 20 connects run at
	 * once. For example, 45 managers take three waves, up to about 6 seconds if every connect
	 * times out.
	 */
	private static final int PORT_SCAN_THREAD_POOL_SIZE = 20;

	private static final Logger LOGGER = LoggerFactory.getLogger(LyncSDNManagerMonitor.class);

	/**
	 * Last known status per IP address, shared across scans; it is replaced whole when the number
	 * of probed servers differs from its size.
	 */
	private Hashtable<String, LyncServerStatus> serverLastStatus;

	private static final String UNREACHABLE_TEMPLATE = " Skype for Business, SDN Manager IP [%s] is unreachable.";
	private static final String REACHABLE_TEMPLATE = " Skype for Business,SDN Manager IP [%s] is reachable.";

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LyncSDNManagerRegistrationService lyncSDNManagerRegistrationService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LyncHAService lyncHAService;

	protected ScheduledExecutorService executor;
	protected LyncServerStatusMonitor serverMonitor;

	public LyncSDNManagerMonitor() {
	}

	@Activate
	public void activate() {
		LOGGER.info("Activate Skype for Business,SDNManagerMonitor");
		setServerLastStatus(new Hashtable<String, LyncServerStatus>());
	}

	@Deactivate
	public void deactivate() {
		// shutdownNow interrupts a scan in progress: run checks the interrupt flag before
		// starting, and a blocked get ends the scan with InterruptedException.
		executor.shutdownNow();
		LOGGER.info("Deactivate Skype for Business,SDNManagerMonitor");
	}

	/**
	 * Copies the given entries into a fresh table instead of keeping the caller's table, so later
	 * changes by the caller do not reach the baseline.
	 */
	protected void setServerLastStatus(Hashtable<String, LyncServerStatus> status) {
		serverLastStatus = new Hashtable<String, LyncServerStatus>();
		for (Map.Entry<String, LyncServerStatus> server : status.entrySet()) {
			serverLastStatus.put(server.getKey(),  server.getValue());
		}
	}

	/**
	 * Each bind restarts scanning through init, because a scan needs this service to list and
	 * update managers.
	 */
	protected void bindLyncSDNManagerRegistrationService(LyncSDNManagerRegistrationService service) {
		this.lyncSDNManagerRegistrationService = service;
		init();
	}

	protected void unbindLyncSDNManagerRegistrationService(LyncSDNManagerRegistrationService service) {
		if (this.lyncSDNManagerRegistrationService == service) {
			this.lyncSDNManagerRegistrationService = null;
		}
		// Unlike deactivate, shutdown lets a scan that is already running finish but starts no
		// further scans.
		if (this.lyncSDNManagerRegistrationService == null && this.executor != null) {
			this.executor.shutdown();
		}
	}

	protected LyncServerStatusMonitor createLyncServerStatusMonitor() {
		return new LyncServerStatusMonitor();
	}

	/**
	 * Replaces any running scheduler with a new one and a new monitor. The old scheduler is shut
	 * down, so its current scan can complete but it starts no more. The first new scan starts 3
	 * seconds later.
	 */
	protected void init() {
		if (executor != null) {
			executor.shutdown();
		}
		serverMonitor = createLyncServerStatusMonitor();
		executor = Executors.newScheduledThreadPool(PORT_SCAN_THREAD_POOL_SIZE,
				NamedThreadFactory.namedThreads("LyncServerStatusMonitor"));
		executor.scheduleWithFixedDelay(serverMonitor, SCAN_INITIAL_DELAY, INTER_SCAN_DELAY,
				TimeUnit.SECONDS);
	}

	public LyncSDNManagerRegistrationService getLyncSDNManagerRegistrationService() {
		return lyncSDNManagerRegistrationService;
	}

	public void setLyncSDNManagerRegistrationService(
			LyncSDNManagerRegistrationService lyncSDNManagerRegistrationService) {
		this.lyncSDNManagerRegistrationService = lyncSDNManagerRegistrationService;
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

	protected void bindLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void unbindLyncHAService(LyncHAService service) {
		if (this.lyncHAService == service) {
			this.lyncHAService = null;
		}
	}

	protected class LyncServerStatusMonitor implements Runnable {
		public LyncServerStatusMonitor() {
		}

		/**
		 * Submits one connect attempt and returns its future at once. The future's DTO carries the
		 * probed IP, with UP if the connection opened within timeout milliseconds. A timeout or
		 * any other failure, such as a refused connection or a bad address, gives UNREACHEABLE
		 * instead of an exception.
		 */
		public Future<LyncServerDTO> portIsOpen(final ExecutorService es, final LyncServerDTO server, final int port,
				final int timeout) {
			return es.submit(new Callable<LyncServerDTO>() {
				@Override
				public LyncServerDTO call() {
					LyncServerDTO toReturn = new LyncServerDTO();
					Socket socket = null;
					try {
						socket = new Socket();
						SocketAddress sockaddr = new InetSocketAddress(server.getIpAddress(), port);
						socket.connect(sockaddr, timeout);
						socket.close();
						toReturn.setIpAddress(server.getIpAddress());
						toReturn.setStatus(LyncServerStatus.UP);
						return toReturn;
					} catch (SocketTimeoutException ex) {
						toReturn.setIpAddress(server.getIpAddress());
						toReturn.setStatus(LyncServerStatus.UNREACHEABLE);
					} catch (Exception ex) {
						toReturn.setIpAddress(server.getIpAddress());
						toReturn.setStatus(LyncServerStatus.UNREACHEABLE);
					} finally {
						if (socket != null)
							try {
								socket.close();
							} catch (IOException e) {
								LOGGER.error("Failed to close socket exception");
							}
					}
					return toReturn;
				}
			});
		}

		@Override
		public void run() {
			// Only the leader node scans, so followers neither probe nor write statuses.
			if (lyncHAService.getRole() != SystemRole.LEADER) {
				return;
			}

			if (Thread.interrupted() == true) {
				return;
			}

			List<LyncServerDTO> servers = null;

			if (lyncSDNManagerRegistrationService == null) {
				LOGGER.error("Skype for Business,SDNManagerRegistrationService not available");
				return;
			}

			try {
				servers = lyncSDNManagerRegistrationService.getAllLyncSDNManagers();
			} catch (Exception e1) {
				LOGGER.error("Failed to retrieve list of all SDN Manager!");
			}

			if (servers == null) {
				LOGGER.error("No Skype for Business,SDN Manager to scan!");
				return;
			}
			// Each scan gets a fresh pool. Calling shutdown right after submitting lets the queued
			// probes complete while refusing new work, and the pool's threads end once the probes
			// are done.
			ExecutorService executorService = Executors.newFixedThreadPool(PORT_SCAN_THREAD_POOL_SIZE);
			List<Future<LyncServerDTO>> futures = new ArrayList<Future<LyncServerDTO>>();
			for (LyncServerDTO server : servers) {
				futures.add(portIsOpen(executorService, server, LYNC_SERVER_MANAGER_SCAN_PORT, SCAN_TIMEOUT));
			}
			executorService.shutdown();

			// When the count of probed servers differs from the baseline, for example after a
			// manager is added or removed, the baseline is rebuilt from this scan's results. Every
			// lastStatus below then equals currentStatus, so this scan pushes statuses but logs no
			// change events. Each get blocks until its probe finishes.
			if (futures.size() != serverLastStatus.size()) {
				setServerLastStatus(new Hashtable<String, LyncServerStatus>());
				for (Future<LyncServerDTO> f : futures) {
					try {
						serverLastStatus.put(f.get().getIpAddress(), f.get().getStatus());
					} catch (InterruptedException e) {
						LOGGER.error("Skype for Business,SDNManagerMonitor was interrupted when rebuilding the server status baseline");
						Thread.currentThread().interrupt();
						return;
					} catch (ExecutionException e) {
						LOGGER.error(
								"Skype for Business,SDNManagerMonitor had an execution exception when rebuilding the server status baseline");
					}
				}

			}
			for (Future<LyncServerDTO> f : futures) {
				try {
					LyncServerStatus lastStatus = null;
					LyncServerStatus currentStatus = f.get().getStatus();
					String serverIP = f.get().getIpAddress();
					// An IP missing from the baseline is recorded here and then skipped below,
					// because lastStatus stays null; its status is pushed from the next scan on.
					if (serverLastStatus.containsKey(serverIP)) {
						lastStatus = serverLastStatus.get(serverIP);
					} else {
						serverLastStatus.put(serverIP, currentStatus);
					}
					// Every known server's status is written back on each scan, changed or not;
					// only a change raises an event. Example: last UP and now UNREACHEABLE gives a
					// warning event, while last UNREACHEABLE and now UP gives an info event.
					if (lastStatus != null && currentStatus != null) {
						LyncServerDTO server = f.get();
						server.setStatus(currentStatus);
						serverLastStatus.put(serverIP, currentStatus);
						lyncSDNManagerRegistrationService.updateLyncSDNManagerStatus(server);
						// Statuses are compared by getValue, not by identity.
						if (lastStatus.getValue() != currentStatus.getValue()) {
							if (currentStatus.equals(LyncServerStatus.UP)) {
								EventLogUtils.logInfoEvent(String.format(REACHABLE_TEMPLATE, serverIP), EventLogArea.LYNCSERVER);
							} else if (currentStatus.equals(LyncServerStatus.DOWN)) {
								EventLogUtils.logWarnEvent(String.format(UNREACHABLE_TEMPLATE, serverIP), EventLogArea.LYNCSERVER, true);
							}
							else if (currentStatus.equals(LyncServerStatus.UNREACHEABLE)) {
								EventLogUtils.logWarnEvent(String.format(UNREACHABLE_TEMPLATE, serverIP), EventLogArea.LYNCSERVER, true);
							}
						}
					}
				} catch (InterruptedException e) {
					LOGGER.error("Skype for Business,SDNManagerMonitor was interrupted when updating the server status");
					Thread.currentThread().interrupt();
					return;
				} catch (ExecutionException e) {
					LOGGER.error(
							"Skype for Business,SDNManagerMonitor had an execution exception when updating the server status");
				} catch (Exception e) {
					LOGGER.error(
							"Skype for Business,SDNManagerMonitor had an unknown exception when updating the server status");

				}
			}

		}
	}
}
