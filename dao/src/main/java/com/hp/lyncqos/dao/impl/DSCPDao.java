/*
 * Keeps one DSCP value and one VLAN PCP value per session media type in a Cassandra table, using
 * Astyanax CQL queries. The constructor checks whether the table exists and creates it if not, so
 * the other methods can run as soon as an instance exists. Media types are stored as their enum
 * ordinal and read back by indexing SessionMediaType.values(), so the enum's constant order has to
 * stay stable while data is kept. Row reads and writes use quorum consistency; creating and
 * dropping the table use ALL.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DSCP table holds a mapping of media type and dscp value for that type
 * 
 */
public class DSCPDao {

	private static final Logger LOGGER = LoggerFactory.getLogger(DSCPDao.class);

	private static final String DSCP_TABLE = "lyncqos_dscp";
	private static final String SELECT_FIELDS = "*";

	private Keyspace ks;

	/**
	 * Astyanax only needs this column family as a handle for prepareQuery; the table each query
	 * touches comes from the CQL text.
	 */
	private ColumnFamily<String, String> DSCP_CF = ColumnFamily.newColumnFamily("DSCPColumnFamily", StringSerializer.get(), StringSerializer.get());

	/**
	 * media_type is the whole primary key, so the table holds at most one row per media type.
	 * gc_grace_seconds = 0 lets tombstones from deleteDSCP be purged at the next compaction.
	 */
	private static final String CREATE_DSCP_TABLE = String.format(
			"create table %1$s (media_type int, dscp int, vlan_pcp int, primary key(media_type))"
					+ " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", DSCP_TABLE);

	/**
	 * A CQL update writes the row whether or not it already exists, which is why one method serves
	 * both add and update. The placeholders are bound in the order dscp, vlan_pcp, media_type.
	 */
	private static final String INSERT_DATA = String.format("update %1$s set dscp =  ?, vlan_pcp =  ? where media_type = ?", DSCP_TABLE);

	private static final String DELETE_DATA = String.format("delete from  %1$s where media_type = ?", DSCP_TABLE);

	private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, DSCP_TABLE);

	private static final String DROP_DSCP_TABLE = String.format("DROP TABLE %1$s", DSCP_TABLE);

	/**
	 * Quorum for data reads and writes; ALL is kept for schema changes.
	 */
	private static final ConsistencyLevel consistency_QUORUM = ConsistencyLevel.CL_QUORUM;
	private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;

	public DSCPDao(Keyspace ks) throws ConnectionException {
		this.ks = ks;
		// The create statement has no "if not exists", so this check is what keeps a second
		// construction from issuing a create against an existing table.
		if (!CassandraUtils.columnFamilyExists(ks, DSCP_TABLE)) {
			initTable();
		}
	}

	private void initTable() throws ConnectionException {

		LOGGER.info("Initializing DSCP table");

		ks.prepareQuery(DSCP_CF).setConsistencyLevel(consistency_ALL).withCql(CREATE_DSCP_TABLE).execute();

	}

	/**
	 * Adds or updates the DSCP value for the given media type
	 * 
	 * @param dscp
	 * @throws ConnectionException
	 */
	public void addUpdateDSCP(DscpDTO dscp) throws ConnectionException {

		LOGGER.info("Writing to DSCP table");

		CqlQuery<String, String> query = ks.prepareQuery(DSCP_CF).setConsistencyLevel(consistency_QUORUM).withCql(INSERT_DATA);

		// The bind order must match INSERT_DATA. For example, DSCP 10 and PCP 3 for the media type
		// at ordinal 1 gives "set dscp = 10, vlan_pcp = 3 where media_type = 1".
		query.asPreparedStatement().withIntegerValue(dscp.getDscpValue()).withIntegerValue(dscp.getVlanPcp()).withIntegerValue(dscp.getMediaType().ordinal())
				.execute();

	}

	/**
	 * Lists all DSCP-ToS values for all media types available in the system and
	 * their corresponding configured IDSCP values
	 * 
	 * @return
	 * @throws ConnectionException
	 */
	public List<DscpDTO> getAllDSCP() throws ConnectionException {

		LOGGER.info("Reading from DSCP table");

		List<DscpDTO> dscpList = new ArrayList<DscpDTO>();

		OperationResult<CqlResult<String, String>> result;

		result = ks.prepareQuery(DSCP_CF).setConsistencyLevel(consistency_QUORUM).withCql(SELECT_ALL).asPreparedStatement().execute();

		// There is no where clause or limit, so every stored media type is returned. An empty
		// table gives an empty list.
		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			// The stored ordinal indexes the current enum. A value outside its range throws
			// ArrayIndexOutOfBoundsException, and a null media_type fails when the Integer is
			// unboxed.
			SessionMediaType type = SessionMediaType.values()[columns.getIntegerValue("media_type", null)];
			// dscp and vlan_pcp are passed through as null when the column has no value.
			Integer dscpValue = columns.getIntegerValue("dscp", null);
			Integer vlanPcpValue = columns.getIntegerValue("vlan_pcp", null);
			DscpDTO dscp = new DscpDTO(type, dscpValue, vlanPcpValue);
			dscpList.add(dscp);
		}
		return dscpList;
	}

	/**
	 * 
	 * Deletes DSCP table data for the given mediaType
	 * 
	 * @param mediaType
	 * @throws ConnectionException
	 */
	public void deleteDSCP(SessionMediaType mediaType) throws ConnectionException {

		LOGGER.info("Deleteing from DSCP table");

		CqlQuery<String, String> query = ks.prepareQuery(DSCP_CF).setConsistencyLevel(consistency_QUORUM).withCql(DELETE_DATA);

		// Removes the single row keyed by this type's ordinal.
		query.asPreparedStatement().withIntegerValue(mediaType.ordinal()).execute();

	}

	/**
	 * Drops the DSCP table.
	 * 
	 * @throws ConnectionException
	 */
	public void dropDSCPTable() throws ConnectionException {

		LOGGER.info("Dropping DSCP table");

		// ALL consistency, matching the table creation.
		CqlQuery<String, String> query = ks.prepareQuery(DSCP_CF).setConsistencyLevel(consistency_ALL).withCql(DROP_DSCP_TABLE);

		query.asPreparedStatement().execute();
	}

}
