// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.license;

/**
 * Reports how much of a metric is in use.
 */
public interface MetricQtyFinder {

    int getMetricQtyLocal();

    int getMetricQtyTeam();
}
