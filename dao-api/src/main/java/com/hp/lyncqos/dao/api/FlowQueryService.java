package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.Flow;

import java.util.List;

public interface FlowQueryService {

	void createAddFlowQuery(Flow flow) throws Exception;

	/**
	 * Results are bounded by the time range and filtered by the result ordinal. Unlike add and delete, this
	 * declares no checked exception.
	 */
	List<Flow> createFindFlowsQuery(String sessionId, long startTime, long endTime, int resultOrdinal);

	void createpUdateFlowQuery(Flow flow);

	void createDeleteFlowQuery(Flow flow) throws Exception;

	List<Flow> getFlowsForSession(String sessionID);

	/**
	 * Declares no checked exception, so failures are not reported through a throws clause.
	 */
	void dropIndexes();
	
}
