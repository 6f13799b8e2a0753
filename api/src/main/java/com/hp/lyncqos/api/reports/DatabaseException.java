package com.hp.lyncqos.api.reports;

/**
 * This Exception will be thrown when something goes wrong with the Database.
 *
 */
public class DatabaseException extends Exception {

	/**
	 * Only a message is kept; no underlying cause is chained here.
	 */
	private static final long serialVersionUID = 8819035654164041590L;

	public DatabaseException(String message) {
		super(message);
	}

}
