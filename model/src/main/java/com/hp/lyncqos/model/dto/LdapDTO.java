/*
 * Plain serializable holder of an LDAP server profile: its name, a username and password, and the
 * server's address and domain, each with a getter and a setter and no checks.
 */
package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;

/**
 * An LDAP server profile. The fixed serialVersionUID keeps serialized instances readable while
 * the fields stay compatible.
 */
public class LdapDTO implements Distributable, Serializable {
	/**
	 * Java serialization compares this value on load, so changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6609888094000463779L;
	private String profileName;
	private String username;
	private String password;
	private String ipAddress;
	private String domain;

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
