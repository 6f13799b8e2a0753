/*
 * Holds one report row per switch: its IP address, serial number, datapath id, hardware version
 * and a count of lowest-MOS sessions. NonStatisticsCustomDataSource exposes it to Jasper as
 * IpAddress, SerialNumber, DataPathId, HardwareVersion and NumOfLowestMosSessions.
 */
package com.hp.lyncqos.bl.reports;

public class LowestMosReport {
	private String ipAddress;
	private String dpid;
	private String serialNumber;
	private Long numOfLowestMosSessions;
	private String hardwareVersion;
	
	/**
	 * serialNumber comes before dataPathId among the parameters, which is not the field order. All
	 * these arguments are Strings, so a swapped call compiles and stores the values in the wrong
	 * fields.
	 */
	public LowestMosReport(String ipAddress, String serialNumber, String dataPathId, String hardwareVersion, Long numOfLowestMosSessions) {
		this.ipAddress = ipAddress;
		this.serialNumber = serialNumber;
		this.dpid = dataPathId;
		this.hardwareVersion = hardwareVersion;
		this.numOfLowestMosSessions = numOfLowestMosSessions;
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
	public Long getNumOfLowestMosSessions() {
		return numOfLowestMosSessions;
	}
	public void setNumOfLowestMosSessions(Long numOfLowestMosSessions) {
		this.numOfLowestMosSessions = numOfLowestMosSessions;
	}
	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	
	
}
