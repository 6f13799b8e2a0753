/*
 * Exposes the DSCP table as a service component by handing every call to one DSCPDao. Building the
 * manager builds the DAO, which creates the table if it is missing. addDSCP and updateDSCP go
 * through the same upsert.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.DSCPDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class DSCPDatabaseManager implements DSCPDatabaseService {

	private DSCPDao dscpDao;

	/**
	 * Package-private constructor that takes the keyspace directly; the public one uses the shared
	 * CQLKeyspaceProvider.KEYSPACE.
	 */
	DSCPDatabaseManager(Keyspace ks) throws ConnectionException {
		dscpDao = new DSCPDao(ks);
	}
	
	public DSCPDatabaseManager() throws ConnectionException {
		dscpDao = new DSCPDao(CQLKeyspaceProvider.KEYSPACE);
	}

	@Override
	public void addDSCP(DscpDTO dscp) throws Exception {
		dscpDao.addUpdateDSCP(dscp);
	}

	/**
	 * Same call as addDSCP, because the underlying CQL update already inserts or overwrites.
	 */
	@Override
	public void updateDSCP(DscpDTO dscp) throws Exception {
		dscpDao.addUpdateDSCP(dscp);
	}

	@Override
	public List<DscpDTO> getAllDSCP() throws Exception {
		return dscpDao.getAllDSCP();
	}

	@Override
	public void deleteDSCP(SessionMediaType mediaType) throws Exception {
		dscpDao.deleteDSCP(mediaType);
	}

}
