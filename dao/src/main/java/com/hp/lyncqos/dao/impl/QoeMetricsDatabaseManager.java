/*
 * Keeps QoE counters in Cassandra under keys of the form location:mediaType, bucketed into
 * 60-second timeslots. QoeMetricsDao holds the per-slot counters and QoeMetricsKeysDao holds each
 * key's latest slot. Each update method floors its time to a slot, expands one media type into
 * every combined type that contains it, and applies the change to the location's keys and, if
 * asked, the matching "all" keys. Before a counter is touched, checkIfNextTimeslot carries the
 * previous slot's ongoing count forward into every newer slot, so ongoing sessions persist across
 * minutes without new events. A single-thread scheduler started in the constructor prunes slots
 * older than five days until deactivate shuts it down.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.QoeMetricsDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class QoeMetricsDatabaseManager implements QoeMetricsDatabaseService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(QoeMetricsDatabaseManager.class);

    /**
     * "all" is the location used for aggregate rows and the media type read when none is given;
     * each combined name joins its single types in the order audio, video, applicationsharing.
     */
    private static final String ALL = "all";
    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String APPSHARE = "applicationsharing";
    private static final String AUDIO_VIDEO = "audiovideo";
    private static final String AUDIO_APPSHARE = "audioapplicationsharing";
    private static final String VIDEO_APPSHARE = "videoapplicationsharing";
    private static final String AUDIO_VIDEO_APPSHARE = "audiovideoapplicationsharing";

    private QoeMetricsDao qoeMetricsDao = new QoeMetricsDao(
            CQLKeyspaceProvider.KEYSPACE);
    /**
     * QoeMetricsKeysDao's constructor creates its table when it is missing, so instantiating this
     * component can run schema CQL.
     */
    private QoeMetricsKeysDao qoeMetricsKeysDao = new QoeMetricsKeysDao(
            CQLKeyspaceProvider.KEYSPACE);
    private ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor();

    // QoE metrics granularity of 60 seconds
    private static final long GRANULARITY = 1000 * 60;
    // TTL = 5 days
    private static final long TTL = 1000 * 60 * 60 * 24 * 5;
    // Periodic job to run the ttl process every 6 hours
    private static final long PERIOD = 1000 * 60 * 60 * 6;
    // Initial delay of 60 seconds
    private static final long INITIAL_DELAY = 1000 * 60;

    /**
     * The cleanup first runs 60000 ms after construction and then every 21,600,000 ms (six hours)
     * on the one scheduler thread, so runs never overlap.
     */
    public QoeMetricsDatabaseManager() throws ConnectionException {
        // kick off clean up job
        scheduledExecutorService.scheduleAtFixedRate(new CleanUpDB(),
                INITIAL_DELAY, PERIOD, TimeUnit.MILLISECONDS);
    }

    @Deactivate
    public void deactivate() {
        // shutdown lets a cleanup that is already running finish but starts no further runs.
        scheduledExecutorService.shutdown();
    }

    private class CleanUpDB implements Runnable {
        @Override
        public void run() {
            // Only ConnectionException is caught here; under scheduleAtFixedRate any other
            // exception escaping run cancels every later run.
            try {
                deleteStaleEntries();
            } catch (ConnectionException e) {
                LOGGER.error(
                        "Failed to remove stale entries from Qoe Metrics Table : {}",
                        e.getMessage());
            }
        }

    }

    @Override
    public List<QoeMetricsDTO> getQoeMetrics(String location,
            String mediaType, long startTime, long endTime) throws Exception {
        LOGGER.debug("QOEMETRICS : QoemetricsDBmanager_getQoeMetrics()");
        // A missing location or media type reads the aggregate row, e.g. (null, "audio") reads key
        // all:audio.
        if (location == null || location.isEmpty()) {
            location = ALL;
        }

        if (mediaType == null || mediaType.isEmpty()) {
            mediaType = ALL;
        }

        // With startTime 180000 the read below starts at 120000, one slot earlier.
        String key = location + ":" + mediaType;

        // Include the timeslot before the one requested.
        // This will allow us to get accurate column data for ongoing, qoeGood,
        // qoeBad
        return qoeMetricsDao.getQoeMetrics(key, startTime - GRANULARITY,
                endTime);
    }

    /**
     * Updates the database with the number of *increased* concurrent users.
     */
    @Override
    public void updateMaxConcurrentUsers(int concurrentUsers)
            throws ConnectionException {
        // We ignore a users mediatype for maxConcurrentUsers.
        // We want to know the highest concurrent users only, regardless of
        // mediatype
        String key = ALL + ":" + AUDIO_VIDEO_APPSHARE;

        // Max concurrent users is kept on the global combined key at its latest slot, whatever
        // media type the users have.
        Long lastTimeStamp = qoeMetricsKeysDao.getLastTimestamp(key);

        long maxConcurrentUsers = qoeMetricsDao.getMaxConcurrentUsers(key,
                lastTimeStamp);

        // Only rises are written, and as the difference: with 7 stored and 10 reported it passes
        // 3, while with 10 stored and 8 reported nothing is written.
        if (maxConcurrentUsers < concurrentUsers) {
            qoeMetricsDao.updateMaxConcurrentUsers(key, lastTimeStamp,
                    concurrentUsers - maxConcurrentUsers);
        }
    }

    @Override
    public void incrementOngoing(String location, String mediaType, long time,
            boolean updateLocationALL) throws Exception {

        // E.g. time 125000 falls in slot 120000; if demutiplexMediaType returns an empty list,
        // this method writes nothing.
        long timeSlot = timeToTimeslot(time);
        List<String> mediaTypes = demutiplexMediaType(mediaType);

        // The "all" keys are updated before the location's keys; with updateLocationALL false and
        // no location, nothing is written.
        if (updateLocationALL) {
            for (String type : mediaTypes) {
                incrementOngoing(ALL + ":" + type, timeSlot);
            }
        }
        if (location != null && !location.isEmpty()) {
            for (String type : mediaTypes) {
                incrementOngoing(location + ":" + type, timeSlot);
            }
        }
        return;
    }

    @Override
    public void decrementOngoingIncrementQoeGood(String location,
            String mediaType, long time, boolean updateLocationALL)
            throws Exception {

        // Each key ends with one qoeGood increment in the event's slot and an ongoing decrement in
        // that slot and every later slot up to the key's latest, mirroring how incrementOngoing
        // added it.
        long timeSlot = timeToTimeslot(time);

        List<String> mediaTypes = demutiplexMediaType(mediaType);
        if (updateLocationALL) {
            for (String type : mediaTypes) {
                decrementOngoingIncrementQoeGood(ALL + ":" + type, timeSlot);
            }
        }

        if (location != null && !location.isEmpty()) {
            for (String type : mediaTypes) {
                decrementOngoingIncrementQoeGood(location + ":" + type,
                        timeSlot);
            }
        }
        return;
    }

    @Override
    public void incrementQoeDecrementQoeGood(String location, String mediaType,
            String qoeType, long time, boolean updateLocationALL)
            throws Exception {

        // Unlike the other update methods, this one advances the timeslot inline for each key and
        // leaves ongoing alone; qoeType is passed to QoeMetricsDao unchanged.
        long timeSlot = timeToTimeslot(time);

        List<String> mediaTypes = demutiplexMediaType(mediaType);

        if (updateLocationALL) {
            for (String type : mediaTypes) {
                checkIfNextTimeslot("" + ALL + ":" + type, timeSlot);
                qoeMetricsDao
                        .incrementQoeDecrementQoeGood(ALL + ":" + type,
                                qoeType, timeSlot);
            }
        }

        if (location != null && !location.isEmpty()) {
            for (String type : mediaTypes) {
                checkIfNextTimeslot(location + ":" + type, timeSlot);
                qoeMetricsDao.incrementQoeDecrementQoeGood(location + ":"
                        + type, qoeType, timeSlot);
            }

        }
        return;
    }

    @Override
    public int getLastGlobalOngoing() throws Exception {

        String key = ALL + ":" + AUDIO_VIDEO_APPSHARE;
        // With no stored latest slot nothing has been recorded yet, so the result is 0; the long
        // ongoing count is narrowed to int.
        Long lastTimeStamp = qoeMetricsKeysDao.getLastTimestamp(key);

        if (lastTimeStamp == null)
            return 0;

        return (int) qoeMetricsDao.getQoeMetrics(key, lastTimeStamp.longValue())
                .getOngoing();
    }

    @Override
    public void deleteLocationQoeMetrics(String location) throws Exception {

        // Removes both the counter rows and the latest-slot entry for each of the seven media-type
        // keys of this location.
        deleteFromQoeMetrics(location + ":" + AUDIO);
        deleteFromQoeMetrics(location + ":" + VIDEO);
        deleteFromQoeMetrics(location + ":" + APPSHARE);
        deleteFromQoeMetrics(location + ":" + AUDIO_VIDEO);
        deleteFromQoeMetrics(location + ":" + AUDIO_APPSHARE);
        deleteFromQoeMetrics(location + ":" + VIDEO_APPSHARE);
        deleteFromQoeMetrics(location + ":" + AUDIO_VIDEO_APPSHARE);

        return;
    }

    /**
     * Counter rows go first and the key entry second; if the first call throws, the key entry
     * stays.
     */
    private void deleteFromQoeMetrics(String key) throws ConnectionException {
        qoeMetricsDao.deleteFromQoeMetrics(key);
        qoeMetricsKeysDao.deleteKey(key);
        return;
    }

    private Map<String, Long> getLastTimeStampsMap() throws ConnectionException {
        return qoeMetricsKeysDao.getLastTimestampsMap();
    }

    /**
     * Returns the key's latest slot after any advance: timeSlot for a new key or a newer slot,
     * otherwise the stored latest, which for a late event is later than timeSlot.
     */
    private Long checkIfNextTimeslot(String key, long timeSlot)
            throws ConnectionException {
        Long lastTimestamp;
        lastTimestamp = qoeMetricsKeysDao.getLastTimestamp(key);

        // A key's first event only records its slot, since there is no earlier slot to carry from.
        if (lastTimestamp == null) {
            qoeMetricsKeysDao.updateLastTimestamp(key, timeSlot);
            return timeSlot;
        }

        // An equal or older slot leaves the stored latest unchanged and carries nothing.
        if (lastTimestamp < timeSlot) {
            long lastTimeslot = lastTimestamp.longValue();
            QoeMetricsDTO previousSlot = qoeMetricsDao.getQoeMetrics(key,
                    lastTimeslot);
            long ongoing = previousSlot.getOngoing();
            // The stored latest moves to timeSlot before anything is carried, so a failure here
            // carries nothing and a later event never carries the same slots again.
            qoeMetricsKeysDao.updateLastTimestamp(key, timeSlot);

            LOGGER.info(
                "QMDM : key : {}  NextTimeSlot : {}, LastTimeStamp : {}, ongoing : {}", key, timeSlot,
                lastTimestamp, ongoing);

            // E.g. with latest 120000 and timeSlot 300000, the ongoing count of slot 120000 is
            // passed for slots 180000, 240000 and 300000, three calls.
            while (timeSlot > lastTimeslot) {
                qoeMetricsDao.incrementOngoing(key, lastTimeslot + GRANULARITY,
                        ongoing);
                LOGGER.info(
                    "QMDM timeslot : {} lastTimestamp : {} time : {} ongoing : {}" , timeSlot,
                    lastTimestamp, lastTimeslot + GRANULARITY, ongoing);
                lastTimeslot += GRANULARITY;
            }

            LOGGER.info("QMDM : checkIfNextTimeslot exit");

            lastTimestamp = timeSlot;
        }
        return lastTimestamp;
    }

    private void incrementOngoing(String key, long timeslot)
            throws ConnectionException {
        // Ongoing rises in the event's slot and in every slot after it up to the latest, because
        // later slots already hold carried counts; e.g. event slot 120000 with latest 240000
        // increments 120000, 180000 and 240000, while a new latest slot gets a single increment.
        Long lastTimestamp = checkIfNextTimeslot(key, timeslot);
        long time = timeslot;
        while (time <= lastTimestamp) {
            qoeMetricsDao.incrementOngoing(key, time);
            time += GRANULARITY;
        }
        return;
    }

    private void decrementOngoingIncrementQoeGood(String key, long timeslot)
            throws ConnectionException {

        // The advance runs before the qoeGood increment and the decrements, so the counts carried
        // into newer slots still include this session.
        Long lastTimestamp = checkIfNextTimeslot(key, timeslot);
        qoeMetricsDao.incrementQoeGood(key, timeslot);
        long time = timeslot;
        while (time <= lastTimestamp) {
            qoeMetricsDao.decrementOngoing(key, time);
            time += GRANULARITY;
        }
        return;
    }

    private long timeToTimeslot(long time) {
        // Integer division floors to a multiple of 60000, so 125000 becomes 120000; negative times
        // round toward zero.
        return (time / GRANULARITY) * GRANULARITY;
    }

    @Override
    public long getGranularity() {
        return GRANULARITY;
    }

    /**
     * when doing an update we may need to process an update query with a
     * multiplexed mediaType
     */
    private List<String> demutiplexMediaType(String mediaType) {
        // Returns every stored type that contains the given single type, e.g. video gives video,
        // audiovideo, videoapplicationsharing and audiovideoapplicationsharing; any other
        // non-empty value, including a combined name, gives an empty list.
        List<String> types = new ArrayList<String>();

        // With no media type, only the full combined key is updated.
        if ((mediaType == null) || mediaType.isEmpty()) {
            types.add(AUDIO_VIDEO_APPSHARE);
            return types;
        }

        if (mediaType.equals(AUDIO)) {
            types.add(AUDIO);
            types.add(AUDIO_VIDEO);
            types.add(AUDIO_APPSHARE);
            types.add(AUDIO_VIDEO_APPSHARE);
        }

        if (mediaType.equals(VIDEO)) {
            types.add(VIDEO);
            types.add(AUDIO_VIDEO);
            types.add(VIDEO_APPSHARE);
            types.add(AUDIO_VIDEO_APPSHARE);
        }

        if (mediaType.equals(APPSHARE)) {
            types.add(APPSHARE);
            types.add(AUDIO_APPSHARE);
            types.add(VIDEO_APPSHARE);
            types.add(AUDIO_VIDEO_APPSHARE);
        }

        return types;
    }

    private List<Long> getStaleTimestamps() throws ConnectionException {
        // The cutoff is five days back, floored to a slot; stale slots are listed from the global
        // combined key only, and those slot times are then deleted from every key.
        long timeNow = System.currentTimeMillis();
        long lastValidTime = timeNow - TTL;

        return qoeMetricsDao
                .getStaleTimestamps("" + ALL + ":" + AUDIO_VIDEO_APPSHARE,
                        timeToTimeslot(lastValidTime));
    }

    private void deleteStaleEntries() throws ConnectionException {
        LOGGER.info("QOEMETRICSDBMANAGER : CLEANING UP");
        // Only keys with a row in the keys table are visited during pruning.
        Map<String, Long> lastTimestamps = getLastTimeStampsMap();

        List<Long> staleTimestamps = getStaleTimestamps();

        // Every key is deleted at every stale slot, so the number of calls is keys times stale
        // slots; a key's latest-slot entry is dropped when that latest slot is itself in the stale
        // list.
        for (Map.Entry<String, Long> entry : lastTimestamps.entrySet()) {
            for (Long staleTimestamp : staleTimestamps) {
                String key = entry.getKey();
                qoeMetricsDao.deleteFromQoeMetrics(key, staleTimestamp.longValue());
                if (lastTimestamps.get(key).equals(staleTimestamp)) {
                    qoeMetricsKeysDao.deleteKey(key);
                }

            }
        }
    }
}
