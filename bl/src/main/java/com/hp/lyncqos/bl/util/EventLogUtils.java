/*
 * Static helpers that write an event log entry through EventLogService and, optionally, the same
 * message to the support log via SLF4J. The service is looked up once through ServiceLocator when
 * the class loads and can be replaced with setLogService. Each call goes through getLogService,
 * which logs an error and skips the event log entry when no service is available.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.EventLogDTO;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.sdn.rs.misc.ServiceProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogUtils.class);
    private static ServiceLocator sl = ServiceLocator.INSTANCE;
    private static EventLogService logService =
            sl.get(EventLogService.class, new ServiceProperty[] {});
    
    /**
     * The two-argument overloads pass isSupportLog as true.
     */
    public static void logErrorEvent(String message, EventLogArea area) {
        logErrorEvent(message, area, true);
    }
    
    public static void logErrorEvent(String message, EventLogArea area, boolean isSupportLog) {
        
        if (getLogService() != null) {
            logService.createErrorEventLog(message, area);
        }
        
        // A null message is still sent to the event log service but is not written to the support
        // log.
        if (isSupportLog && null != message) {
            LOGGER.error(message);
        }
    }

    public static void logWarnEvent(String message, EventLogArea area) {
        logWarnEvent(message, area, true);
    }

    public static void logWarnEvent(String message, EventLogArea area, boolean isSupportLog) {
        if (getLogService() != null) {
            logService.createWarnEventLog(message, area);
        }
        if (isSupportLog) {
            LOGGER.warn(message);
        }
    }

    public static void logInfoEvent(String message, EventLogArea area) {
        logInfoEvent(message, area, true);
    }

    public static void logInfoEvent(String message, EventLogArea area, boolean isSupportLog) {
        if (getLogService() != null) {
            logService.createInfoEventLog(message, area);
        }
        if (isSupportLog && null != message) {
            LOGGER.info(message);
        }
    }
    
    public static void logEvent(EventLogDTO log) {
        if (getLogService() != null) {
            logService.createEventLog(log);
        }
    }

    private static EventLogService getLogService() {
        if (logService == null) {
            LOGGER.error("Missing Event Log service. Unable to process request");
        }
        return logService;
    }
    
    /**
     * Null is ignored, so once a service is set it can only be replaced, never cleared.
     */
    public static void setLogService(EventLogService service) {
        if (service != null)
            logService = service;
    }
    
}
