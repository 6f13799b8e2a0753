/*
 * Declares adding, finding all and deleting gateways; none of the three declares a checked
 * exception.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.Gateway;

import java.util.List;

public interface GatewayQueryService {

	void createAddGatewayQuery(Gateway gateway);

	List<Gateway> createFindGatewayQuery();

	void createDeleteGatewayQuery(Gateway gateway);

}
