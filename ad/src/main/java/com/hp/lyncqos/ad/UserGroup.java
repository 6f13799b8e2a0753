package com.hp.lyncqos.ad;

/**
 * User group related information
 * 
 */
public interface UserGroup {

	public String groupName();
	/**
	 * Groups read from memberOf carry only a name, so their id is 0.
	 */
	int groupId();

}
