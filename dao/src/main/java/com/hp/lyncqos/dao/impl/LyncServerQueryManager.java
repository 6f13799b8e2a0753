/*
 * Exposes Lync server storage as a service by wrapping LyncServerDao and turning each
 * ConnectionException into a logged error and a plain result. On such a failure, add and delete
 * return false and the listing returns an empty list. Both constructors can throw
 * ConnectionException, because creating the DAO may create the table.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.LyncServerQueryService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class LyncServerQueryManager implements LyncServerQueryService {
	/**
	 * Package-private and assigned only in the constructors.
	 */
	LyncServerDao lyncServerDao;
	private static final Logger log = LoggerFactory.getLogger(
            LyncServerQueryManager.class);

	public LyncServerQueryManager(Keyspace ks) throws ConnectionException {
		lyncServerDao = new LyncServerDao(ks);
	}

	public LyncServerQueryManager() throws ConnectionException {
		lyncServerDao = new LyncServerDao(CQLKeyspaceProvider.KEYSPACE);
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncServerQueryService#addLyncServer(LyncServerDTO)
	 **/
	@Override
	public boolean addLyncServer(LyncServerDTO lyncServer) {
		// Becomes false only on ConnectionException; other runtime exceptions propagate.
		boolean isSuccess = true;
		try {
			lyncServerDao.addLyncServer(lyncServer);
		} catch (ConnectionException ex) {
			log.error("ConnectionException in addSkypeforBusinessServer: {}", ex);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncServerQueryService#getAllLyncServers()
	 **/
	@Override
	public List<LyncServerDTO> getAllLyncServers() {
		try {
			return lyncServerDao.getAllLyncServers();
		} catch (ConnectionException ex) {
			log.error("ConnectionException in getAllSkypeforBusinessServers: {}", ex);
		}
		// Reached only after a ConnectionException, so a failed read looks the same as an empty
		// table.
		return Collections.emptyList();
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncServerQueryService#deleteLyncServer(LyncServerDTO)
	 **/
	@Override
	public boolean deleteLyncServer(LyncServerDTO lyncServer) {
		boolean isSuccess = true;
		try {
			// Only the IP address is used, and deleting an IP that is not stored still reports
			// success.
			lyncServerDao.deleteLyncServer(lyncServer.getIpAddress());
		} catch (ConnectionException ex) {
			log.error("ConnectionException in deleteSkypeforBusinessServer: {}", ex);
			isSuccess = false;
		}
		return isSuccess;
	}


}
