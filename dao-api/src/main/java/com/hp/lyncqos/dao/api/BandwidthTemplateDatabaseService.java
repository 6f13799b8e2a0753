/*
 * Declares reading all bandwidth templates, adding or updating one from a DTO, and deleting one by
 * template name; each call can throw.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;

import java.util.List;

public interface BandwidthTemplateDatabaseService {
	List<BandwidthTemplateDTO> getAllBandwidthTemplates() throws Exception;
	boolean addOrUpdateBandwidthTemplate(BandwidthTemplateDTO bandwidthTemplate) throws Exception;
	void deleteBandwidthTemplate(String templateName) throws Exception;
}
