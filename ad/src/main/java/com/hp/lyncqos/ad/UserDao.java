/*
 * Data access contract behind the query service: ADQueryManager forwards its calls to an
 * implementation, and ADUserDao serves them from the directory. Methods that reach the data source
 * declare ConnectionFailureException; listener registration does not.
 */
package com.hp.lyncqos.ad;

import java.util.Set;

/**
 * Mandatory methods for the User Data Access Object 
 * 
 *
 */
public interface UserDao {
	
	public NetworkUser getUser(String userName) throws ConnectionFailureException ;
	
	public NetworkUser getUserDetails(String loginName) throws ConnectionFailureException ;
	
	public Set<UserGroup> getUserGroups(String userName) throws ConnectionFailureException;
	
	public Set<UserGroup> getGroups() throws ConnectionFailureException;
	
	public Set<UserGroup> getGroups(String filter) throws ConnectionFailureException;
	
	public void registerNotification(ChangeEventListener ls);  

	public void unRegisterNotificationListener(ChangeEventListener ls) ;
}
