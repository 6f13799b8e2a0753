/*
 * Public contract for looking up users and groups, obtained from QueryProvider; ADQueryManager
 * implements it by delegating to a UserDao. Lookups declare ConnectionFailureException.
 */
package com.hp.lyncqos.ad;

import java.util.Set;

public interface UserQueryService {
	public NetworkUser getUserDetails(String name) throws ConnectionFailureException;

	public Set<UserGroup> getGroups() throws ConnectionFailureException;
	
	public Set<UserGroup> getGroups(String filter) throws ConnectionFailureException;
	
	public Set<UserGroup> getUserGroups(String name) throws ConnectionFailureException;
	
	public void registerNotification(ChangeEventListener ls); 

	public  void unRegisterNotificationListener(ChangeEventListener ls); 

}
