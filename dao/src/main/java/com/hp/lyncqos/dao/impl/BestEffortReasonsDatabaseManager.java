package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.BestEffortReasonsDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.BeReasonsCountDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the operations for BE Reasons count database table.
 */
@Component
@Service
public class BestEffortReasonsDatabaseManager implements BestEffortReasonsDatabaseService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(BestEffortReasonsDatabaseManager.class);

	/** Granularity to be followed for storing BE Arbitration statistics data. */
	private static final long GRANULARITY = 1000 * 60;

	private BestEffortReasonsDao bestEffortReasonsDao;

	/**
	 * Takes the keyspace as an argument instead of the shared CQLKeyspaceProvider.KEYSPACE. Unlike
	 * the public constructor, it rethrows a ConnectionException wrapped in an IllegalStateException.
	 */
	BestEffortReasonsDatabaseManager(Keyspace ks) {
		try {
			bestEffortReasonsDao = new BestEffortReasonsDao(ks);
		} catch (ConnectionException e) {
			LOGGER.error("Exception while creating BestEffortReasons DAO : {}", e.getMessage());
			throw new IllegalStateException("Exception while creating BestEffortReasons DAO", e);
		}
	}

	/**
	 * The public no-argument constructor lets the SCR component runtime instantiate this service.
	 */
	public BestEffortReasonsDatabaseManager() throws ConnectionException {
		bestEffortReasonsDao = new BestEffortReasonsDao(CQLKeyspaceProvider.KEYSPACE);
	}

	/**
	 * The bounds are not aligned to slots. A start of 125,000 excludes the 120,000 slot, even
	 * though it holds events from 120,000 to 179,999.
	 */
	public List<BeReasonsCountDTO> getBeReasonsCountWithTimeRange(long startTime, long endTime)
			throws Exception {
		return bestEffortReasonsDao.getBeReasonsCountWithTimeRange(startTime, endTime);
	}

	public boolean updateBEReasonCounts(String dpId, long timestamp, String reason)
			throws Exception {
		// The timestamp is reduced to its one-minute slot before storing, so all events within the
		// same minute increment one row.
		return bestEffortReasonsDao.updateBEReasonCounts(dpId, convertTimeToTimeSlot(timestamp),
				reason);
	}

	/**
	 * Rows whose slot start is <= time are deleted, so a time of 125,000 removes the 120,000 slot.
	 */
	public void deleteStaleBEReasonCounts(long time) throws Exception {
		bestEffortReasonsDao.deleteBeReasonsCountEntries(time);
	}

	/**
	 * Method to round the timestamp value down to the start of its time slot
	 * based on the granularity.
	 * 
	 * @param time
	 *            Timestamp to be converted.
	 * @return time slot
	 */
	private long convertTimeToTimeSlot(long time) {
		// Integer division drops the remainder, e.g. 125,000 / 60,000 = 2, and 2 * 60,000 =
		// 120,000.
		return (time / GRANULARITY) * GRANULARITY;
	}
}
