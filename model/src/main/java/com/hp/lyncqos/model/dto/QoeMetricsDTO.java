/*
 * Holds QoE call counts (good, bad, acceptable) with either a time range or a point-in-time
 * concurrency snapshot. The first full constructor fills startTime and endTime. The other fills
 * time, activeSessions, the concurrency peak and the time of that peak. Fields a constructor skips
 * stay zero. Setters cover every field, including ongoing, which no constructor sets.
 */
package com.hp.lyncqos.model.dto;

public class QoeMetricsDTO {
    /**
     * Fields are package-private, so code in this package can read or write them without the
     * accessors.
     */
    long time;
    long ongoing;
    long qoeGood;
    long qoeBad;
    long qoeAcceptable;
    long maxConcurrentUsers;
    long startTime;
    long endTime;
    long timeAtMaxConcurrentUsers;
    int activeSessions;

    /**
     * Range form: time, ongoing, activeSessions, maxConcurrentUsers and timeAtMaxConcurrentUsers
     * remain zero.
     */
    public QoeMetricsDTO(long startTime, long endTime, long qoeGood, long qoeBad, long qoeAcceptable) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.qoeGood = qoeGood;
        this.qoeBad = qoeBad;
        this.qoeAcceptable = qoeAcceptable;
    }
    /**
     * No-arg form leaves every field zero, so all values must come through the setters.
     */
    public QoeMetricsDTO(){

    }

    /**
     * Snapshot form. activeSessions is the second argument and the three quality counts come last.
     * startTime, endTime and ongoing stay zero.
     */
    public QoeMetricsDTO(long time, int activeSessions, long maxConcurrentUsers, long timeAtMaxConcurrentUsers, long qoeGood, long qoeBad, long qoeAcceptable){
        this.time = time;
        this.maxConcurrentUsers = maxConcurrentUsers;
        this.timeAtMaxConcurrentUsers = timeAtMaxConcurrentUsers;
        this.qoeGood = qoeGood;
        this.qoeBad = qoeBad;
        this.qoeAcceptable = qoeAcceptable;
        this.activeSessions = activeSessions;
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getOngoing() {
        return ongoing;
    }

    public void setOngoing(long ongoing) {
        this.ongoing = ongoing;
    }

    public long getQoeGood() {
        return qoeGood;
    }

    public void setQoeGood(long qoeGood) {
        this.qoeGood = qoeGood;
    }

    public long getQoeBad() {
        return qoeBad;
    }

    public void setQoeBad(long qoeBad) {
        this.qoeBad = qoeBad;
    }

    public long getQoeAcceptable() {
        return qoeAcceptable;
    }

    public void setQoeAcceptable(long qoeAcceptable) {
        this.qoeAcceptable = qoeAcceptable;
    }

    public long getMaxConcurrentUsers() {
        return maxConcurrentUsers;
    }

    public void setMaxConcurrentUsers(long maxConcurrentUsers) {
        this.maxConcurrentUsers = maxConcurrentUsers;
    }
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTimeAtMaxConcurrentUsers() {
        return timeAtMaxConcurrentUsers;
    }

    public void setTimeAtMaxConcurrentUsers(long timeAtMaxConcurrentUsers) {
        this.timeAtMaxConcurrentUsers = timeAtMaxConcurrentUsers;
    }
    public int getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(int activeSessions) {
        this.activeSessions = activeSessions;
    }
}
