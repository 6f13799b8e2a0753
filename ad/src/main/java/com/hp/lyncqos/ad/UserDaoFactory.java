package com.hp.lyncqos.ad;

/**
 * Abstract Domain Data Access Object
 * This factory is used to cater multiple data source like AD,CSV etc
 * 
 *
 */

public abstract class UserDaoFactory {
	
	static final int AD_DATA_SOURCE=1;
	
	/**
	 * Returns null for any type other than AD_DATA_SOURCE (1). For AD it first reinitialises the
	 * shared static connection settings.
	 */
	public static UserDaoFactory getDAOFactory(ConnectionDetails param) {
		
		UserDaoFactory daf = null;
		
		switch (param.dataSourceType()) {
			case AD_DATA_SOURCE:
				ADUserDaoFactory.init(param);
				daf = new ADUserDaoFactory();
				break;			
			default:
				break;
		}		
		return daf;
	}

	public abstract UserDao getUserDao();
		
}
