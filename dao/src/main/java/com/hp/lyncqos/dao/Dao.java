/*
 * Contract every DAO meets: create and drop its backing table, and delete one stored object.
 */
package com.hp.lyncqos.dao;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public interface Dao<I> {

  void createTable() throws ConnectionException;

  void dropTable() throws ConnectionException;

  void delete(final I pojo) throws ConnectionException;
}
