package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO class to handle the queries to perform operations on the bandwidth
 * template table.
 */
public class BandwidthTemplateDAO {

	/** Logger for this class. */
	private static final Logger LOGGER = LoggerFactory.getLogger(BandwidthTemplateDAO.class);

	/** Constants to hold the table name. */
	private static final String BANDWIDTH_TEMPLATE_TABLE = "lyncqos_bandwidthTemplate";

	/**
	 * Every column is selected, and rows are read by column name, so the order of columns in the
	 * table does not matter.
	 */
	private static final String SELECT_FIELDS = "*";

	private Keyspace keyspace;

	/**
	 * Supplies only the key and column serializers for prepareQuery; each CQL statement names its
	 * own table.
	 */
	private ColumnFamily<String, String> BANDWIDTH_TEMPLATE_CF = ColumnFamily.newColumnFamily(
			"BandwidthTemplateColumnFamily", StringSerializer.get(), StringSerializer.get());

	/**
	 * @formatter:off Schema for bandwidth template table:
	 *                      ______________________________________________________
	 *                      bandwidthtemplatename| text	                        |
	 *                      wanbandwidth	     | double                       |
	 *                      cacmode				 | text                         |
	 *                      audioallocation		 | double                       |
	 *                      videoallocation		 | double                       |
	 *                      appsharingallocation | double                       |
	 *                      ---------------------------------------------------------
	 * @formatter:on
	 */

	// CQL statement to create a table to store the bandwidth template data.
	private static final String CREATE_BANDWIDTH_TEMPLATE_TABLE = String
			.format(
					"create table %1$s ( bandwidthtemplatename text, wanbandwidth double, cacmode text, audioallocation double, "
							+ "videoallocation double, appsharingallocation double, primary key(bandwidthtemplatename)) "
							+ "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
					BANDWIDTH_TEMPLATE_TABLE);

	// CQL statement to update data to bandwidth template table.
	private static final String INSERT_DATA = String
			.format(
					"update %1$s set wanbandwidth = ?, cacmode = ?, audioallocation = ?, videoallocation = ?, appsharingallocation = ? "
							+ "WHERE bandwidthtemplatename = ?", BANDWIDTH_TEMPLATE_TABLE);

