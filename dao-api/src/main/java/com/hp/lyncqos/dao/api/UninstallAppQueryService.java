/*
 * Declares one call that drops the Cassandra tables, with no checked exception.
 */
package com.hp.lyncqos.dao.api;

public interface UninstallAppQueryService {

	void dropCassandraTables();
	

}
