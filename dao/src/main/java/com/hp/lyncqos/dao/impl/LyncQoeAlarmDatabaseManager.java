/*
 * Serves alarm configuration, per-location alarm flags and per-location window data by passing
 * each call to one of three DAOs that share one keyspace. Every service method is a single
 * delegation, so return values and exceptions come straight from the DAO. The keyspace constructor
 * turns a ConnectionException into an unchecked failure. The no-argument constructor uses the
 * shared CQLKeyspaceProvider keyspace and lets the checked exception reach its caller.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.LyncQoeAlarmDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used to provide interface between the outside world and Qoe alarm operations
 */
@Component
@Service
public class LyncQoeAlarmDatabaseManager implements LyncQoeAlarmDatabaseService{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LyncQoeAlarmDatabaseManager.class);
	/**
	 * The three DAOs are assigned only in the constructors, and each service method reads exactly
	 * one of them.
	 */
	private QoeAlarmConfigDao qoeAlarmConfigDao;
	private QoeAlarmFlagDao qoeAlarmFlagDao;
	private QoeAlarmWindowDao qoeAlarmWindowDao;
	
	/**
	 * Failures are logged and rethrown as IllegalStateException, so construction fails
	 * outright instead of leaving any DAO null.
	 */
	LyncQoeAlarmDatabaseManager(Keyspace ks) {
		try {
			// The DAOs are built one after another against the same keyspace, and a failure in any
			// of them aborts construction of the whole manager.
			qoeAlarmConfigDao=new QoeAlarmConfigDao(ks);
			qoeAlarmFlagDao=new QoeAlarmFlagDao(ks);
			qoeAlarmWindowDao=new QoeAlarmWindowDao(ks);
		} catch (ConnectionException e) {
			LOGGER.error("Exception while creating Qoe Alarm Config DAO : {}",e.getMessage());
			throw new IllegalStateException("Exception while creating Qoe Alarm DAOs", e);
		}
	}

	/**
	 * Uses the shared keyspace from CQLKeyspaceProvider. Unlike the keyspace constructor, this one
	 * lets a ConnectionException escape as a checked exception.
	 */
	public LyncQoeAlarmDatabaseManager() throws ConnectionException{
		qoeAlarmConfigDao=new QoeAlarmConfigDao(CQLKeyspaceProvider.KEYSPACE);
		qoeAlarmFlagDao=new QoeAlarmFlagDao(CQLKeyspaceProvider.KEYSPACE);
		qoeAlarmWindowDao=new QoeAlarmWindowDao(CQLKeyspaceProvider.KEYSPACE);
	}

	@Override
	public boolean updateQoeAlarmConfig(final LyncQoeAlarmConfigDTO qoeAlarmConfig)
			throws Exception {
		return qoeAlarmConfigDao.updateQoeAlarmConfig(qoeAlarmConfig);
		
	}

	@Override
	public LyncQoeAlarmConfigDTO getQoeAlarmConfig() throws Exception{
		return qoeAlarmConfigDao.getQoeAlarmConfig();
		
		
	}

	@Override
	public boolean clearQoeAlarmConfig() throws ConnectionException{
		// Clears the entire configuration table through a truncate, not a single entry.
		return qoeAlarmConfigDao.truncateQoeAlarmConfigTable();
	}

	@Override
	public QoeAlarmFlag getQoeAlarmFlag(final String location) throws ConnectionException {
		return qoeAlarmFlagDao.getQoeAlarmFlag(location);
	}

	@Override
	public boolean setQoeAlarmFlag(final String location, final QoeAlarmFlag qoeAlarmFlag) throws ConnectionException {
		return qoeAlarmFlagDao.setQoeAlarmFlag(location,qoeAlarmFlag);
	}

	@Override
	public boolean clearQoeAlarmFlagTable() throws ConnectionException {
		return qoeAlarmFlagDao.truncateQoeAlarmFlagTable();
	}
	
	@Override
	public long getWindowCount(final String location) throws ConnectionException {
		return qoeAlarmWindowDao.getWindowCount(location);
	}

	@Override
	public boolean updateQoeAlarmWindow(final String location,final String session_id) throws ConnectionException {
		return qoeAlarmWindowDao.updateQoeAlarmWindow(location,session_id);
	}

	@Override
	public boolean clearQoeAlarmWindowTable() throws ConnectionException {
		return qoeAlarmWindowDao.truncateQoeAlarmWindowTable();
	}
	
	public boolean deleteLocationWindow(final String location) throws ConnectionException{
		// Touches only the window DAO. To remove a location from both window and flag storage, a
		// caller also needs deleteLocationFlag.
		return qoeAlarmWindowDao.deleteLocation(location);
	}
	
	public boolean deleteLocationFlag(final String location) throws ConnectionException{
		return qoeAlarmFlagDao.deleteLocation(location);
	}
	
	@Override
	public void changeWindowSize(final int windowsize) {
		// changeTTL is invoked on the QoeAlarmWindowDao class, not through the qoeAlarmWindowDao
		// field, so the value is not tied to this instance's DAO.
		QoeAlarmWindowDao.changeTTL(windowsize);
		
	}
	
}
