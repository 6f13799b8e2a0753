/*
 * Maps a ProviderType to a query service: AD yields an ADQueryManager, any other type yields null.
 */
package com.hp.lyncqos.ad;

/**
 * Query manager initialiser
 * 
 *
 */
public class QueryProvider {
	
	public static UserQueryService getQueryService(ProviderType t, ConnectionDetails cn){
		
		switch (t) {
			case AD:
				return new ADQueryManager(cn);
			default:
			break;
		}			
		return null;		
	}
}
