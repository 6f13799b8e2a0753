package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.BeReasonsCountDTO;
import com.hp.lyncqos.model.dto.BestEffortInfo;

import java.util.List;

/**
 * Read-only queries over best effort records. Both take a start and end time as epoch values to
 * bound the results.
 */
public interface BEReasonsService {

	/**
	 * Get the best effort configurations with time filter
	 * @param startTime - epoch time
	 * @param endTime - epoch time
	 * @return
	 */
	public List<BestEffortInfo> getBestEffortInfo(Long startTime, Long endTime) throws Exception;

	/**
	 * Get the best effort count configurations with time filter
	 * @param startTime - epoch time
	 * @param endTime - epoch time
	 * @return
	 */
	public BeReasonsCountDTO countBestEffortReasons(Long startTime, Long endTime) throws Exception;
}
