package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.QoeMetricsDTO;

import java.util.List;

/**
 * Counters are keyed by location and media type strings.
 */
public interface QoeMetricsDatabaseService {
	List<QoeMetricsDTO> getQoeMetrics(final String location, 
									  final String mediaType, 
									  final long beginTime, 
									  final long endTime) throws Exception;
	
	/**
	 * Takes the current ongoing count as an int.
	 */
	void updateMaxConcurrentUsers(final int ongoing) throws Exception;
	
	// Update the ongoing counter
	void incrementOngoing(String location, String mediaType, long timestamp, boolean global) throws Exception;
	
	// Update the ongoing counter
	void decrementOngoingIncrementQoeGood(String location, String mediaType, long timestamp, boolean global) throws Exception;
	
	// Update the QoE rating counters
	void incrementQoeDecrementQoeGood(String location, String mediaType, String qoeRating, final long timestamp, final boolean global) throws Exception;
	
	// Delete QoE metrics for a specific location
	void deleteLocationQoeMetrics (String location) throws Exception;

	// Get the granularity of metrics aggregation 
	long getGranularity();

	/**
	 * Returns an int, while getGranularity returns a long.
	 */
	int getLastGlobalOngoing() throws Exception;
}
