package com.hp.lyncqos.ad;

import java.util.Set;

/**
 * Query manager interface implementation for AD users
 * 
 */

public class ADQueryManager implements UserQueryService {

	private UserDao dao;


	/**
	 * Builds the DAO through the factory picked by cn's data source type. For the AD type this
	 * also replaces the static connection settings that every ADUserDao shares.
	 */
	public ADQueryManager(ConnectionDetails cn){
		UserDaoFactory activeudf=UserDaoFactory.getDAOFactory(cn);
		dao=activeudf.getUserDao();
	}

	/**
	 * Leaves dao null, so setDao must be called before any query method.
	 */
	public ADQueryManager() {
	}
	
	/**
	 * Injects the DAO dependency.
	 * This method is not part of the Interface contract.
	 * @param dao
	 */
	void setDao(UserDao dao) {
		this.dao = dao;
	}
	
	/**
	 * Returns the DAO in use.
	 * This method is not part of the Interface contract.
	 * @return UserDao
	 */
	
	UserDao getDao() {
		return this.dao;
	}

	@Override
	public NetworkUser getUserDetails(String loginName)throws ConnectionFailureException {
		return dao.getUser(loginName);
	}

	@Override
	public Set<UserGroup> getUserGroups(String User) throws ConnectionFailureException {
		return dao.getUserGroups(User);
	}

	@Override
	public Set<UserGroup> getGroups() throws ConnectionFailureException {
		return dao.getGroups();
	}

	@Override
	public Set<UserGroup> getGroups(String filter) {
		return null;
	}

	@Override
	public void registerNotification(ChangeEventListener ls) {

	}

	@Override
	public void unRegisterNotificationListener(ChangeEventListener ls) {

	}

}
