/*
 * Exposes SDN manager storage as a service by wrapping LyncSDNManagerDao and turning each
 * ConnectionException into a logged error and a plain result. On such a failure, writes return
 * false and reads return an empty list. Add and update both map to the same DAO upsert.
 * Construction can still throw ConnectionException, because the DAO constructor may create the
 * table.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.LyncSDNManagerQueryService;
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

/**
 * <p>
 * Implementation of {@link LyncSDNManagerQueryService}
 * </p>
 *
 */
@Component
@Service
public class LyncSDNManagerQueryManager implements LyncSDNManagerQueryService {

	/**
	 * Package-private and set once by whichever constructor runs.
	 */
	LyncSDNManagerDao lyncSDNManagerDao;
	private final Logger log = LoggerFactory
			.getLogger(LyncSDNManagerQueryManager.class);

	LyncSDNManagerQueryManager(Keyspace ks) throws ConnectionException {
		lyncSDNManagerDao = new LyncSDNManagerDao(ks);
	}

	public LyncSDNManagerQueryManager() throws ConnectionException {
		lyncSDNManagerDao = new LyncSDNManagerDao(CQLKeyspaceProvider.KEYSPACE);
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncSDNManagerQueryService#addSDNManager(LyncServerDTO)
	 **/
	@Override
	public boolean addSDNManager(LyncServerDTO dto) {
		// Starts true and becomes false only when the DAO throws ConnectionException; any other
		// runtime exception still reaches the caller.
		boolean result = true;
		try {
			log.debug("Inside createAddSkypeforBusinessServerQuery: {}", dto.getIpAddress());
			lyncSDNManagerDao.addUpdateSDNManager(dto);
		} catch (ConnectionException e) {
			log.error("ConnectionException in createAddServerQuery: {}", e);
			result = false;
		}
		return result;
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncSDNManagerQueryService#getAllSDNManager()
	 **/
	@Override
	public List<LyncServerDTO> getAllSDNManager() {
		try {
			return lyncSDNManagerDao.getAllSDNManager();
		} catch (ConnectionException e) {
			log.error("ConnectionException in createFindSkypeforBusinessServerQuery: {}", e);
		}
		// Reached only after a ConnectionException. Callers see the same empty list as for an
		// empty table, so they cannot tell the two cases apart.
		return Collections.emptyList();
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncSDNManagerQueryService#udateSDNManager(LyncServerDTO)
	 **/
	@Override
	public boolean udateSDNManager(LyncServerDTO dto) {
		boolean result = true;
		try {
			// Runs the same upsert as addSDNManager, so updating an IP that was never added
			// creates it.
			lyncSDNManagerDao.addUpdateSDNManager(dto);
		} catch (ConnectionException e) {
			log.error("ConnectionException in createpUdateSkypeforBusinessServerQuery: {}", e);
			result = false;
		}
		return result;
	}

	/**
	 * @see com.hp.lyncqos.dao.api.LyncSDNManagerQueryService#deleteSDNManager(LyncServerDTO)
	 **/
	@Override
	public boolean deleteSDNManager(LyncServerDTO dto) {
		boolean result = true;
		try {
			// Only the DTO's IP address is used. A CQL DELETE of an absent key does not fail, so
			// true does not show that a row existed.
			lyncSDNManagerDao.deleteSDNManager(dto.getIpAddress());
		} catch (ConnectionException e) {
			log.error("ConnectionException in createDeleteSkypeforBusinessServerQuery: {}", e);
			result = false;
		}
		return result;
	}

}
