/*
 * Holds a window size and a cool-down time as longs, both zero until set. The fields are
 * package-private.
 */
package com.hp.lyncqos.model.dto;

public class QoeAlarmWindowDTO {
    long windowSize;
    long coolDownTime;

    public long getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(long windowSize) {
        this.windowSize = windowSize;
    }

    public long getCoolDownTime() {
        return coolDownTime;
    }

    public void setCoolDownTime(long coolDownTime) {
        this.coolDownTime = coolDownTime;
    }
}
