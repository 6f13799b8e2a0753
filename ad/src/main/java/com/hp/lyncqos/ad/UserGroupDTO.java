/*
 * Holds a group name and numeric id; the one-argument constructor leaves the id at 0. With no
 * equals or hashCode override, hash sets keep every instance, even with equal names.
 */
package com.hp.lyncqos.ad;

public  class  UserGroupDTO implements UserGroup{
	
	private  String groupName;
	int groupId;

	public UserGroupDTO(String gn, int grID){
		this.groupName=gn;
		this.groupId = grID;
	}
	
	public UserGroupDTO(String gn){
		this.groupName=gn;
	}

	@Override
	public String groupName() {
		
		return this.groupName;
	}

	@Override
	public int groupId() {
		return this.groupId;
	}
}
