/*
 * Serves the event log list as JSON over REST. The GET handler turns the startTime and endTime
 * query values into a criteria object and asks the EventLogService fetched from the controller for
 * matching logs. It then writes each log as one object in an "eventlogs" array.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource providing REST API related to Event Logs
 */
@Path("eventlogs")
public class EventLogsResource extends ControllerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogsResource.class);

    private static final String  ID = "id";
    private static final String  EVENT_LOG_ID = "eventlogid";
    private static final String  EVENT_LOGS = "eventlogs";
    private static final String  LYNC_EVENT_LOG_TIME = "eventLogTimeKey";
    private static final String  LYNC_EVENT_LOG_LEVEL = "eventLogLevelKey";
    private static final String  LYNC_EVENT_LOG_MSG = "eventLogMsgKey";
    private static final String  LYNC_EVENT_LOG_AREA = "eventLogAreaKey";
    private static final String  LYNC_EVENT_LOG_CONTROLLER_ID = "eventLogControllerIdKey";

    /**
     * Both query values default to 0 when absent. endTime comes first in this signature, but
     * parseEventLogParams takes the start first, so the call below passes them in that order.
     * Level and area are written through getDisaplyValue rather than as the raw values.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEventLogs(@DefaultValue("0") @QueryParam("endTime") Long endTime,
                                 @DefaultValue("0") @QueryParam("startTime") Long startTime) throws Exception {
        LOGGER.info("REST API: Get Event Logs");

        EventLogService service = get(EventLogService.class);
        EventLogCriteriaDTO criteria = parseEventLogParams(startTime, endTime);

        List<EventLogDTO> logs = service.getEventLogs(criteria);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();

        for (int i = 0; i < logs.size(); i++) {
            ObjectNode node = mapper.createObjectNode();

            // The id comes only from the log's position in this response, so the third log gets
            // "eventlogid2", and ids shift whenever the result set changes.
            node.put(ID, EVENT_LOG_ID + i);
            node.put(LYNC_EVENT_LOG_CONTROLLER_ID, logs.get(i).getControllerId());
            node.put(LYNC_EVENT_LOG_TIME, logs.get(i).getTime());
            node.put(LYNC_EVENT_LOG_LEVEL, logs.get(i).getLevel().getDisaplyValue());
            node.put(LYNC_EVENT_LOG_MSG, logs.get(i).getMessage());
            node.put(LYNC_EVENT_LOG_AREA, logs.get(i).getArea().getDisaplyValue());
            nodes.add(node);
        }

        root.put(EVENT_LOGS, nodes);

        return ok(root.toString()).build();
    }

    /**
     * Copies the two bounds into a new criteria object unchanged, with the start as beginAt and
     * the end as endAt, so zero defaults pass straight through to the service.
     */
    protected EventLogCriteriaDTO parseEventLogParams(Long startTime, Long endTime) {
        EventLogCriteriaDTO criteria = new EventLogCriteriaDTO();
        criteria.setBeginAt(startTime);
        criteria.setEndAt(endTime);
        return criteria;
    }

}
