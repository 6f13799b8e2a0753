/*
 * Records and reports why flows fell back to best effort. Flow-added notifications arrive through
 * add, which maps each flow's DSCP remarking result to a reason text and stores one count for the
 * flow's source dpid at the current time. getBestEffortInfo and countBestEffortReasons read the
 * stored counts for a time range. The first groups them into one row per dpid and reason; the
 * second sums them across all dpids. activate starts a one-thread scheduler that deletes counts
 * older than TIME_TO_LIVE, and the listener is registered either in activate or, once the executor
 * exists, in bindNetworkService.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.BEReasonsService;
import com.hp.lyncqos.api.FlowChangeListener;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.dao.api.BestEffortReasonsDatabaseService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.BeReasonsCountDTO;
import com.hp.lyncqos.model.dto.BestEffortInfo;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces the business logic output of the application, link OpenFlow
 * events into counter updates according to the type of flow.
 */
@Component
@Service
public class BEReasonsManager implements BEReasonsService, FlowChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BEReasonsManager.class);

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile BestEffortReasonsDatabaseService bestEffortReasonsDatabaseService;

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile VegaNetworkService networkService;

    /**
     * Besides running the cleaner, a non-null executor tells bindNetworkService that activate has
     * already run. Because activate only builds it when it is null and deactivate does not reset
     * it, it is created at most once per instance.
     */
    private ScheduledExecutorService executor = null;
    /**
     * 432000000 / 3600000 = 120 hours, which is five days. The cleaner subtracts this from the
     * current time to get its deletion cutoff.
     */
    private static final long TIME_TO_LIVE = 432000000; //120 hrs in milliseconds
    /**
     * Marks the DTO from countBestEffortReasons as a total across every dpid rather than the
     * counts of one switch.
     */
    private static final String ALL_DPIDS = "ALL_DPIDS";

    /* CONSTRUCTOR */
    public BEReasonsManager() {
    }

    @Activate
    public void activate() {
        LOGGER.info("Activate BEReasonsManager");
        if (executor == null) {
            // Create the thread pool
            executor =
                    Executors.newScheduledThreadPool(1, NamedThreadFactory.namedThreads("BestEffortCountsDBCleaner"));
            // The first cleanup runs one minute after activation and then every 60 minutes. run
            // catches its own exceptions, so a failed cleanup is logged and later runs still
            // happen.
            executor.scheduleAtFixedRate(new BestEffortCountsDBCleaner(), 1, 60, TimeUnit.MINUTES);
        }

        // The listener is registered here. A network service bound later through
        // bindNetworkService is registered with it there.
        if (networkService != null) {
            networkService.registerFlowChangeListener(this);
        }
    }

    @Deactivate
    public void deactivate() {
        LOGGER.info("De-activate BEReasonsManager");
        if (executor != null) {
            // shutdownNow also interrupts a cleanup that is in progress.
            executor.shutdownNow();
        }
        LOGGER.info("Stopped BEReasonsCount DB cleaner thread");
    }

    @Override
    public List<BestEffortInfo> getBestEffortInfo(Long startTime, Long endTime) throws Exception {
        long overGraceLicenseCount = 0;
        long outOfResourcesCount = 0;
        long unknownHostsCount = 0;
        long cacOverrideCount = 0;
        long othersCount = 0;

        List<BestEffortInfo> beInfoList = new ArrayList<BestEffortInfo>();
        List<BeReasonsCountDTO> beCountDTOs = new ArrayList<BeReasonsCountDTO>();
        Set<String> dpIds = new HashSet<String>();

        // If the query throws, the exception is passed on to the caller.
        try {
            // The range is passed to the database service unchanged. A null result gives an empty
            // list below.
            beCountDTOs = bestEffortReasonsDatabaseService.getBeReasonsCountWithTimeRange(startTime, endTime);
        } catch (Exception e) {
            LOGGER.error("Error in getting count objects from DB!");
            throw e;
        }

        if (beCountDTOs == null) {
            return beInfoList;
        }

        // Each dpid is handled the first time it appears, and the inner loop sums every DTO with
        // that dpid. For example, DTOs (s1, license 2), (s2, others 1) and (s1, license 3) give
        // "s1 License violation 5" and "s2 Others 1". The third DTO is then skipped because s1 is
        // already in dpIds.
        for (BeReasonsCountDTO dto : beCountDTOs) {
            overGraceLicenseCount = 0;
            outOfResourcesCount = 0;
            unknownHostsCount = 0;
            cacOverrideCount = 0;
            othersCount = 0;

            String dpId = dto.getDpid();
            if (dpIds.contains(dpId)) {
                continue;
            } else {
                for (BeReasonsCountDTO beDto : beCountDTOs) {
                    if (beDto.getDpid().equals(dpId)) {
                        overGraceLicenseCount += beDto.getOverGraceLicenseCount();
                        outOfResourcesCount += beDto.getOutOfResourcesCount();
                        unknownHostsCount += beDto.getUnknownHostsCount();
                        cacOverrideCount += beDto.getCacOverrideCount();
                        othersCount += beDto.getOthersCount();
                    }
                }

                // Reasons with a zero total produce no row, so a dpid whose counts are all zero
                // adds nothing to the list. Rows for a dpid always come out in this fixed reason
                // order.
                if (overGraceLicenseCount != 0) {
                    beInfoList.add(createBEInfo(dpId, "License violation", overGraceLicenseCount));
                }

                if (outOfResourcesCount != 0) {
                    beInfoList.add(createBEInfo(dpId, "Switch out of resources", outOfResourcesCount));
                }

                if (unknownHostsCount != 0) {
                    beInfoList.add(createBEInfo(dpId, "Unknown host connected devices", unknownHostsCount));
                }

                if (cacOverrideCount != 0) {
                    beInfoList.add(createBEInfo(dpId, "CAC Override", cacOverrideCount));
                }

                if (othersCount != 0) {
                    beInfoList.add(createBEInfo(dpId, "Others", othersCount));
                }

                dpIds.add(dpId);
            }
        }

        return beInfoList;
    }

    @Override
    public BeReasonsCountDTO countBestEffortReasons(Long startTime, Long endTime) throws Exception {
        long overGraceLicenseCount = 0;
        long outOfResourcesCount = 0;
        long unknownHostsCount = 0;
        long cacOverrideCount = 0;
        long othersCount = 0;

        BeReasonsCountDTO counters = new BeReasonsCountDTO();
        List<BeReasonsCountDTO> beCountDTOs = new ArrayList<BeReasonsCountDTO>();

        // If the query throws, the exception is passed on to the caller. If it returns
        // null, the DTO is returned with no fields set.
        try {
            beCountDTOs = bestEffortReasonsDatabaseService.getBeReasonsCountWithTimeRange(startTime, endTime);
        } catch (Exception e) {
            LOGGER.error("Error in getting count objects from DB!");
            throw e;
        }

        if (beCountDTOs == null) {
            return counters;
        }

        // All DTOs are summed whatever their dpid. An empty list still reaches the setters, so it
        // yields ALL_DPIDS with every count at zero.
        for (BeReasonsCountDTO beDto : beCountDTOs) {
            overGraceLicenseCount += beDto.getOverGraceLicenseCount();
            outOfResourcesCount += beDto.getOutOfResourcesCount();
            unknownHostsCount += beDto.getUnknownHostsCount();
            cacOverrideCount += beDto.getCacOverrideCount();
            othersCount += beDto.getOthersCount();
        }

        counters.setDpid(ALL_DPIDS);
        counters.setOverGraceLicenseCount(overGraceLicenseCount);
        counters.setOutOfResourcesCount(outOfResourcesCount);
        counters.setUnknownHostsCount(unknownHostsCount);
        counters.setCacOverrideCount(cacOverrideCount);
        counters.setOthersCount(othersCount);

        return counters;
    }

    @Override
    public void add(Flow flow) {
        LOGGER.info("Flow added notification");

        String reason = null;
        String dpId = flow.getSourceDpid();
        String sessionId = flow.getSessionId();
        DscpRemarkingResult result = flow.getResult();

        // Flows with no session id are never counted.
        if (sessionId == null) {
            return;
        } else {
            // OVER_GRACE and NO_LICENSE both count as a license violation. PENDING, SUCCESS and
            // UNKNOWN_DEVICE leave reason null and are not stored. Any other result falls into
            // "Others". These texts are the same ones getBestEffortInfo uses as row labels.
            if (result.equals(DscpRemarkingResult.OVER_GRACE) || result.equals(DscpRemarkingResult.NO_LICENSE)) {
                reason = "License violation";
            } else if (result.equals(DscpRemarkingResult.SWITCH_OUT_OF_RESOURCES)) {
                reason = "Switch out of resources";
            } else if (result.equals(DscpRemarkingResult.UNKNOWN_HOST)) {
                reason = "Unknown host connected devices";
            } else if (result.equals(DscpRemarkingResult.CAC_OVERIDE)) {
                reason = "CAC Override";
            } else if (!(result.equals(DscpRemarkingResult.PENDING) || result.equals(DscpRemarkingResult.SUCCESS) || result
                    .equals(DscpRemarkingResult.UNKNOWN_DEVICE))) {
                reason = "Others";
            }

            if (reason == null) {
                return;
            } else {
                try {
                    // Each qualifying notification stores one count, stamped with the time it is
                    // handled rather than a time taken from the flow. A database failure is logged
                    // and dropped, so the code that sends the notification never sees it.
                    bestEffortReasonsDatabaseService.updateBEReasonCounts(dpId, System.currentTimeMillis(), reason);
                } catch (Exception e) {
                    LOGGER.error("Error in adding count object to DB!");
                    LOGGER.debug("Exception:[{}]", e);
                }
            }
        }
    }

    private BestEffortInfo createBEInfo(String dpId, String reason, long count) {
        BestEffortInfo beInfo = new BestEffortInfo();

        beInfo.setDpid(dpId);
        beInfo.setReason(reason);
        beInfo.setCount((int) count);

        return beInfo;
    }

    protected void setBestEffortReasonsDatabaseService(
            BestEffortReasonsDatabaseService bestEffortReasonsDatabaseService) {
        this.bestEffortReasonsDatabaseService = bestEffortReasonsDatabaseService;
    }

    /**
     * Only assigns the field; unlike bindNetworkService it does not register the listener.
     */
    protected void setNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
    }

    protected void bindBestEffortReasonsDatabaseService(
            BestEffortReasonsDatabaseService bestEffortReasonsDatabaseService) {
        this.bestEffortReasonsDatabaseService = bestEffortReasonsDatabaseService;
    }

    protected void unbindBestEffortReasonsDatabaseService(BestEffortReasonsDatabaseService service) {
        // The field is cleared only when the service being removed is the current one, so a
        // replacement bound before the old one was unbound stays in place.
        if (bestEffortReasonsDatabaseService == service) {
            bestEffortReasonsDatabaseService = null;
        }
    }

    protected void bindNetworkService(VegaNetworkService networkService) {
        this.networkService = networkService;
        // Before activate the executor is null, and activate itself registers the listener with
        // whatever service is bound by then.
        if (executor != null && networkService != null) {
            networkService.registerFlowChangeListener(this);
        }
    }

    protected void unbindNetworkService(VegaNetworkService service) {
        // Removing the service does not unregister this listener from it.
        if (networkService == service) {
            networkService = null;
        }
    }

    private class BestEffortCountsDBCleaner implements Runnable {
        @Override
        public void run() {
            LOGGER.debug("Running Best Effort DB cleaner thread");
            // The cutoff is worked out again on every run. At current time T, T - 432000000 is
            // passed to the database service as the staleness limit.
            Long fiveDaysAgo = System.currentTimeMillis() - TIME_TO_LIVE;
            try {
                bestEffortReasonsDatabaseService.deleteStaleBEReasonCounts(fiveDaysAgo);
            } catch (Exception e) {
                LOGGER.error("Unable to clean the stale data for BE Reason Counts");
            }
        }
    }

}
