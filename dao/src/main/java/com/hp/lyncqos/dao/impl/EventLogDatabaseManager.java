/*
 * Publishes the event log DAO as an OSGi declarative service implementing EventLogDatabaseService.
 * Either constructor builds the DAO, which creates the table if it is absent. The service methods
 * pass straight through to the DAO, and activation and deactivation only log.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.EventLogDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class EventLogDatabaseManager implements EventLogDatabaseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogDatabaseManager.class);
    /**
     * Assigned by a constructor. Both constructors either set it or throw, so it is never null
     * after construction.
     */
    private EventLogDao eventLogDao;

    @Activate
    public void activate() {
        LOGGER.info("Activate Event Logs");
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivate Event Logs");
    }

    /**
     * A ConnectionException here is logged and rethrown as an IllegalStateException, so no manager
     * is built without a DAO.
     */
    EventLogDatabaseManager(Keyspace ks) {
        try {
            eventLogDao = new EventLogDao(ks);
        } catch (ConnectionException e) {
            LOGGER.error("Exception while creating EventLog DAO : {}", e.getMessage());
            throw new IllegalStateException("Exception while creating EventLog DAO", e);
        }
    }

    /**
     * Takes the shared static keyspace from CQLKeyspaceProvider. Unlike the other constructor, it
     * lets a ConnectionException escape unwrapped.
     */
    public EventLogDatabaseManager() throws ConnectionException {
        eventLogDao = new EventLogDao(CQLKeyspaceProvider.KEYSPACE);
    }

    @Override
    public List<EventLogDTO> getEventLogs(EventLogCriteriaDTO eventLogCriteria) throws Exception {
        return eventLogDao.getEventLogs(eventLogCriteria);
    }

    /**
     * The DAO returns a constant true, so this returns true unless the write throws.
     */
    @Override
    public boolean addEventLog(EventLogDTO eventLog) throws ConnectionException {
        return eventLogDao.addEventLog(eventLog);
    }
}
