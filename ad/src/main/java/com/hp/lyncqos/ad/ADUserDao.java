/*
 * Reads users and groups from Active Directory over JNDI. Each query method opens a fresh
 * LdapContext from ADUserDaoFactory, which must already be initialised. It then searches the whole
 * subtree under the factory's search base and closes the results and the context in a finally
 * block through closeContext. getUser and getUserGroups build the primary group's SID from the
 * user's objectSid and primaryGroupID, then resolve its name with findGroupBySID. Connection and
 * search failures are rethrown as ConnectionFailureException.
 */
package com.hp.lyncqos.ad;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class ADUserDao implements UserDao {

	/**
	 * Reloaded from ADUserDaoFactory at the start of each user query, so a later init of the
	 * factory is picked up by the next call.
	 */
	private String baseSearch = null;

	/**
	 * Filter prefix; the escaped login name is appended, so "jdoe" gives "sAMAccountName=jdoe".
	 */
	private String ldapUserQueryByLoginName = "sAMAccountName=";

	@Override
	public Set<UserGroup> getUserGroups(String name)
			throws ConnectionFailureException {
		LdapContext ctx = null;
		try {
			ctx = ADUserDaoFactory.getLdapContext();
		} catch (Exception ex) {
			throw new ConnectionFailureException(
					"Unable to connect to user server");
		}
		baseSearch = ADUserDaoFactory.searchBase();
		// Escaping stops a name containing *, parentheses or backslashes from changing the meaning
		// of the filter.
		String queryFilter = this.ldapUserQueryByLoginName + escapeFilterValue(name);
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] attrIDs = { "sAMAccountName", "memberOf", "primaryGroupID",
				"objectSid" };
		constraints.setReturningAttributes(attrIDs);
		Set<UserGroup> groupSet = new HashSet<UserGroup>();
		NamingEnumeration<SearchResult> result = null;

		try {
			result = ctx.search(baseSearch,queryFilter, constraints);
			// Only the first match is used; when nothing matches, the empty set is returned.
			if (result.hasMore()) {
				Attributes attrs = result.next().getAttributes();
				// The value arrives as byte[] only because the factory lists objectSid as a binary
				// attribute; otherwise this cast fails.
				byte[] objectSID = ((byte[]) attrs.get("objectSid").get());
				String strPrimaryGroupID = (String) attrs.get("primaryGroupID").get();
				String strObjectSid = decodeSID(objectSID);
				// Replaces the last SID component with the primary group id, e.g. objectSid
				// "S-1-5-21-10-20-30-1105" and primaryGroupID "513" give "S-1-5-21-10-20-30-513".
				String id = strObjectSid.substring(0,strObjectSid.lastIndexOf('-') + 1) + strPrimaryGroupID;
				String groupName=findGroupBySID(ctx, baseSearch, id);
				groupSet.add(new UserGroupDTO(groupName));
				NamingEnumeration ne = attrs.get("memberOf") != null ? attrs.get("memberOf").getAll() : null;
				if (ne != null) {
					try {
						NamingEnumeration e = attrs.get("memberOf").getAll();
						while (e.hasMoreElements()) {
							String groupname = (String) e.nextElement();
							// Keeps the value of the first RDN, e.g.
							// "CN=Sales,OU=Groups,DC=corp,DC=example" yields "Sales"; values whose
							// first part does not start with CN are skipped.
							String[] groupToken = groupname.split(",");
							if (groupToken[0].startsWith("CN")) {
								String[] cnString = groupToken[0].split("=");
								groupSet.add(new UserGroupDTO(cnString[1]));
							}
						}
					} catch (Exception e) {
						// A failure while reading memberOf is only printed; the groups collected
						// so far, including the primary group, are still returned.
						e.printStackTrace();
					}
				}
			}
		} catch (NamingException e) {
			throw new ConnectionFailureException("Unable to search user server: " + e.getMessage());
		} finally {
			closeContext(ctx, result);
		}
		return groupSet;

	}

	/**
	 * Throws ConnectionFailureException when no context can be opened or the search fails. Returns
	 * null when no entry matches the login name.
	 */
	@Override
	public NetworkUser getUser(String name) throws ConnectionFailureException {
		LdapContext ctx = null;
		try {
			ctx = ADUserDaoFactory.getLdapContext();
		} catch (Exception ex) {
			throw new ConnectionFailureException(
					"Unable to connect to user server");
		}
		baseSearch = ADUserDaoFactory.searchBase();
		String queryFilter = this.ldapUserQueryByLoginName + escapeFilterValue(name);
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] attrIDs = { "sAMAccountName", "distinguishedName", "sn",
				"givenname", "memberOf", "mail", "primaryGroupID", "objectSid" };
		constraints.setReturningAttributes(attrIDs);
		NamingEnumeration<SearchResult> result = null;
		try {
			result = ctx.search(baseSearch, queryFilter, constraints);
			if (result.hasMore()) {
				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();
				// givenname may be absent and then becomes null; the other attributes are read
				// without a null check.
				String userName = attrs.get("givenname") != null ? (String) attrs.get("givenname").get() : null;
				String loginName = (String) attrs.get("sAMAccountName").get();
				byte[] objectSID = ((byte[]) attrs.get("objectSid").get());
				String strPrimaryGroupID = (String) attrs.get("primaryGroupID")
						.get();
				// A non-numeric primaryGroupID throws NumberFormatException, which is not
				// converted to ConnectionFailureException.
				int pid = Integer.parseInt(strPrimaryGroupID);
				String strObjectSid = decodeSID(objectSID);
				String id = strObjectSid.substring(0,
						strObjectSid.lastIndexOf('-') + 1)
						+ strPrimaryGroupID;
				String groupName = findGroupBySID(ctx, baseSearch,id);

				UserGroup grp = new UserGroupDTO(groupName,pid);
				NetworkUser nu = new NetworkUserDTO(userName, loginName, grp);
				// The result's own context is closed here, separately from ctx, which the finally
				// block closes.
				LdapContext cls = (LdapContext) sr.getObject();
				if (cls != null)
					cls.close();
				return nu;

			}
		}

		catch (NamingException e) {
			throw new ConnectionFailureException("Unable to search user server: " + e.getMessage());
		} finally {
			closeContext(ctx, result);
		}

		return null;

	}

	/**
	 * Escapes characters with a special meaning in an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		// Each special character becomes a backslash and two hex digits, e.g. "a*(b)" becomes
		// "a\2a\28b\29".
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String findGroupBySID(LdapContext ctx, String ldapSearchBase,
			String sid) throws NamingException {
		// The SID comes from decodeSID, so it holds only "S", digits, hex digits and dashes.
		String searchFilter = "(&(objectClass=group)(objectSid=" + sid + "))";
		SearchControls searchControls = new SearchControls();
		String[] attrIDs = { "sAMAccountName" };
		searchControls.setReturningAttributes(attrIDs);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(ldapSearchBase,
				searchFilter, searchControls);
		SearchResult searchResult = null;
		// Fixed fallback name returned when no group has the given SID.
		String groupname = "san";
		if (results.hasMoreElements()) {
			searchResult = results.nextElement();
			groupname = (String) searchResult.getAttributes()
					.get("sAMAccountName").get();
			// Closes only this search's enumeration and result context; the caller's ctx stays
			// open for its own further use and closing.
			LdapContext cls = (LdapContext) searchResult.getObject();
			closeContext(cls, results);
			return groupname;
		} else {
			return groupname;
		}
	}

	/**
	 * Closes the search results and the context, ignoring failures.
	 * 
	 * @param ctx
	 * @param result
	 */

	void closeContext(LdapContext ctx, NamingEnumeration<SearchResult> result) {
		// The enumeration is closed before the context, in separate try blocks, so a failed close
		// of one still lets the other close.
		try {
			if (result != null)
				result.close();
		} catch (NamingException e) {
		}
		try {
			if (ctx != null)
				ctx.close();
		} catch (NamingException e) {
		}

	}

	/**
	 * Converts a binary SID to text: byte 0 is the revision, byte 1 the sub-authority count, bytes
	 * 2 to 7 a big-endian authority printed in hex, then one 4-byte little-endian value per
	 * sub-authority printed in decimal. Example: 01 02 00 00 00 00 00 05 15 00 00 00 2A 00 00 00
	 * gives "S-1-5-21-42".
	 */
	private String decodeSID(byte[] sid) {

		final StringBuilder strSid = new StringBuilder("S-");

		// get revision
		final int revision = sid[0];
		strSid.append(Integer.toString(revision));

		// next byte is the count of sub-authorities
		final int countSubAuths = sid[1] & 0xFF;

		// get the authority
		long authority = 0;
		for (int i = 2; i <= 7; i++) {
			// Byte 2 lands in the highest of the six authority bytes and byte 7 in the lowest.
			authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
		}
		strSid.append("-");
		strSid.append(Long.toHexString(authority));

		// iterate all the sub-auths
		int offset = 8;
		int size = 4; // 4 bytes for each sub auth
		for (int j = 0; j < countSubAuths; j++) {
			long subAuthority = 0;
			for (int k = 0; k < size; k++) {
				// Byte k is shifted by 8k, so the first byte is least significant; the 0xFF mask
				// stops a byte at or above 0x80 from sign-extending into the higher bits.
				subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
			}

			strSid.append("-");
			strSid.append(subAuthority);

			offset += size;
		}

		return strSid.toString();

	}

	@Override
	public NetworkUser getUserDetails(String loginName) {
		// Returns null for any login name; ADQueryManager reaches users through getUser instead.
		return null;
	}

	/**
	 * Lists every group under the search base, using the last SID component as the id. A
	 * NamingException ends the loop and is thrown as a ConnectionFailureException.
	 */
	@Override
	public Set<UserGroup> getGroups() throws ConnectionFailureException {
		LdapContext ctx = null;
		Set<UserGroup> groupSet = new HashSet<UserGroup>();
		try {
			ctx = ADUserDaoFactory.getLdapContext();
		} catch (Exception ex) {
			throw new ConnectionFailureException(
					"Unable to connect to user server");
		}
		String searchFilter = "(&(objectCategory=group))";
		SearchControls searchControls = null;
		searchControls = new SearchControls();
		String[] attrIDs = { "sAMAccountName", "objectSid" };
		int id=0;
		NamingEnumeration<SearchResult> results = null;
		searchControls.setReturningAttributes(attrIDs);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			results = ctx.search(ADUserDaoFactory.searchBase(), searchFilter,
					searchControls);
			while (results.hasMoreElements()) {
				if (results.hasMoreElements()) {
					SearchResult searchResult = results.nextElement();
					String groupname = (String) searchResult.getAttributes()
							.get("sAMAccountName").get();
					byte [] objectSID = ((byte[]) searchResult.getAttributes().get("objectSid").get());
					String sid =decodeSID(objectSID);
					// Example: the SID "S-1-5-21-10-20-30-1105" gives the id 1105.
					id=Integer.parseInt(sid.substring(sid.lastIndexOf("-")+1));	
					groupSet.add(new UserGroupDTO(groupname,id));
				}
			}
		} catch (NamingException e) {
			throw new ConnectionFailureException("Unable to search user server: " + e.getMessage());
		}

		finally {
			closeContext(ctx, results);
		}
		return groupSet;
	}

	@Override
	public Set<UserGroup> getGroups(String filter) {
		// Returns null for any filter, and the two listener methods below do nothing.
		return null;
	}

	@Override
	public void registerNotification(ChangeEventListener ls) {

	}

	@Override
	public void unRegisterNotificationListener(ChangeEventListener ls) {

	}

}
