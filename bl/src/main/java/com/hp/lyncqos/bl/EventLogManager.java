/*
 * Builds event log records stamped with a severity, the current time and a controller id, and
 * hands them to the bound database service, which also answers log queries. The three severity
 * helpers fill an EventLogDTO the same way and differ only in level. They and createEventLog all
 * go through createNewEventLog, which catches storage failures and only logs a warning. The
 * controller id comes either from the constructor or, at activation, from the system information
 * service. The bind and unbind methods can swap or clear the dynamic references at runtime, so
 * each use of the database service checks it for null first.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.dao.api.EventLogDatabaseService;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;
import com.hp.lyncqos.model.dto.EventLogSeverity;
import com.hp.sdn.adm.system.SystemInformationService;

import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(enabled = true)
@Service
public class EventLogManager implements EventLogService {

    /** logging */
    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogManager.class);

    /**
     * Stamped on every record the severity helpers build; stays null if neither the constructor
     * nor activate set it, for example when the system information service was not bound at
     * activation.
     */
    private String controllerId;

    /**
     * Volatile because the dynamic policy lets the framework rebind or clear this field on another
     * thread while logging calls are in progress.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile EventLogDatabaseService eventLogDatabaseService;
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile SystemInformationService sysInfoSvc;

    // ---------------------------
    // -- OSGI Managed Methods
    // ---------------------------

    @Activate
    public void activate() {
        LOGGER.info("Activate Skype for Business Event Logs");
        // The id is read only once here, so a later rebind of the system information service does
        // not refresh it.
        if (sysInfoSvc != null) {
            this.controllerId = sysInfoSvc.getSystem().getId().getValue().toString();
        }
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("Deactivate Skype for BUsiness Event Logs");
    }

    public EventLogManager() {
    }

    public EventLogManager(String controllerId) {
        this.controllerId = controllerId;
    }

    public List<EventLogDTO> getEventLogs(EventLogCriteriaDTO criteria) throws Exception {
        // Returns null rather than an empty list when no database service is bound, so callers
        // must tell that case apart from an empty result.
        if (this.eventLogDatabaseService == null)
            return null;
        return this.eventLogDatabaseService.getEventLogs(criteria);
    }

    /**
     * @see EventLogService#createInfoEventLog(java.lang.String, EventLogArea)
     */
    @Override
    public void createInfoEventLog(String message, final EventLogArea area) {
        EventLogDTO newLog = new EventLogDTO();
        newLog.setArea(area);
        // Time is stored as milliseconds since the epoch, taken when the record is built rather
        // than when it is stored.
        newLog.setTime(new Date().getTime());
        newLog.setLevel(EventLogSeverity.INFO);
        newLog.setMessage(message);
        newLog.setControllerId(controllerId);
        this.createNewEventLog(newLog);
    }

    /**
     * @see EventLogService#createErrorEventLog(java.lang.String, EventLogArea)
     */
    @Override
    public void createErrorEventLog(String message, EventLogArea area) {
        EventLogDTO newLog = new EventLogDTO();
        newLog.setArea(area);
        newLog.setTime(new Date().getTime());
        newLog.setLevel(EventLogSeverity.ERROR);
        newLog.setMessage(message);
        newLog.setControllerId(controllerId);
        this.createNewEventLog(newLog);
    }

    /**
     * @see EventLogService#createWarnEventLog(java.lang.String, EventLogArea)
     */
    @Override
    public void createWarnEventLog(String message, EventLogArea area) {
        EventLogDTO newLog = new EventLogDTO();
        newLog.setArea(area);
        newLog.setTime(new Date().getTime());
        newLog.setLevel(EventLogSeverity.WARN);
        newLog.setMessage(message);
        newLog.setControllerId(controllerId);
        this.createNewEventLog(newLog);
    }

    @Override
    public void createEventLog(EventLogDTO dto) {
        // The caller's DTO is passed through unchanged, so its area, time, level and controller id
        // are whatever the caller set.
        this.createNewEventLog(dto);
    }

    /**
     * This internal method create a new event log
     * 
     * @param eventLog
     */
    protected void createNewEventLog(EventLogDTO eventLog) {
        try {
            // A missing service or a failing store is logged and the entry dropped, so writing an
            // event log never throws back into the caller's own work.
            if (eventLogDatabaseService != null) {
                eventLogDatabaseService.addEventLog(eventLog);
            }
            else {
                LOGGER.warn("eventLogDatabaseService is not available");
            }
        }
        catch (Exception e) {
            LOGGER.warn("Enable to add event log : " + eventLog.getMessage() + " ", e);
        }
    }

    // --------------
    // Injections
    // --------------

    protected void setEventLogDatabaseService(EventLogDatabaseService eventLogDatabaseService) {
        this.eventLogDatabaseService = eventLogDatabaseService;
    }

    /**
     * The set methods assign exactly as the bind methods do, letting code outside the component
     * framework inject dependencies directly.
     */
    protected void setSysInfoSvc(SystemInformationService asysInfoSvc) {
        this.sysInfoSvc = asysInfoSvc;
    }

    protected void bindEventLogDatabaseService(EventLogDatabaseService eventLogDatabaseService) {
        this.eventLogDatabaseService = eventLogDatabaseService;
    }

    /**
     * Clearing only when the departing service is the one held keeps a replacement that was bound
     * before the old one was unbound.
     */
    protected void unbindEventLogDatabaseService(EventLogDatabaseService service) {
        if (this.eventLogDatabaseService == service) {
            this.eventLogDatabaseService = null;
        }
    }
    protected void bindSysInfoSvc(SystemInformationService asysInfoSvc) {
        this.sysInfoSvc = asysInfoSvc;
    }

    protected void unbindSysInfoSvc(SystemInformationService service) {
        if (this.sysInfoSvc == service) {
            this.sysInfoSvc = null;
        }
    }
}
