/*
 * Checked exception thrown by the DAO and query layers when the directory cannot be reached or
 * searched.
 */
package com.hp.lyncqos.ad;

/**
 * Custom exception class for ConnectionFailure Exception
 * 
 */
public class ConnectionFailureException extends Exception{

	public ConnectionFailureException(){
		super();
	}
	
	private static final long serialVersionUID = -5736310106833267793L;
	
	public ConnectionFailureException(String msg){
		super(msg);
	}
}
