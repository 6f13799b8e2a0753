/*
 * Declares one check of the database connection, which returns a boolean.
 */
package com.hp.lyncqos.dao.api;

public interface CQLKeyspaceService {

	boolean checkDbConnection();

}
