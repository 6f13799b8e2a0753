/*
 * Plain holder of three session counts and the interval they cover; the counts start at 0 and the
 * interval at null.
 */
package com.hp.lyncqos.model.dto;

/**
 * Numbers of sessions with good, acceptable and bad QoE within one interval.
 */
public class QoEStatsDTO {
	private int good;
	private int acceptable;
	private int bad;
	/**
	 * Kept by reference, so later changes to the passed interval show through this object.
	 */
	private MetricIntervalDTO interval;

	public int getGood() {
		return good;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public int getAcceptable() {
		return acceptable;
	}

	public void setAcceptable(int acceptable) {
		this.acceptable = acceptable;
	}

	public int getBad() {
		return bad;
	}

	public void setBad(int bad) {
		this.bad = bad;
	}

	public MetricIntervalDTO getInterval() {
		return interval;
	}

	public void setInterval(MetricIntervalDTO interval) {
		this.interval = interval;
	}
}
