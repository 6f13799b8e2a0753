/*
 * Value holder for a user returned by the DAO. Constructors take the primary group either as a
 * name string or as a UserGroup, optionally with owned IP addresses, and whatever is not given
 * stays null. ADUserDao.getUser uses the UserGroup form, so for those users primaryGroupName
 * returns null and the group must be read through primaryGroup.
 */
package com.hp.lyncqos.ad;

import com.hp.util.ip.IpAddress;

import java.util.Set;

public class NetworkUserDTO implements NetworkUser {

	private String usrName;
	/**
	 * No constructor sets a mail address, so every instance reports this default.
	 */
	private String mailAddress = "unknown@unknown.com";
	private String primaryGroupName;
	private String loginName;
	private Set<IpAddress> ownedIpAddress;
	UserGroup prGroup;
	public NetworkUserDTO(String name, String lgName, String primaryGN) {
		this.usrName = name;
		this.loginName = lgName;
		this.primaryGroupName = primaryGN;
	}

	public NetworkUserDTO(String name, String lgName, String primaryGN,
			Set<IpAddress> ips) {
		this.usrName = name;
		this.loginName = lgName;
		this.primaryGroupName = primaryGN;
		this.ownedIpAddress = ips;
	}
	
	public NetworkUserDTO(String name, String lgName, UserGroup grp,
			Set<IpAddress> ips) {
		this.usrName = name;
		this.loginName = lgName;
		this.prGroup = grp;
		this.ownedIpAddress = ips;
	}
	
	public NetworkUserDTO(String name, String lgName, UserGroup grp) {
		this.usrName = name;
		this.loginName = lgName;
		this.prGroup = grp;
		
	}

	@Override
	public String userName() {
		return this.usrName;
	}

	@Override
	public String userLoginName() {
		return this.loginName;
	}

	@Override
	public int primaryGroupId() {
		// Returns 0, and givenName returns null, for every instance; when a UserGroup was
		// supplied, its id is available from primaryGroup().groupId().
		return 0;
	}

	@Override
	public String emailAddress() {
		return this.mailAddress;
	}

	@Override
	public String primaryGroupName() {
		return this.primaryGroupName;
	}

	@Override
	public String givenName() {
		return null;
	}

	@Override
	public String toString() {
		return "NetworkUserDTO [usrName=" + usrName + ", mailAddress="
				+ mailAddress + ", primaryGroupName=" + primaryGroupName
				+ ", loginName=" + loginName + "]";
	}

	@Override
	public Set<IpAddress> getOwnedIps() {
		return this.ownedIpAddress;
	}

	@Override
	public UserGroup primaryGroup() {
		return this.prGroup;
	}

}
