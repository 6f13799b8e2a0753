/*
 * Exposes user-group storage as an OSGi declarative service by forwarding each call to a single
 * user-group DAO. Both constructors build that DAO right away, which also creates the table if
 * needed.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.UserGroupDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class UserGroupDatabaseManager implements UserGroupDatabaseService {


    private final static Logger LOGGER = LoggerFactory
            .getLogger(UserGroupDatabaseManager.class);

    private UserGroupDao userGroupDao;

    /**
     * A ConnectionException is logged and rethrown unchecked here, so no manager is built
     * without a DAO.
     */
    UserGroupDatabaseManager(Keyspace ks) {
        try {
            userGroupDao = new UserGroupDao(ks);
        } catch (ConnectionException e) {
            LOGGER.error("Error in creating user group DAO object", e);
            throw new IllegalStateException("Error in creating user group DAO object", e);
        }
    }

    /**
     * Uses the shared keyspace from the provider and, unlike the other constructor, lets a
     * ConnectionException from table setup propagate as a checked exception.
     */
    public UserGroupDatabaseManager() throws ConnectionException {
        userGroupDao = new UserGroupDao(CQLKeyspaceProvider.KEYSPACE);
    }
    /**
     * All three service methods delegate directly to the DAO with no extra checks; dropping the
     * table is not offered through this service.
     */
    @Override
    public List<UserGroupDTO> getUserGroups() throws Exception {
        return userGroupDao.getUserGroups();
    }

    @Override
    public boolean addOrUpdateUserGroup(UserGroupDTO usergroup) throws Exception {
        return userGroupDao.addOrUpdateUserGroup(usergroup);
    }

    @Override
    public void deleteUserGroup(UserGroupDTO usergroup) throws Exception {
        userGroupDao.deleteUserGroup(usergroup);
    }
}
