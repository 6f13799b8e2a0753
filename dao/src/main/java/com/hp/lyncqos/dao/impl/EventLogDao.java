/*
 * Stores and reads event log entries in a Cassandra CQL table through an Astyanax keyspace. The
 * constructor creates the table when it is absent, so the other methods can assume it exists. Each
 * add is an upsert that expires after the TTL. A read takes either a time window or the first rows
 * of the table and maps each row back to a DTO. Schema statements run at CL_ALL, data reads and
 * writes at CL_QUORUM.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;
import com.hp.lyncqos.model.dto.EventLogSeverity;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventLogDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogDao.class);
    /**
     * This field is not final, so it is not a compile-time constant, and static fields initialise
     * in textual order. This declaration must stay above the format strings that embed it, or they
     * would contain "null".
     */
    private static String EVENTLOG_TABLE = "lyncqos_eventlog";
    private static final String SELECT_FIELDS = "time, level, area, message, controller_id";
    private static final int days = 15;
    /**
     * 15 * 86400 = 1,296,000 seconds, written into every insert as the CQL TTL, after which
     * Cassandra drops the row by itself.
     */
    private static final int ttl = days * 86400; // 15 days the amount of seconds we keep the data
    private static final int LIMIT = 1000;
    private Keyspace keyspace;
    private ColumnFamily<String, String> EVENTLOG_CF = ColumnFamily.newColumnFamily(
            "EvntLogColumnFamily",
            StringSerializer.get(),
            StringSerializer.get());

    /**
     * Every row lives in the single partition 'eventlogs'. time is clustered descending, so reads
     * come back newest first. The random uid in the key keeps two events with the same time and
     * controller from overwriting each other. gc_grace_seconds = 0 lets tombstones of expired rows
     * be purged at the next compaction.
     */
    private static final String CREATE_EVENTLOG_TABLE = String.format(
            "create table %1$s (key text, time bigint, controller_id text, uid text, level int, area int, "
            + "message text, primary key(key, time, controller_id, uid)) "
            + "with gc_grace_seconds = 0 and clustering order by (time desc) and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
            EVENTLOG_TABLE);
    
    /**
     * A CQL UPDATE is an upsert, so this statement creates the row. The six markers bind in order:
     * level, area, message, time, controller_id, uid.
     */
    private static final String INSERT_DATA = String.format(
            "update %1$s using ttl %2$s set level = ?, area = ?, "
            + "message = ? where key = 'eventlogs'  AND time = ? AND controller_id = ? AND uid = ?",
            EVENTLOG_TABLE, ttl);
    private static final String SELECT_ALL = String.format(
            "select %1$s from %2$s limit %3$s",
            SELECT_FIELDS, EVENTLOG_TABLE, LIMIT);
    private static final String SELECT_RANGE = String.format(
            "select %1$s from %2$s where key = 'eventlogs' and time >= ? AND time <= ? limit %3$s",
            SELECT_FIELDS, EVENTLOG_TABLE, LIMIT);
    
    private static final String DROP_EVENTLOG_TABLE = String.format("DROP TABLE %1$s", EVENTLOG_TABLE);
    private static final ConsistencyLevel QUORUM = ConsistencyLevel.CL_QUORUM;
    private static final ConsistencyLevel ALL = ConsistencyLevel.CL_ALL;

    /**
     * The table check runs here, so a ConnectionException from the existence check or the create
     * reaches the caller and no DAO is built.
     */
    public EventLogDao(Keyspace keyspace) throws ConnectionException {
        this.keyspace = keyspace;
        if (!CassandraUtils.columnFamilyExists(keyspace, EVENTLOG_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
        LOGGER.debug("Initializing EventLog table");
        keyspace.prepareQuery(EVENTLOG_CF)
                .setConsistencyLevel(ALL)
                .withCql(CREATE_EVENTLOG_TABLE)
                .execute();
    }

    /**
     * Level and area are stored as their getValue() ints. The uid is a fresh random UUID per call,
     * so repeating a call stores a second row. The method returns true once execute completes; a
     * failed write shows up only as a ConnectionException.
     */
    public boolean addEventLog(EventLogDTO eventLog) throws ConnectionException {
        CqlQuery<String, String> query = keyspace.prepareQuery(EVENTLOG_CF)
                .setConsistencyLevel(QUORUM)
                .withCql(INSERT_DATA);
        query.asPreparedStatement()
                .withIntegerValue(eventLog.getLevel().getValue())
                .withIntegerValue(eventLog.getArea().getValue())
                .withStringValue(eventLog.getMessage())  
                .withLongValue(eventLog.getTime())
                .withStringValue(eventLog.getControllerId())
                .withStringValue(UUID.randomUUID().toString())
                .execute();
        return true;
    }

    /**
     * The window query needs both criteria bounds to be non-zero. If either is 0, both bounds are
     * ignored and up to LIMIT rows are read unfiltered; for example, beginAt = 500 with endAt = 0
     * reads from the whole table.
     */
    public List<EventLogDTO> getEventLogs(EventLogCriteriaDTO eventLogCriteria) throws ConnectionException {
        OperationResult<CqlResult<String, String>> result = null;
        List<EventLogDTO> list = new ArrayList<>();
        
        if (eventLogCriteria.getBeginAt() != 0 && eventLogCriteria.getEndAt() != 0) {
            result = keyspace.prepareQuery(EVENTLOG_CF)
                    .setConsistencyLevel(QUORUM)
                    .withCql(SELECT_RANGE)
                    .asPreparedStatement()
                    .withLongValue(eventLogCriteria.getBeginAt())
                    .withLongValue(eventLogCriteria.getEndAt())
                    .execute();
            LOGGER.info("EVENTLOGDAO : select range with params "+eventLogCriteria.getBeginAt()+" & "+eventLogCriteria.getEndAt());
        } else {
            result = keyspace.prepareQuery(EVENTLOG_CF)
                    .setConsistencyLevel(QUORUM)
                    .withCql(SELECT_ALL)
                    .asPreparedStatement()
                    .execute();
        }

        for (Row<String, String> row : result.getResult().getRows()) {
            ColumnList<String> columns = row.getColumns();
            EventLogDTO eventlog = new EventLogDTO();
            
            eventlog.setTime(columns.getLongValue("time", null));
            eventlog.setMessage(columns.getStringValue("message", null));
            // The stored int is used as an index into the enum's values() array. It must lie in
            // 0..values().length-1, or an ArrayIndexOutOfBoundsException ends the whole read.
            eventlog.setLevel(EventLogSeverity.values()[columns.getIntegerValue("level", null)]);
            eventlog.setArea(EventLogArea.values()[columns.getIntegerValue("area", null)]);               
            eventlog.setControllerId(columns.getStringValue("controller_id", null));
            
            list.add(eventlog);
        }
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    public void dropEventLogTable() throws ConnectionException {
        LOGGER.info("EventLogDao: dropEventLogTable()");
        CqlQuery<String, String> query = keyspace.prepareQuery(EVENTLOG_CF)
                .setConsistencyLevel(ALL).withCql(DROP_EVENTLOG_TABLE);
        query.asPreparedStatement().execute();
    }
}
