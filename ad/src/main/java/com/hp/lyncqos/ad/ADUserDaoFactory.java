/*
 * Holds the static JNDI environment and LDAP search base for Active Directory access. init must
 * run before getLdapContext or searchBase is used; UserDaoFactory.getDAOFactory calls it before
 * creating this factory. Every getLdapContext call opens a new context, which the caller must
 * close. Each init replaces the settings shared by all ADUserDao instances.
 */
package com.hp.lyncqos.ad;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * DAO must have an instance of this. These objects should know about the underlying datasources
 * 
 */
public class ADUserDaoFactory extends UserDaoFactory {
			
	private static Hashtable<String, String> properties;

	private static String searchBase = null;
	
	public static void init(ConnectionDetails param) {
		properties = new Hashtable<String, String>();
		properties.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
		// Maps AuthType to the JNDI authentication value; Simple, EXTERNAL and GSSAPI pass their
		// enum names through unchanged.
		switch (param.authType()) {
		case MD5:
			properties.put("java.naming.security.authentication","DIGEST-MD5 GSSAPI");
			break;
		case Simple:
		case EXTERNAL:
		case GSSAPI:	
			properties.put("java.naming.security.authentication",param.authType().name());
			break;
		case GSSSPNGEO:
			properties.put("java.naming.security.authentication","GSS-SPNEGO");
			break;
			
		default:
			break;
		}

		if (param.sslSupported()) {
			properties.put("java.naming.security.protocol", "ssl");
		}
		properties.put("java.naming.security.principal", param.userName() + "@"
				+ param.domainName());
		properties.put("java.naming.security.credentials", param.password());
		properties.put("java.naming.provider.url", "ldap://"
				+ param.serverAddress().toString() + ":"
				+ param.portNumber().toInt());
		// Makes objectSid come back as byte[], which ADUserDao casts and decodes.
		properties.put("java.naming.ldap.attributes.binary", "objectSid");
		// Example: domain corp.example.com gives DC=corp,DC=example,DC=com; the final substring
		// drops the trailing comma.
		String[] tokens = param.domainName().split("[.]");
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			bld.append("DC=" + tokens[i] + ",");
		}
		searchBase = bld.substring(0, bld.length() - 1);
	}

	@Override
	public UserDao getUserDao() {
		return new ADUserDao();
	}

	static LdapContext getLdapContext() throws NamingException {
		return new InitialLdapContext(properties, null);
	}

	static String searchBase() {
		return searchBase;
	}
}
