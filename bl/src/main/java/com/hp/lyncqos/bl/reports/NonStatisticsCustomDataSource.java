/*
 * Feeds an Iterable of report rows to JasperReports one row at a time. next() advances a single
 * iterator and stores the row in current. getFieldValue() then reads the requested field from that
 * row, choosing a getter by the row's runtime class and the field's name. The iterator is taken
 * once in the constructor, so each instance can be walked only once.
 */
package com.hp.lyncqos.bl.reports;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class NonStatisticsCustomDataSource<T> implements JRDataSource {

	/**
	 * Package-private factory whose only job is to infer T. It behaves the same as calling the
	 * public constructor.
	 */
	static <T> NonStatisticsCustomDataSource<T> create(Iterable<T> data) {
		return new NonStatisticsCustomDataSource<T>(data);
	}
	/**
	 * Nothing here resets this iterator, so a second pass needs a new instance.
	 */
	Iterator<T> iter;
	/**
	 * Holds the row last returned by next(). It is null before the first call, and getFieldValue
	 * returns null while it stays so.
	 */
	T current;
	public NonStatisticsCustomDataSource(Iterable<T> data)
	{
		iter = data.iterator();
	}

	@Override
	public boolean next() throws JRException {
		if (iter.hasNext())
		{
			// Once hasNext is false, current keeps the last row it was given; nothing clears it.
			current = iter.next();
			return true;
		}
		else
			return false;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// A null element in the source Iterable also lands here and yields null for every field.
		if (current == null)
			return null;
		
		// An unknown row type or field name falls through and returns null rather than throwing.
		// For example, asking a LowestMosReport row for "StartTime" gives null.
		Object value = null;
		String fieldName = field.getName();
		if (current instanceof SessionReport)
		{
			SessionReport report = (SessionReport)current;
			if (fieldName.equals("StartTime"))
			    value = report.getCallStart();
			else if (fieldName.equals("EndTime"))
				value = report.getCallEnd();
			else if (fieldName.equals("CallerIP"))
			    value = report.getFromIP();
			else if (fieldName.equals("CallerSwitch"))
			    value = report.getFromDpid();
			else if (fieldName.equals("CalleeIP"))
			    value = report.getToIP();
			else if (fieldName.equals("CalleeSwitch"))
			    value = report.getToDpid();
			else if (fieldName.equals("MediaType"))
			    value = report.getType();
			else if (fieldName.equals("StreamQuality"))
			    value = report.getStreamquality();
		}
		else if (current instanceof LowestMosReport)
		{
			LowestMosReport lowestMosReport = (LowestMosReport)current;
			if (fieldName.equals("IpAddress"))
				value = lowestMosReport.getIpAddress();
			else if (fieldName.equals("SerialNumber"))
				value = lowestMosReport.getSerialNumber();
			else if (fieldName.equals("DataPathId"))
				value = lowestMosReport.getDpid();
			else if (fieldName.equals("HardwareVersion"))
				value = lowestMosReport.getHardwareVersion();
			else if (fieldName.equals("NumOfLowestMosSessions"))
				value = lowestMosReport.getNumOfLowestMosSessions();
		}
		else if (current instanceof MOSReportStackedBarData)
		{
			MOSReportStackedBarData mosData = (MOSReportStackedBarData)current;
			if (fieldName.equals("Time"))
				value = mosData.getTime();
			else if (fieldName.equals("Name"))
				value = mosData.getMosCategory();
			else if (fieldName.equals("Value"))
				value = mosData.getMosValue();
		}
		else if (current instanceof HighestUnacceptableCallsReport)
		{
			// These field names match the ones LowestMosReport uses. The instanceof chain above,
			// not the name, decides which getter runs.
			HighestUnacceptableCallsReport highestReport = (HighestUnacceptableCallsReport)current;
			if (fieldName.equals("IpAddress"))
				value = highestReport.getIpAddress();
			else if (fieldName.equals("SerialNumber"))
				value = highestReport.getSerialNumber();
			else if (fieldName.equals("DataPathId"))
				value = highestReport.getDpid();
			else if (fieldName.equals("HardwareVersion"))
				value = highestReport.getHardwareVersion();
			else if (fieldName.equals("NumOfHighestUnacceptableCalls"))
				value = highestReport.getNumOfHighestUnacceptableCalls();
		}
		return value;
	}

}
