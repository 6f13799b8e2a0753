package com.hp.lyncqos.api.reports;

/**
 * This Exception will be thrown when the query to the Database returns no data.
 *
 */
public class NoReportDataException extends Exception{

	private static final long serialVersionUID = 8819035654164049590L;

	/**
	 * Thrown to tell an empty result apart from a DatabaseException failure.
	 */
	public NoReportDataException(String message) {
		super(message);
	}

}
