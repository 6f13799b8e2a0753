/*
 * Publishes the datapath-session table as a service component, handing each call to one
 * DatapathSessionDao. Building the manager builds the DAO, which creates the table if it is
 * missing. Methods add the ConnectionException from the DAO to the interface's throws Exception
 * without changing it.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.DatapathSessionDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.SessionForDpIdInfo;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class DatapathSessionDatabaseManager implements DatapathSessionDatabaseService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DatapathSessionDatabaseManager.class);
	private DatapathSessionDao datapathSessionDao;

	/**
	 * Unlike the public constructor, this one catches ConnectionException, logs its message and
	 * rethrows it wrapped in an IllegalStateException, so construction fails instead.
	 */
	DatapathSessionDatabaseManager(Keyspace ks) {
		try {
			datapathSessionDao = new DatapathSessionDao(ks);
		} catch (ConnectionException e) {
			LOGGER.error("Exception while creating DatapathSession DAO : {}", e.getMessage());
			throw new IllegalStateException("Exception while creating DatapathSession DAO", e);
		}
	}

	/**
	 * Unlike the keyspace constructor, this one lets ConnectionException escape directly and uses
	 * the shared CQLKeyspaceProvider.KEYSPACE.
	 */
	public DatapathSessionDatabaseManager() throws ConnectionException {
		datapathSessionDao = new DatapathSessionDao(CQLKeyspaceProvider.KEYSPACE);
	}

	@Override
	public List<SessionForDpIdInfo> getSessionsForDpids() throws Exception {
		return datapathSessionDao.getSessionsForDpids();
	}

	@Override
	public void addDpIdSession(SessionForDpIdInfo sessionForDpid) throws Exception {
		datapathSessionDao.addDpIdSession(sessionForDpid);
	}

	@Override
	public void deleteDpIdSession(SessionForDpIdInfo sessionForDpid) throws Exception {
		datapathSessionDao.deleteDpIdSession(sessionForDpid);
	}
}
