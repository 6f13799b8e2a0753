package com.hp.lyncqos.api;

/**
 * This will contain methods required to uninstall the different SDN Applications
 *
 */
public interface UninstallAppService {

    /**
     * Drop all Cassandra tables related to Lync QoS. It doesn't remove the keyspace
     */
    void dropAllCassandraTables();

}
