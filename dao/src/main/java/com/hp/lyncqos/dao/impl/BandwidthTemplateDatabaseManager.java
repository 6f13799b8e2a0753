/*
 * Offers adding or updating, listing and deleting bandwidth templates as a service, passing each
 * call to one BandwidthTemplateDAO. The package-private constructor keeps a DAO creation failure
 * instead of throwing it. dao() then rethrows that failure on each later call, so the error shows
 * up when an operation is used.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.BandwidthTemplateDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the operations for bandwidth template tables.
 */
@Component
@Service
public class BandwidthTemplateDatabaseManager implements BandwidthTemplateDatabaseService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(BandwidthTemplateDatabaseManager.class);

	private BandwidthTemplateDAO bandwidthTemplateDao;

	/**
	 * Set only by the package-private constructor when creating the DAO fails;
	 * bandwidthTemplateDao then stays null.
	 */
	private ConnectionException daoCreationFailure;

	BandwidthTemplateDatabaseManager(Keyspace ks) {
		try {
			this.bandwidthTemplateDao = new BandwidthTemplateDAO(ks);
		} catch (ConnectionException e) {
			LOGGER.error("Exception while creating BandwidthTemplate DAO : {}", e.getMessage());
			this.daoCreationFailure = e;
		}
	}

	/**
	 * Uses the shared keyspace and, unlike the other constructor, lets a ConnectionException
	 * propagate to the caller.
	 */
	public BandwidthTemplateDatabaseManager() throws ConnectionException {
		bandwidthTemplateDao = new BandwidthTemplateDAO(CQLKeyspaceProvider.KEYSPACE);
	}

	public boolean addOrUpdateBandwidthTemplate(BandwidthTemplateDTO bandwidthTemplate)
			throws Exception {
		return dao().addBandwidthTemplate(bandwidthTemplate);
	}

	public List<BandwidthTemplateDTO> getAllBandwidthTemplates() throws Exception {
		return dao().getAllBandwidthTemplates();
	}

	public void deleteBandwidthTemplate(String bandwidthTemplate) throws Exception {
		dao().deleteBandwidthTemplate(bandwidthTemplate);
	}

	private BandwidthTemplateDAO dao() throws ConnectionException {
		// While the DAO is missing, every call rethrows the same stored exception instance.
		if (bandwidthTemplateDao == null && daoCreationFailure != null) {
			throw daoCreationFailure;
		}
		return bandwidthTemplateDao;
	}
}
