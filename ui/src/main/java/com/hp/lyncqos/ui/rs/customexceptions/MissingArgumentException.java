package com.hp.lyncqos.ui.rs.customexceptions;

/**
 * Missing Argument exception.
 */ 
public class MissingArgumentException extends Exception {

	private static final long serialVersionUID = -2175560210179778399L;

	/**
	 * Constructs a MissingArgumentException.  
	 * 
	 * @param message
	 */
	public MissingArgumentException(String message) {
		// The message is passed unchanged to Exception, so getMessage() returns it as given.
		super(message);
	}

}
