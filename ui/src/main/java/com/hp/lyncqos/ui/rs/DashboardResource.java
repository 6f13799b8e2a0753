/*
 * Serves a JSON dashboard summary for the last N hours, where N comes from the timeFilter query
 * parameter. getDashboardFromCache fetches raw QoE metric slots for audio, video and application
 * sharing. filterDashboardSlots folds those slots into DATA_POINTS equal-width buckets, which are
 * written oldest first. The summary also carries a license limit, a fixed grace limit, counts of
 * registered Lync SDN managers by status, and best-effort reason counters. Failures while reading
 * the license, server and reason data are logged and leave defaults in place rather than failing
 * the request.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.BEReasonsService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.model.dto.BeReasonsCountDTO;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.LyncServerStatus;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root resource used for displaying the dashboard.
 */

@Path ("dashboard")
public class DashboardResource extends ControllerResource {

    private final static Logger LOGGER = LoggerFactory.getLogger(DashboardResource.class);

    private static final String ID = "id";
    // Number of buckets the requested window is split into; the JSON statsData array always has
    // exactly this many entries.
    private static final int DATA_POINTS = 8;
    // One hour in milliseconds, so hour counts multiply into epoch-millisecond offsets.
    private static final long ONE_HR = 3600000;

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String APPSHARE = "applicationsharing";

    @GET
    @Path ("cache")
    @Produces (MediaType.APPLICATION_JSON)
    public Response getDashboardFromCache (@QueryParam ("timeFilter") String timeFilter) throws Exception  {

        LOGGER.info("REST API: Get Dashboard data from cache");

        QoeMetricsService qoeMetricsService = this.get(QoeMetricsService.class);
        LyncSDNManagerRegistrationService lsmServivce = this.get(LyncSDNManagerRegistrationService.class);
        VegaLicensingService licensingService = this.get(VegaLicensingService.class);
        BEReasonsService beReasonsService = this.get(BEReasonsService.class);

        int graceLimit = 20;

        long endTime = new Date().getTime();

        int timeFilterHrs = Integer.parseInt(timeFilter);
        // ONE_HR is a long, so the product is computed in long arithmetic; for example, 24 hours
        // gives a start 86400000 ms before endTime.
        long startTime = endTime -  (timeFilterHrs* ONE_HR);

        SessionCriteriaDTO criteria= new SessionCriteriaDTO();
        criteria.setBeginAt(startTime);
        criteria.setEndAt(endTime);
        List<String> mediaTypes = new ArrayList<String>();
        mediaTypes.add(AUDIO);
        mediaTypes.add(VIDEO);
        mediaTypes.add(APPSHARE);
        criteria.setMediaTypes(mediaTypes);

        // Granularity of the QoE metrics slots
        long period = qoeMetricsService.getPeriod();

        List<QoeMetricsDTO> qoemetrics = qoeMetricsService.getQoeMetrics(criteria, "");
        List<QoeMetricsDTO> finalSlots = filterDashboardSlots(qoemetrics,timeFilterHrs, period);

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();
        // finalSlots index 0 is the newest bucket (labelled now), so iterating from DATA_POINTS-1
        // down to 0 emits the array in chronological order.
        for(int i= DATA_POINTS-1;i>=0;i--){
            ObjectNode node = mapper.createObjectNode();
            node.put(ID, "dashboardid");
            node.put("time", finalSlots.get(i).getTime());
            node.put("activesessions", finalSlots.get(i).getActiveSessions());
            node.put("activeusers", finalSlots.get(i).getMaxConcurrentUsers());
            node.put("activeuserpeak",finalSlots.get(i).getTimeAtMaxConcurrentUsers());
            node.put("good",finalSlots.get(i).getQoeGood());
            node.put("bad", finalSlots.get(i).getQoeBad());
            node.put("acceptable", finalSlots.get(i).getQoeAcceptable());
            nodes.add(node);
        }

        // The last list entry is the oldest bucket, labelled timeNow minus (DATA_POINTS-1)
        // intervals; the list always holds DATA_POINTS entries, so this index exists.
        long firstStartTime = finalSlots.get(DATA_POINTS-1).getTime();
        // Stays 0 in the response if the licensing lookup throws.
        int licenseLimit=0;
        try {
            licenseLimit = licensingService.getTotalLicensedUsersFromCtrl();
        } catch (Exception ex) {
            LOGGER.warn("Exception: DashboardRsrc-setLicenseLimit. {}",ex.getMessage());

        }

        root.put("licenselimit", licenseLimit);
        root.put("gracelimit", graceLimit);
        root.put("statsData", nodes);
        root.put("firststarttime", firstStartTime);
        //compose Lync Server status
        List<LyncServerDTO> servers = null;
        try {
            servers = lsmServivce.getAllLyncSDNManagers();
        } catch (Exception ex) {
            LOGGER.warn("Exception: DashboardRsrc-getLsmServers. {}",ex.getMessage());

        }
        int reacheable =0;
        int unreacheable = 0;
        int configured=0;
        // Every server counts as configured; only status UP counts as reachable, and any other
        // status counts as unreachable. A null or empty list reports all three counts as 0.
        if (servers != null && !servers.isEmpty()) {
            for (LyncServerDTO lyncServerDTO : servers) {
                if (lyncServerDTO.getStatus().equals(LyncServerStatus.UP)) {
                    reacheable++;
                } else {
                    unreacheable++;
                }
                configured ++;
            }
        }
        ObjectNode node4 = mapper.createObjectNode();
        node4.put("configured", configured);
        node4.put("reachable", reacheable);
        node4.put("unreachable",unreacheable);
        root.put("lyncserver", node4);

        //Compose Best Effort reasons
        BeReasonsCountDTO beCounters = null;
        try {
            beCounters = beReasonsService.countBestEffortReasons(startTime, endTime);
        } catch (Exception ex) {
            LOGGER.warn("Exception: DashboardRsrc-getLsmServers. {}",ex.getMessage());

        }
        // The bereasons object is omitted entirely from the JSON when the counters could not be
        // fetched.
        if (beCounters != null) {
            node4 = mapper.createObjectNode();
            node4.put("overlicense", beCounters.getOverGraceLicenseCount());
            node4.put("outofresource", beCounters.getOutOfResourcesCount());
            node4.put("unknowenddevice", beCounters.getUnknownHostsCount());
            node4.put("cacoverride", beCounters.getCacOverrideCount());
            node4.put("other", beCounters.getOthersCount());
            root.put("bereasons", node4);
        }

        return ok(root.toString()).build();
    }

