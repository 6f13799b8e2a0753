/*
 * Persists named subnet lists in a Cassandra table keyed by name. Each row holds a bandwidth
 * template name, the subnets as a list of text, and two int-to-int maps keyed by SessionMediaType
 * ordinal: one for DSCP values and one for VLAN PCP values. addUpdateSubnetList flattens a
 * SubnetListDTO into these columns. getAllSubnetLists rebuilds the DTOs by parsing the subnet
 * strings and pairing the two maps by key. As in the status DAO, the constructor creates the table
 * when it is missing, and schema changes run at ALL while row operations run at QUORUM.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.Subnet;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.ListSerializer;
import com.netflix.astyanax.serializers.MapSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubnetListDao 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SubnetListDao.class);
    private static final String SUBNETLIST_TABLE = "lyncqos_subnetlist";
    private static final String SELECT_FIELDS = "*";

    private Keyspace ks;
    /**
     * This handle supplies only serializers to prepareQuery. The CQL text names the actual table.
     */
    private ColumnFamily<String, String> SUBNETLIST_CF = ColumnFamily.newColumnFamily("SubnetListColumnFamily", StringSerializer.get(), StringSerializer.get());

    // Create table
    private static final String CREATE_SUBNETLIST_TABLE = String.format(
            "create table %1$s ( "
                    + "name text, "
                    + "template_name text, "
                    + "subnets list<text>, "
                    + "dscp map<int, int>, "
                    + "vlan_pcp map<int, int>, "
                    + "primary key(name)) with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
            SUBNETLIST_TABLE);

    //Insert record
    private static final String INSERT_DATA = String.format("update %1$s set template_name = "
        		+ "?, subnets =  ?, dscp =  ?, vlan_pcp =  ? where name = ?",
            SUBNETLIST_TABLE);

    //Delete a record
    private static final String DELETE_DATA = String.format("delete from  %1$s where name = ?", SUBNETLIST_TABLE);

    // Select all  from table
    private static final String SELECT_ALL = String.format("select %1$s from %2$s", SELECT_FIELDS, SUBNETLIST_TABLE);

    // Drop the table
    private static final String DROP_SUBNETLIST_TABLE = String.format("DROP TABLE %1$s", SUBNETLIST_TABLE);
    
    private static final ConsistencyLevel consistency_QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel consistency_ALL = ConsistencyLevel.CL_ALL;

    /**
     * The table is created here when absent, and every other method relies on that having
     * happened.
     */
    public SubnetListDao(Keyspace ks) throws ConnectionException
    {
        this.ks = ks;
        if(!CassandraUtils.columnFamilyExists(ks, SUBNETLIST_TABLE))
            initTable();
    }

    private void initTable() throws ConnectionException {
    	LOGGER.info("Initializing Subnet List table");
        ks.prepareQuery(SUBNETLIST_CF).setConsistencyLevel(consistency_ALL).withCql(CREATE_SUBNETLIST_TABLE).execute();
    }

    /**
     * This is an upsert. The list and map serializers encode Java collections into the byte form
     * of CQL list<text> and map<int,int>, and the prepared statement binds them raw.
     */
    public void addUpdateSubnetList(SubnetListDTO subnetList) throws ConnectionException {
    	
    	LOGGER.info("Writing to Subnet List table");
        CqlQuery<String, String> query = ks.prepareQuery(SUBNETLIST_CF).setConsistencyLevel(consistency_QUORUM).withCql(INSERT_DATA);
        
        ListSerializer<String> listSerializer = new ListSerializer<String>(UTF8Type.instance); 
        MapSerializer<Integer, Integer> mapSerializer = new MapSerializer<Integer, Integer>(Int32Type.instance, Int32Type.instance); 
        
        String name = subnetList.getName();
        String bwTemplateName = subnetList.getBandwidthTemplateName();
        List<String> subnets = new ArrayList<String>();
        // Subnets are stored as their toString form and read back with Subnet.valueOf, so the two
        // must round-trip.
        for (Subnet subnet : subnetList.getSubnets())
        	subnets.add(subnet.toString());
        
        Map<Integer, Integer> dscpMap = new HashMap<>();
        Map<Integer, Integer> vlanPcpMap = new HashMap<>();
        // Keys are enum ordinals, so the stored data depends on SessionMediaType's declaration
        // order. Reordering the enum changes which type existing rows decode to. Two DscpDTOs with
        // the same media type collide, and the one iterated last wins.
        for (DscpDTO dscp : subnetList.getDscps()) {
        	dscpMap.put(dscp.getMediaType().ordinal(), dscp.getDscpValue());
        	vlanPcpMap.put(dscp.getMediaType().ordinal(), dscp.getVlanPcp());
        }
      

        // The bind order must follow the placeholders: template, subnets, dscp, vlan_pcp, and
        // finally name. Each set assigns the whole collection, replacing the stored one rather
        // than appending to it.
        query.asPreparedStatement().withStringValue(bwTemplateName).withValue(listSerializer.toByteBuffer(subnets)).withValue(mapSerializer.toByteBuffer(dscpMap)).withValue(mapSerializer.toByteBuffer(vlanPcpMap)).withStringValue(name).execute();

    }

    /**
     * Reads every row at QUORUM and turns each one into a SubnetListDTO.
     */
    public List<SubnetListDTO> getAllSubnetLists() throws ConnectionException
    {

        List<SubnetListDTO> subnetLists = new ArrayList<>();
        // These variables are reassigned for each row. Only their declarations sit outside the
        // loop.
        List<String> subnetStrList = null;
        Map<Integer, Integer> dscpMap = null;
    	Map<Integer, Integer> vlanPcpMap = null;
        OperationResult<CqlResult<String, String>> result = ks.prepareQuery(SUBNETLIST_CF).setConsistencyLevel(consistency_QUORUM).withCql(SELECT_ALL).asPreparedStatement().execute();

        for(Row<String, String> row : result.getResult().getRows())
        {
        	List<Subnet> subnetList = new ArrayList<>();
        	Set<DscpDTO> dscpSet = new HashSet<>();
        	
            ColumnList<String> columns = row.getColumns();

            String locName = columns.getStringValue("name", null);
            // A row without a template name reads back as "None" instead of null.
            String tempName = columns.getStringValue("template_name", "None");
            // Absent collection columns default to empty collections, so the loops below simply
            // run zero times.
            subnetStrList = columns.getValue("subnets", new ListSerializer<String>(UTF8Type.instance), new ArrayList<String>());  
            dscpMap = columns.getValue("dscp", new MapSerializer<Integer, Integer>(Int32Type.instance, Int32Type.instance), new HashMap<Integer, Integer>());
            vlanPcpMap = columns.getValue("vlan_pcp", new MapSerializer<Integer, Integer>(Int32Type.instance, Int32Type.instance), new HashMap<Integer, Integer>());

            for (int i = 0; i < subnetStrList.size(); i++)
            	subnetList.add(Subnet.valueOf(subnetStrList.get(i)));
            
            // DscpDTOs are built only from dscp keys. For example, dscp {0:46, 1:34} with vlan_pcp
            // {0:5} gives ordinal 0 → (46, 5) and ordinal 1 → (34, null). A key present only in
            // vlan_pcp is dropped.
            for (Map.Entry<Integer, Integer> entry : dscpMap.entrySet()) {
            	// A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException
            	// and aborts the whole read.
            	SessionMediaType type = SessionMediaType.values()[entry.getKey()];
            	Integer dscpValue = entry.getValue();
            	Integer vlanPCPValue = vlanPcpMap.get(entry.getKey());
            	DscpDTO dscpDTO = new DscpDTO(type, dscpValue, vlanPCPValue);
            	dscpSet.add(dscpDTO);
            }

            SubnetListDTO locationQOSSettings = new SubnetListDTO(locName, tempName, subnetList, dscpSet);
            subnetLists.add(locationQOSSettings);
        }
        return subnetLists;
    }
    
    /**
     * Deletes the row for the given name. Deleting a name that is not stored does not raise an
     * error.
     */
    public void deleteSubnetList(String name) throws ConnectionException
    {
    	LOGGER.info("Deleteing from Subnet List table");
        CqlQuery<String, String> query = ks.prepareQuery(SUBNETLIST_CF).setConsistencyLevel(consistency_QUORUM).withCql(DELETE_DATA);
        query.asPreparedStatement().withStringValue(name).execute();

    }

    /**
     * After the drop, other calls fail until a new DAO recreates the table. This class has no
     * truncate counterpart.
     */
    public void dropSubnetListTable() throws ConnectionException
    {
    	LOGGER.info("Dropping Subnet List table");
        CqlQuery<String, String> query = ks.prepareQuery(SUBNETLIST_CF).setConsistencyLevel(consistency_ALL).withCql(DROP_SUBNETLIST_TABLE);
        query.asPreparedStatement().execute();
    }

}