	// CQL statement to select all the template data from the bandwidth
	// template table.
	private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS,
			BANDWIDTH_TEMPLATE_TABLE);

	// CQL statement to delete the specified bandwidth template from the
	// bandwidth template table.
	private static final String DELETE_BANDWIDTH_TEMPLATE = String
			.format("delete from %s WHERE bandwidthtemplatename = ?", BANDWIDTH_TEMPLATE_TABLE);

	// CQL statement to drop the bandwidth template table.
	private static final String DROP_BANDWIDTH_TEMPLATE_TABLE = String
			.format("DROP TABLE %1$s", BANDWIDTH_TEMPLATE_TABLE);

	// Declare the quorum and all consistency levels.
	private static final ConsistencyLevel consistencyQuorum = ConsistencyLevel.CL_QUORUM;

	/**
	 * ALL is used only for creating and dropping the table; data reads and writes use QUORUM.
	 */
	private static final ConsistencyLevel consistencyAll = ConsistencyLevel.CL_ALL;

	/**
	 * Creates the table only when it is missing, so repeated construction leaves existing
	 * templates untouched. A ConnectionException from the check or the creation propagates.
	 */
	public BandwidthTemplateDAO(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
		if (!CassandraUtils.columnFamilyExists(this.keyspace, BANDWIDTH_TEMPLATE_TABLE)) {
			initTable();
		}
	}

	/**
	 * Method to prepare and execute the statement to create a table to store
	 * the bandwidth template data
	 */
	private void initTable() throws ConnectionException {
		LOGGER.info("Initializing Bandwidth Template table");
		// The table is created with gc_grace_seconds = 0, so tombstones from deletes can be purged
		// at the next compaction.
		keyspace.prepareQuery(BANDWIDTH_TEMPLATE_CF).setConsistencyLevel(consistencyAll)
				.withCql(CREATE_BANDWIDTH_TEMPLATE_TABLE).execute();
	}

	/**
	 * Method to prepare and execute the statement to add a bandwidth template
	 * 
	 * @param bwTempDto
	 *            Bandwidth template to be added
	 * @return true once the statement has been executed
	 */
	public boolean addBandwidthTemplate(BandwidthTemplateDTO bwTempDto) throws ConnectionException {
		// The statement is a CQL update, which inserts a missing row and overwrites the columns of
		// an existing one. Adding a template under an existing name replaces it.
		CqlQuery<String, String> query = keyspace.prepareQuery(BANDWIDTH_TEMPLATE_CF)
				.setConsistencyLevel(consistencyQuorum).withCql(INSERT_DATA);
		// Bind order must match the placeholders in INSERT_DATA: the five set values first, the
		// template name (the WHERE key) last. getCacMode() must not be null here.
		query.asPreparedStatement().withDoubleValue(bwTempDto.getWanBandwidth())
				.withStringValue(bwTempDto.getCacMode().getValue())
				.withDoubleValue(bwTempDto.getAudioAllocation())
				.withDoubleValue(bwTempDto.getVideoAllocation())
				.withDoubleValue(bwTempDto.getAppSharingAllocation())
				.withStringValue(bwTempDto.getBandwidthTemplateName()).execute();
		// Always true; a failed write surfaces only as ConnectionException.
		return true;
	}

	/**
	 * Method to prepare and execute the statement to get all the bandwidth
	 * template entries
	 * 
	 * @return List of bandwidth template entries
	 */
	public List<BandwidthTemplateDTO> getAllBandwidthTemplates() throws ConnectionException {

		OperationResult<CqlResult<String, String>> result;
		// SELECT_ALL has no WHERE clause, so every template is fetched in one request.
		result = keyspace.prepareQuery(BANDWIDTH_TEMPLATE_CF).setConsistencyLevel(consistencyQuorum)
				.withCql(SELECT_ALL).asPreparedStatement().execute();
		List<BandwidthTemplateDTO> list = new ArrayList<BandwidthTemplateDTO>();
		for (Row<String, String> row : result.getResult().getRows()) {
			final ColumnList<String> columns = row.getColumns();
			// Columns that are null in the row fall back to defaults: a null name, -1.0 for each
			// double, and "Percentage" for cacmode.
			final String name = columns.getStringValue("bandwidthtemplatename", null);
			final double bandwidth = columns.getDoubleValue("wanbandwidth", -1.0);
			final BandwidthTemplateDTO.CACMode mode = BandwidthTemplateDTO.CACMode.getEnum(columns
					.getStringValue("cacmode", "Percentage"));
			final double audioAllocation = columns.getDoubleValue("audioallocation", -1.0);
			final double videoAllocation = columns.getDoubleValue("videoallocation", -1.0);
			final double appShareAllocation = columns.getDoubleValue("appsharingallocation", -1.0);
			BandwidthTemplateDTO bwTempDto = new BandwidthTemplateDTO(name, bandwidth, mode,
					audioAllocation, videoAllocation, appShareAllocation);
			list.add(bwTempDto);
		}
		// Returns an unmodifiable copy. An empty table gives an empty list.
		return Collections.unmodifiableList(new ArrayList<BandwidthTemplateDTO>(list));
	}

	/**
	 * Method to prepare and execute the statement to delete the specified
	 * bandwidth template
	 * 
	 * @param bwTempName
	 *            Name of the bandwidth template to be deleted
	 */
	public void deleteBandwidthTemplate(String bwTempName) throws ConnectionException {
		CqlQuery<String, String> query = keyspace.prepareQuery(BANDWIDTH_TEMPLATE_CF)
				.setConsistencyLevel(consistencyQuorum).withCql(DELETE_BANDWIDTH_TEMPLATE);
		// Deleting a name that does not exist writes a tombstone and raises no error.
		query.asPreparedStatement().withStringValue(bwTempName).execute();
	}

	/**
	 * Method to prepare and execute the statement to drop the bandwidth
	 * template table
	 */
	public void dropBandwidthTemplateTable() throws ConnectionException {
		LOGGER.info("BandwidthTemplateDao: dropBandwidthTemplateTable()");
		// After the drop, this DAO has no table; the table is only recreated by constructing a new
		// DAO.
		CqlQuery<String, String> query = keyspace.prepareQuery(BANDWIDTH_TEMPLATE_CF)
				.setConsistencyLevel(consistencyAll).withCql(DROP_BANDWIDTH_TEMPLATE_TABLE);
		query.asPreparedStatement().execute();
	}
}
