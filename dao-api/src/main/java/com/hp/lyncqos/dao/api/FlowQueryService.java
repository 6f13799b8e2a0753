package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.Flow;

import java.util.List;

public interface FlowQueryService {

	void createAddFlowQuery(Flow flow) throws Exception;

	/**
	 * Results are bounded by the time range and capped by the limit. Unlike add and delete, this
	 * declares no checked exception.
	 */
	List<Flow> createFindFlowsQuery(String uri, long beginTime, long endTime, int limit);

	void createpUdateFlowQuery(Flow flow);

	void createDeleteFlowQuery(Flow flow) throws Exception;

	List<Flow> getFlowsForSession(String sessionID);

	/**
	 * Declares no checked exception, so failures are not reported through a throws clause.
	 */
	void dropIndexes();
	
}
