/*
 * Holds one report row per switch: its IP address, serial number, datapath id, hardware version
 * and a count of highest unacceptable calls. NonStatisticsCustomDataSource reads it when a Jasper
 * report asks for the fields IpAddress, SerialNumber, DataPathId, HardwareVersion or
 * NumOfHighestUnacceptableCalls. Setters leave every field mutable after construction.
 */
package com.hp.lyncqos.bl.reports;

public class HighestUnacceptableCallsReport {
	private String ipAddress;
	private String dpid;
	private String serialNumber;
	private Long numOfHighestUnacceptableCalls;
	private String hardwareVersion;
	
	/**
	 * The parameter order is not the field order: serialNumber comes before dataPathId. Both are
	 * Strings, so if a caller swaps them the code still compiles and the two values are stored in
	 * the wrong fields.
	 */
	public HighestUnacceptableCallsReport(String ipAddress, String serialNumber, String dataPathId, String hardwareVersion, Long numOfHighestUnacceptableCalls) {
		this.ipAddress = ipAddress;
		this.serialNumber = serialNumber;
		this.dpid = dataPathId;
		this.hardwareVersion = hardwareVersion;
		this.numOfHighestUnacceptableCalls = numOfHighestUnacceptableCalls;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getDpid() {
		return dpid;
	}
	public void setDpid(String dpid) {
		this.dpid = dpid;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public Long getNumOfHighestUnacceptableCalls() {
		return numOfHighestUnacceptableCalls;
	}
	public void setNumOfHighestUnacceptableCalls(Long numOfHighestUnacceptableCalls) {
		this.numOfHighestUnacceptableCalls = numOfHighestUnacceptableCalls;
	}
	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	
	
}
