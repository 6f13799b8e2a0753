/*
 * Tracks the QoE alarm level of one location, keeping the bad-call window and the current flag in
 * the database service rather than in memory. handleCall queues a ProcessCall, which records the
 * session, re-counts the window and raises the flag to WARNING or CRITICAL when a configured
 * minimum is reached. Each such raise re-arms a CoolDown, which recomputes the flag from the
 * window count after the cool-down delay and can lower it. reset and shutDown use the object lock,
 * a generation counter and a removed flag to keep queued calls from touching a cleared or removed
 * location.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.dao.api.LyncQoeAlarmDatabaseService;
import com.hp.lyncqos.model.QoeAlarmConfigState;
import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationQoeAlarm {
	private static final Logger LOGGER = LoggerFactory.getLogger(LocationQoeAlarm.class);

	/**
	 * Holds only the latest submitted task, so cancelling it skips at most that one; older queued
	 * tasks are stopped by the generation and removed checks instead.
	 */
	private Future<?> handleCallFuture;

	private ScheduledFuture<?> coolDownFuture;

	private volatile boolean locationRemoved;

	/**
	 * Copied into each ProcessCall when it is built. Example: a task built at generation 3 does
	 * nothing if reset has raised it to 4 before the task runs.
	 */
	private volatile int callGeneration;

	private QoeAlarmConfigState qoeAlarmConfigState;

	private LyncQoeAlarmConfigDTO qoeAlarmConfig;

	/**
	 * Delay in milliseconds, as passed to schedule in resetCoolDown.
	 */
	private final long COOL_DOWN_TIME;

	private final ExecutorService executor;

	private final ScheduledExecutorService scheduledExecutorService;

	private LyncQoeAlarmDatabaseService qoeAlarmDbSvc;

	private String locationName;

	public LocationQoeAlarm(String name, LyncQoeAlarmConfigDTO qoeAlarmConfigDTO,
			ExecutorService threadPoolExecutor, ScheduledExecutorService scheduledExecutor,
			LyncQoeAlarmDatabaseService qoeAlarmDatabaseService, long windowSize, long coolDownTime) {
		locationRemoved = false;
		locationName = name;
		qoeAlarmConfig = qoeAlarmConfigDTO;
		this.COOL_DOWN_TIME = coolDownTime;
		this.executor = threadPoolExecutor;
		this.scheduledExecutorService = scheduledExecutor;
		this.qoeAlarmDbSvc = qoeAlarmDatabaseService;
		// A minimum of zero turns that level off. Example: critical 0 and warning 5 gives
		// ONLY_WARNING.
		if (qoeAlarmConfig.getMinCallsForCritical() == 0 && qoeAlarmConfig.getMinCallsForWarning() == 0) {
			qoeAlarmConfigState = QoeAlarmConfigState.NONE;
		} else if (qoeAlarmConfig.getMinCallsForCritical() == 0 && qoeAlarmConfig.getMinCallsForWarning() > 0) {
			qoeAlarmConfigState = QoeAlarmConfigState.ONLY_WARNING;
		} else if (qoeAlarmConfig.getMinCallsForCritical() > 0 && qoeAlarmConfig.getMinCallsForWarning() == 0) {
			qoeAlarmConfigState = QoeAlarmConfigState.ONLY_CRITICAL;
		} else {
			qoeAlarmConfigState = QoeAlarmConfigState.BOTH_WARNING_AND_CRITICAL;
		}
		// Runs one CoolDown at once, so the starting flag comes from whatever window count the
		// database already holds.
		executor.execute(new CoolDown());
	}

	/**
	 * cancel(false) does not interrupt a task that is already running. With clearTables the window
	 * rows and the flag row are both deleted.
	 */
	public synchronized void shutDown(boolean clearTables) {
		if (handleCallFuture != null)
			handleCallFuture.cancel(false);
		if (coolDownFuture != null)
			coolDownFuture.cancel(false);
		if (clearTables)
			deleteLocation();
		locationRemoved = true;
	}

	public synchronized void reset() {
		// Bumped under the lock so that tasks queued before this call skip adding their session to
		// the cleared window.
		callGeneration++;
		if (handleCallFuture != null)
			handleCallFuture.cancel(false);
		if (coolDownFuture != null)
			coolDownFuture.cancel(false);
		resetLocationWindow();
		setQoeFlag(QoeAlarmFlag.NORMAL);
	}

	// Re-evaluates the flag from the current window count, falling back to NORMAL
	private class CoolDown implements Runnable {
		public void run() {
			QoeAlarmFlag localFlag = QoeAlarmFlag.NORMAL;
			// A database failure gives 0 here, which leaves the flag at NORMAL.
			long badCallsCount = getBadCallsCount();
			if (qoeAlarmConfig.getMinCallsForCritical() > 0 && qoeAlarmConfig.getMinCallsForWarning() > 0) {
				// With both levels on, warning covers [warning, critical). Example: warning 3 and
				// critical 5 gives 2 → NORMAL, 4 → WARNING, 5 → CRITICAL.
				if (badCallsCount >= qoeAlarmConfig.getMinCallsForWarning()
						&& badCallsCount < qoeAlarmConfig.getMinCallsForCritical()) {
					localFlag = QoeAlarmFlag.WARNING;
				}
				if (badCallsCount >= qoeAlarmConfig.getMinCallsForCritical()) {
					localFlag = QoeAlarmFlag.CRITICAL;
				}
			} else {
				if (qoeAlarmConfig.getMinCallsForCritical() > 0
						&& badCallsCount >= qoeAlarmConfig.getMinCallsForCritical()) {
					localFlag = QoeAlarmFlag.CRITICAL;
				} else if (qoeAlarmConfig.getMinCallsForWarning() > 0
						&& badCallsCount >= qoeAlarmConfig.getMinCallsForWarning()) {
					localFlag = QoeAlarmFlag.WARNING;
				}
			}
			LOGGER.debug("[QOEALARM] " + locationName + " CoolDown Achieved : " + localFlag.toString());
			setQoeFlag(localFlag);
		}
	};

	private class ProcessCall implements Runnable {
		String session_id;
		final int generation;

		ProcessCall(String session) {
			session_id = session;
			generation = callGeneration;
		}

		public void run() {
			// The check and the insert share the lock, so a reset or shutDown cannot slip in
			// between them. The count and flag updates below run outside this block.
			synchronized (LocationQoeAlarm.this) {
				if (locationRemoved || generation != callGeneration)
					return;
				addBadCall(session_id);
			}
			long badCallsCount = getBadCallsCount();
			// NONE falls to default, so no flag is set and no cool-down is scheduled.
			switch (qoeAlarmConfigState) {
			case BOTH_WARNING_AND_CRITICAL: {
				if (badCallsCount >= qoeAlarmConfig.getMinCallsForWarning()
						&& badCallsCount < qoeAlarmConfig.getMinCallsForCritical()) {
					synchronized (LocationQoeAlarm.this) {
						// A warning count never lowers an existing CRITICAL; only CoolDown can
						// bring the flag down.
						if (getQoeFlag() != QoeAlarmFlag.CRITICAL) {
							LOGGER.debug("[QOEALARM] " + locationName + " local Qoe : WARNING");
							setQoeFlag(QoeAlarmFlag.WARNING);
							resetCoolDown();
						}
					}
				} else if (badCallsCount >= qoeAlarmConfig.getMinCallsForCritical()) {
					LOGGER.debug("[QOEALARM] " + locationName + " local Qoe : CRITICAL");
					setQoeFlag(QoeAlarmFlag.CRITICAL);
					resetCoolDown();
				}
				break;
			}
			case ONLY_WARNING: {
				if (badCallsCount >= qoeAlarmConfig.getMinCallsForWarning()) {
					LOGGER.debug("[QOEALARM] " + locationName + " local Qoe : WARNING");
					setQoeFlag(QoeAlarmFlag.WARNING);
					resetCoolDown();
				}
				break;
			}
			case ONLY_CRITICAL: {
				if (badCallsCount >= qoeAlarmConfig.getMinCallsForCritical()) {
					LOGGER.debug("[QOEALARM] " + locationName + " local Qoe : CRITICAL");
					setQoeFlag(QoeAlarmFlag.CRITICAL);
					resetCoolDown();
				}
				break;
			}
			default:
				break;

			}
		}
	}

	/**
	 * Each qualifying call pushes the cool-down back, so the flag is recomputed only after
	 * COOL_DOWN_TIME ms pass with no call that met a threshold.
	 */
	private synchronized void resetCoolDown() {
		if (coolDownFuture != null)
			coolDownFuture.cancel(false);
		coolDownFuture = scheduledExecutorService.schedule(new CoolDown(), COOL_DOWN_TIME, TimeUnit.MILLISECONDS);
	}

	public synchronized void handleCall(String sessionId) {
		if (locationRemoved) {
			return;
		}
		// Runs on the pool, so callers return before the call is recorded or the flag changes.
		handleCallFuture = executor.submit(new ProcessCall(sessionId));
	}

	private void addBadCall(String session_id) {
		try {
			qoeAlarmDbSvc.updateQoeAlarmWindow(locationName, session_id);
		} catch (Exception e) {
			LOGGER.error("Unable to add entry to Qoe Alarm Window Table : {}", session_id);
		}
	}

	/**
	 * Any failure returns 0 instead of throwing, so both callers treat an unreadable window as
	 * empty.
	 */
	private long getBadCallsCount() {
		try {
			return qoeAlarmDbSvc.getWindowCount(locationName);
		} catch (Exception e) {
			LOGGER.error("Unable to retrive Qoe Alarm Window Count {}", e.getMessage());
			return 0;
		}
	}

	private void resetLocationWindow() {
		try {
			qoeAlarmDbSvc.deleteLocationWindow(locationName);
		} catch (Exception e) {
			LOGGER.error("Unable to delete location {} from Qoe Alarm Window Table", locationName);
		}
	}

	private void deleteLocation() {
		try {
			qoeAlarmDbSvc.deleteLocationWindow(locationName);
			qoeAlarmDbSvc.deleteLocationFlag(locationName);
		} catch (Exception e) {
			LOGGER.error("Unable to delete location {} from Qoe Alarm Window Table", locationName);
		}
	}

	/**
	 * Returns null when the read fails; setQoeFlag treats that null as having no earlier flag.
	 */
	public synchronized QoeAlarmFlag getQoeFlag() {
		try {
			return qoeAlarmDbSvc.getQoeAlarmFlag(locationName);
		} catch (Exception e) {
			LOGGER.error("Unable to get Qoe Alarm Flag for location {}", locationName);
			return null;
		}
	}

	private synchronized void setQoeFlag(QoeAlarmFlag qoeAlarmFlag) {
		QoeAlarmFlag oldFlag = getQoeFlag();
		// Writes only when the level changes, so repeated calls at the same level add no duplicate
		// event log entries.
		if (oldFlag == null || !oldFlag.equals(qoeAlarmFlag))
			try {
				qoeAlarmDbSvc.setQoeAlarmFlag(locationName, qoeAlarmFlag);
				// The event is logged only after the write succeeds. With no earlier flag it
				// records just the new status, for example "QoE Status : [WARNING]".
				if (oldFlag == null)
					EventLogUtils.logInfoEvent(locationName + " QoE Status : [" + qoeAlarmFlag.toString() + "]",
							EventLogArea.QOE_ALARM);
				else
					EventLogUtils.logInfoEvent(locationName + " QoE Status changed from [" + oldFlag.toString()
							+ "] to [" + qoeAlarmFlag.toString() + "]", EventLogArea.QOE_ALARM);
			} catch (ConnectionException e) {
				LOGGER.error("Unable to Change Qoe Alarm Flag for location {} to {}:Connection Exception [{}]",
						locationName, qoeAlarmFlag.toString(), e.getMessage());
			} catch (Exception e) {
				LOGGER.error("Unable to Change Qoe Alarm Flag for location {} to {}:Exception [{}]", locationName,
						qoeAlarmFlag.toString(), e.getMessage());
			}
	}
};
