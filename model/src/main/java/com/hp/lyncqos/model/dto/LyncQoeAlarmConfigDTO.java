/*
 * Mutable alarm thresholds: minimum call counts for the critical and warning levels, a minimum
 * MOS, and an id. Each threshold defaults to zero, so an instance that is never set reports zero
 * for all three.
 */
package com.hp.lyncqos.model.dto;

public class LyncQoeAlarmConfigDTO {
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Non-null default id, so a new instance already carries an id before setId is called.
     */
    private Long id = 1234567890L;

	public int getMinCallsForCritical() {
		return minCallsForCritical;
	}

	public void setMinCallsForCritical(int minCallsForCritical) {
		this.minCallsForCritical = minCallsForCritical;
	}

	private int minCallsForCritical = 0;

	public int getMinCallsForWarning() {
		return minCallsForWarning;
	}

	public void setMinCallsForWarning(int minCallsForWarning) {
		this.minCallsForWarning = minCallsForWarning;
	}

	private int minCallsForWarning = 0;


	public double getMinMOS() {
		return minMOS;
	}

	public void setMinMOS(double minMOS) {
		this.minMOS = minMOS;
	}

	private double minMOS = 0d;
}
