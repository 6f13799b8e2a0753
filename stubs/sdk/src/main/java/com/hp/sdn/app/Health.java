// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.app;

/**
 * Health reported by an application component.
 */
public final class Health {

    private final boolean healthy;
    private final String reason;

    private Health(boolean healthy, String reason) {
        this.healthy = healthy;
        this.reason = reason;
    }

    public static Health healthy() {
        return new Health(true, null);
    }

    public static Health critical(String reason) {
        return new Health(false, reason);
    }

    @Override
    public String toString() {
        return healthy ? "HEALTHY" : "CRITICAL: " + reason;
    }
}