    // Returns exactly DATA_POINTS buckets covering timeFilter hours. Raw slots are consumed in
    // list order: the first step slots go to the bucket labelled now, the next step to the one
    // labelled now minus one interval, and so on. Once the input runs out, the remaining buckets
    // hold zeros, with the peak time equal to the bucket's own label.
    private List<QoeMetricsDTO> filterDashboardSlots(List<QoeMetricsDTO> dashdto, int timeFilter, long period) {
        long timeNow = System.currentTimeMillis();
        List<QoeMetricsDTO> slots = dashdto;
        List<QoeMetricsDTO> finalSlots = new ArrayList<QoeMetricsDTO>();
        Iterator<QoeMetricsDTO> itr = slots.iterator();
        int activeSessions;
        long qoeGood;
        long qoeBad;
        long qoeAcceptable;
        long maxConcurrentUsers;
        long interval;
        long time;
        long timeAtMaxConcurrentUsers;
        // Bucket width in milliseconds; for example, 24 hours over 8 buckets gives 10800000 ms, or
        // three hours.
        interval = (timeFilter * ONE_HR) / DATA_POINTS;

        // Raw slots per bucket, truncated by integer division; with a five-minute period and
        // three-hour buckets this is 36. If period exceeds the interval, step is 0 and every
        // bucket stays empty. A period of 0 throws ArithmeticException.
        int step = (int) (interval / period);
        for(int i=0; i<DATA_POINTS; i++) {
            activeSessions = 0;
            qoeGood = 0;
            qoeBad = 0;
            qoeAcceptable = 0;
            maxConcurrentUsers = 0;
            time = (timeNow - (i*interval));
            timeAtMaxConcurrentUsers = time;
            for(int j=0;(itr.hasNext() && j<step);j++){
                QoeMetricsDTO slot = itr.next();
                // The first slot of a bucket seeds the totals and is the only one whose ongoing
                // count is added, both to qoeGood and to activeSessions.
                if(j == 0) {
                    maxConcurrentUsers = slot.getMaxConcurrentUsers();
                    timeAtMaxConcurrentUsers=slot.getTime();
                    qoeGood =  (slot.getQoeGood() + slot.getOngoing());
                    qoeBad = slot.getQoeBad();
                    qoeAcceptable = slot.getQoeAcceptable();
                    activeSessions = (int) (slot.getOngoing() + slot.getQoeGood() + slot.getQoeBad() +
                            slot.getQoeAcceptable());
                } else {
                    // Strict less-than keeps the earliest slot's time when several slots tie for
                    // the peak concurrent-user count.
                    if (maxConcurrentUsers < slot.getMaxConcurrentUsers()) {
                        maxConcurrentUsers = slot.getMaxConcurrentUsers();
                        timeAtMaxConcurrentUsers = slot.getTime();
                    }
                    qoeGood +=  slot.getQoeGood();
                    qoeBad += slot.getQoeBad();
                    qoeAcceptable += slot.getQoeAcceptable();
                    activeSessions += (int) (slot.getQoeGood() + slot.getQoeBad() + slot.getQoeAcceptable());
                }

            }
            finalSlots.add(new QoeMetricsDTO(time,activeSessions,maxConcurrentUsers,timeAtMaxConcurrentUsers,qoeGood,qoeBad,qoeAcceptable));
        }
        return finalSlots;
    }

}
