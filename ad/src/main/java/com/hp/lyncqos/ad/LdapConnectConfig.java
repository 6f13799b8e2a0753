/*
 * Connection settings for the directory, assembled with Builder and read through the
 * ConnectionDetails methods. Builder edits a private Data holder and build hands out a copy, so
 * later builder calls do not change configs already built. Builder(LdapConnectConfig) starts from
 * a copy of an existing config. No builder method sets the data source type, so every built config
 * carries 1, which UserDaoFactory routes to the AD factory.
 */
package com.hp.lyncqos.ad;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

public class LdapConnectConfig implements ConnectionDetails{
	
	private Data data;
	
	/**
	 * Authentication mechanisms that ADUserDaoFactory.init turns into JNDI authentication values;
	 * each constant also carries an integer code returned by getValue.
	 */
	public enum AuthType 
	{	
		Simple(1),
		MD5(2),
		EXTERNAL(3),
		GSSSPNGEO(4),
		GSSAPI(5);
		
		private final int value;
		
		private AuthType(int newValue){
			value=newValue;
		}
		
		public int getValue(){ return value; }
	}; 
	
	
	private LdapConnectConfig(Data data){
		this.data=data;	
	}
	
	private static class Data{
		
		private String usrName;
		private String usrPasswd;
		private PortNumber ldapPortNumer;
		private String domainName;
		private IpAddress serverAddress;
		private AuthType authtype;
		private int dataSourceType;
		private boolean isSSLSupported;
		
		/**
		 * Defaults are port 389, SSL off, Simple authentication and data source type 1; user,
		 * password, domain and server address stay null until set.
		 */
		private Data(){
			ldapPortNumer=PortNumber.valueOf(389);
			isSSLSupported=false;
			authtype=AuthType.Simple;
			dataSourceType=1;
		}
		
		/**
		 * Copies field references, so the PortNumber and IpAddress objects are shared with the
		 * source.
		 */
		private Data(Data d){
			usrName=d.usrName;
			usrPasswd=d.usrPasswd;
			ldapPortNumer=d.ldapPortNumer;
			domainName=d.domainName;
			serverAddress=d.serverAddress;
			authtype=d.authtype;
			dataSourceType=d.dataSourceType;
			isSSLSupported=d.isSSLSupported;
		}
	}
	
	public static class Builder{
		
		private Data d;
		
		public Builder(){
			d=new Data();
		}
		
		public Builder(LdapConnectConfig Config){
			d=new Data(Config.data);
		}
		
		public ConnectionDetails build(){
			return new LdapConnectConfig(new Data(d));
		}
		
		public Builder serverAddress(IpAddress ip){
			d.serverAddress=ip;
			return this;		
		}
	
		public Builder sslSupported(boolean flag){
			d.isSSLSupported=flag;
			return this;
		}
	
		public Builder port(PortNumber p){
			d.ldapPortNumer=p;
			return this;
		}
	
		public Builder authType(AuthType t){
			d.authtype=t;
			return this;
		}
	
		public Builder user(String username){
			d.usrName=username;
			return this;
		}
	
		public Builder password(String password){
			d.usrPasswd=password;
			return this;
		}
		
		public Builder domain(String domain){
			d.domainName=domain;
			return this;
		}
	}
	
	private LdapConnectConfig() {
	}

	@Override
	public String toString() {
		// The password appears as **** when set, so printing a config does not reveal it.
		return "LdapConnectConfig [usrName=" + data.usrName + ", usrPasswd=" + (data.usrPasswd == null ? null : "****") + ", ldapPortNumer=" + data.ldapPortNumer.toInt()
				+ ", domainName=" + data.domainName + ", serverAddress=" + data.serverAddress.toString() 
				+ ", DataSourceType=" + data.dataSourceType + "]";
	}
	
	@Override
	public String userName() {
		return data.usrName;
	}

	@Override
	public String password() {
		return data.usrPasswd;
	}

	@Override
	public PortNumber portNumber() {
		return data.ldapPortNumer;
	}

	@Override
	public String domainName() {
		return data.domainName;
	}
	
	@Override
	public int dataSourceType() {
		
		return data.dataSourceType;
	}


	@Override
	public IpAddress serverAddress() {
		return data.serverAddress;
	}

	@Override
	public AuthType authType() {
		return data.authtype;
	}

	@Override
	public boolean sslSupported() {
		return data.isSSLSupported;
	}

}
