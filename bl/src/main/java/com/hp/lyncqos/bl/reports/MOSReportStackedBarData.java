/*
 * Holds one segment of a stacked bar chart: a time value, the category name and its count.
 * NonStatisticsCustomDataSource hands these to Jasper as the fields Time, Name and Value.
 */
package com.hp.lyncqos.bl.reports;

public class MOSReportStackedBarData {
	private Long time;
	private String mosCategory;
	private Long mosValue;
	
	public MOSReportStackedBarData(Long time, String mosCategory, Long mosValue) {
		this.time = time;
		this.mosCategory = mosCategory;
		this.mosValue = mosValue;
	}
	
	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getMosCategory() {
		return mosCategory;
	}

	public void setMosCategory(String mosCategory) {
		this.mosCategory = mosCategory;
	}

	public Long getMosValue() {
		return mosValue;
	}

	public void setMosValue(Long mosValue) {
		this.mosValue = mosValue;
	}
}
