/*
 * Offers LDAP profile storage as an OSGi service by passing each call straight to an LDAPDao and
 * letting its exceptions reach the caller.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.LdapDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.LdapDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class LdapDatabaseManager implements LdapDatabaseService {

    private final static Logger LOGGER = LoggerFactory.getLogger(LdapDatabaseManager.class);
    private LDAPDao ldapDao;

    /**
     * Takes a caller-supplied keyspace and converts a table-setup ConnectionException into an
     * unchecked IllegalStateException, while the public constructor lets the checked exception
     * escape.
     */
    LdapDatabaseManager(Keyspace ks) {
        try {
            this.ldapDao = new LDAPDao(ks);
        } catch (ConnectionException e) {
            LOGGER.error("Exception while creating LDAP DAO : {}", e.getMessage());
            throw new IllegalStateException("Exception while creating LDAP DAO", e);
        }
    }

    public LdapDatabaseManager() throws ConnectionException {
        this.ldapDao = new LDAPDao(CQLKeyspaceProvider.KEYSPACE);
    }

    @Override
    public boolean addOrUpdateLdap(LdapDTO ldap) throws Exception{
        // Adding and updating share one DAO write, which overwrites a profile whose name already
        // exists.
        return ldapDao.addLdap(ldap);
    }

    @Override
    public List<LdapDTO> getLdaps() throws Exception{
        return ldapDao.getLdaps();
    }

    @Override
    public void deleteLdap(LdapDTO ldap) throws Exception{
        ldapDao.deleteLdap(ldap);
    }

}
