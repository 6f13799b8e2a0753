package com.hp.lyncqos.model.dto;

import java.io.Serializable;

/**
 * An inclusive range of L4 ports. toString() gives "start-end", or just "start" when end is
 * null, and the String constructor reads that form back.
 */
public class StaticQosPortRange implements Serializable {
	private static final long serialVersionUID = -905835355708430163L;
	private static final String RANGE_SEPARATOR = "-";

	private Integer start;
	private Integer end;

	public StaticQosPortRange() {
	}

	/**
	 * Parses the form written by toString(), e.g. "5000-5003" or "5060". A value that is not in
	 * that form throws NumberFormatException.
	 */
	public StaticQosPortRange(String range) {
		int separator = range.indexOf(RANGE_SEPARATOR);
		if (separator < 0) {
			this.start = Integer.valueOf(range.trim());
		} else {
			this.start = Integer.valueOf(range.substring(0, separator).trim());
			this.end = Integer.valueOf(range.substring(separator + 1).trim());
		}
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getEnd() {
		return end;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	@Override
	public String toString() {
		if (end == null) {
			return String.valueOf(start);
		}
		return start + RANGE_SEPARATOR + end;
	}
}
