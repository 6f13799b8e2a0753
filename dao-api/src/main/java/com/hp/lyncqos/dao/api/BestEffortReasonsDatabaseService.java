package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.BeReasonsCountDTO;

import java.util.List;

/**
 * Best-effort reason counts are kept per location, timestamp and reason.
 */
public interface BestEffortReasonsDatabaseService {
	
	List<BeReasonsCountDTO> getBeReasonsCountWithTimeRange(long startTime, long endTime) throws Exception;
	/**
	 * The dpId, timestamp and reason together pick the counter to update.
	 */
	boolean updateBEReasonCounts(String dpId, long timestamp, final String reason) throws Exception;
	/**
	 * Takes only a lower timestamp as its bound. No location or reason narrows the cleanup.
	 */
	void deleteStaleBEReasonCounts(long lowerTimestamp) throws Exception;
	
}
