/*
 * Serves the QoE endpoint, which turns per-period QoE counts from QoeMetricsService into eight
 * consecutive time buckets of good, acceptable and bad counts. getQoe works out the time range: a
 * 48-hour default ending now, or the caller's start and end. It rejects ranges shorter than one
 * service period and builds the session criteria. filter then walks the service's records in list
 * order and sums a fixed number of them into each bucket, newest bucket first. getQoe writes the
 * buckets to JSON oldest first, and any failure while fetching or bucketing becomes an error
 * string in a normal OK response.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.ui.rs.utils.LyncQosResourceUtils;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
 * The QoE Metrics resource.
 *
 */
@Path("qoe")
public class QoEMetricsResource extends ControllerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(QoEMetricsResource.class);
    /**
     * Number of buckets the range is split into; filter always returns exactly this many entries,
     * and getQoe relies on that when it reads get(i) for every i from 7 down to 0.
     */
    public static final int VIEW_INTERVALS = 8;
    /**
     * Default range length: 2880 minutes is 48 hours, so with 8 buckets each one spans 6 hours
     * when no times are given.
     */
    public static final int MINUTES = 2880;

    public static final String QOE_ERROR_MESSAGE = "Impossible to retrieve statistics for QoE";

    /**
     * Get the Qoe Metrics.
     *
     * @param asfActive - appsharing filter on/off
     * @param startTime startTime
     * @param endTime   endTime
     * @param voiceActive - voice filter on/off
     * @param videoActive - video filter on/off
     * @param activeActive - active session filter on/off
     * @param inactiveActive - inactive session filter on/off
     * @param since since
     * @param subnetListName subnetlist name to filter on
     * @return A JSON object of all Qoe metrics
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getQoe(@DefaultValue("1") @QueryParam("activeSession") int activeActive,
                           @DefaultValue("1") @QueryParam("appSharing") int asfActive,
                           @DefaultValue("0") @QueryParam("endTime") Long endTime,
                           @DefaultValue("1") @QueryParam("inactiveSession") int inactiveActive,
                           @DefaultValue("0") @QueryParam("startTime") Long startTime,
                           @DefaultValue("1") @QueryParam("video") int videoActive,
                           @DefaultValue("1") @QueryParam("voice") int voiceActive,
                           @DefaultValue("0") @QueryParam("since") Long since,
                           @QueryParam("subnetlistname") String subnetListName,
                           @DefaultValue("0") @QueryParam("srcVpn") int srcVpn,
                           @DefaultValue("0") @QueryParam("dstVpn") int dstVpn,
                           @DefaultValue("0") @QueryParam("srcConnType") int srcConnType,
                           @DefaultValue("0") @QueryParam("dstConnType") int dstConnType) {
        LOGGER.debug("QOEMETRICS : REST API: Get Qoe");
        QoeMetricsService qoeMetricsService = get(QoeMetricsService.class);
        // The service period is in milliseconds; it sets the minimum allowed range and how many
        // source records filter sums per bucket.
        long qoeMetricsGranularity = qoeMetricsService.getPeriod();
        long end = endTime;

        // An endTime of 0 (the query default) means "up to now".
        if (end == 0) {
            end = new Date().getTime();
        }

        //Set start time = 48hr * 60min * 60sec * 1000Ms ago
        int mins = MINUTES;
        long start = end - (mins * 1000L * 60);

        // Any explicit time replaces the default start with startTime as given, so a request with
        // only endTime set gets start 0 and covers everything from the epoch up to endTime.
        if ((startTime != 0 || endTime != 0)) {
            start = startTime;
        }

        // A range shorter than one period is refused; a start after the end gives a negative span
        // and is refused the same way.
        if ((end - start) < qoeMetricsGranularity) {
            // Milliseconds to whole minutes for the message, e.g. a 300000 ms period prints as
            // "5".
            String minMinutes = String.format("%.0f", (double) qoeMetricsGranularity / (60 * 1000));
            return ok("\"error\" : \"Start and End time should be atleast " + minMinutes + " apart\"").build();
        }

        // The criteria get the resolved start and end, not the raw query values, so the service is
        // queried over the same range that filter buckets.
        SessionCriteriaDTO criteria = parseSessionsParams(activeActive, asfActive, end, inactiveActive, start, videoActive, voiceActive);

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();

        try {
            List<QoeMetricsDTO> qoeMetricsDTO = qoeMetricsService.getQoeMetrics(criteria, subnetListName);
            List<QoeMetricsDTO> qoeMetrics = filter(qoeMetricsDTO, start, end, qoeMetricsService.getPeriod());
            // filter puts the newest bucket at index 0, so counting down emits the buckets in time
            // order, oldest first.
            for (int i = VIEW_INTERVALS - 1; i >= 0; i--) {
                ObjectNode node = mapper.createObjectNode();
                QoeMetricsDTO qoe = qoeMetrics.get(i);
                node.put("beginDate", qoe.getStartTime());
                node.put("endDate", qoe.getEndTime());
                node.put("good", qoe.getQoeGood());
                node.put("acceptable", qoe.getQoeAcceptable());
                node.put("bad", qoe.getQoeBad());
                nodes.add(node);
            }
            root.put("qoe", nodes);
        } catch (Exception e) {
            LOGGER.error("Error getting qoe Metrics : {}", e.getMessage());
            // The error travels in a 200 response as a bare key/value fragment, so clients must
            // check the body to tell it apart from data.
            return ok("\"error\":\"Error getting qoe Metrics : " + e.getMessage() + "\"").build();
        }
        return ok(root.toString()).build();
    }

    /**
     * Filter the QoE metrics list to view intervals.
     *
     * @param qoeMetrics to filter from
     * @param start start time of the interval
     * @param end end time of the interval
     * @param period granularity of the QoE metrics
     * @return filtered QoE Metrics DTO
     */
    private List<QoeMetricsDTO> filter(List<QoeMetricsDTO> qoeMetrics, long start, long end, long period) {
        // One iterator is shared by all buckets, so each bucket continues where the previous one
        // stopped, and records are assigned by list position, not by their timestamps.
        Iterator<QoeMetricsDTO> itr = qoeMetrics.iterator();
        // Worked example: a 48-hour range is 172800000 ms, and dividing by 8 gives 21600000 ms (6
        // hours) per bucket; integer division drops any remainder.
        long interval = (end - start) / VIEW_INTERVALS;

        List<QoeMetricsDTO> finalQoeMetrics = new ArrayList<>();
        // Records per bucket: with a 6-hour interval and a 5-minute (300000 ms) period, step is
        // 72. When an interval is shorter than one period, step is 0 and every bucket stays at
        // zero.
        int step = (int) (interval / period);
        for (int i = 0; i < VIEW_INTERVALS; i++) {
            long qoeGood = 0;
            long qoeBad = 0;
            long qoeAcceptable = 0;
            long startTime;
            // Bucket i ends i intervals before end, so i = 0 is the most recent window.
            long endTime = end - (i * interval);
            startTime = endTime - interval;

            // Stops early when the records run out; the later buckets then keep their zero totals.
            for (int j = 0; itr.hasNext() && j < step; j++) {
                QoeMetricsDTO qoeMetric = itr.next();
                if (j == 0) {
                    // Only the first record of each bucket adds its ongoing count, and it counts
                    // toward good.
                    qoeGood = qoeMetric.getOngoing() + qoeMetric.getQoeGood();
                    qoeBad = qoeMetric.getQoeBad();
                    qoeAcceptable = qoeMetric.getQoeAcceptable();
                } else {
                    qoeGood += qoeMetric.getQoeGood();
                    qoeBad += qoeMetric.getQoeBad();
                    qoeAcceptable += qoeMetric.getQoeAcceptable();
                }
            }
            // The oldest bucket is stretched back to the real start, so it absorbs the remainder
            // lost in the interval division; e.g. a span of 100 gives intervals of 12 and a last
            // bucket 16 long.
            if (i == VIEW_INTERVALS - 1) {
                finalQoeMetrics.add(new QoeMetricsDTO(start, endTime, qoeGood, qoeBad, qoeAcceptable));
            } else {
                finalQoeMetrics.add(new QoeMetricsDTO(startTime, endTime, qoeGood, qoeBad, qoeAcceptable));
            }
        }
        return finalQoeMetrics;
    }

    protected SessionCriteriaDTO parseSessionsParams(int activeActive, int asfActive, Long endTime, int inactiveActive, Long startTime, int videoActive, int voiceActive) {
        return LyncQosResourceUtils.parseSessionsParams(activeActive, asfActive, endTime, inactiveActive, startTime, videoActive, voiceActive);
    }
}
