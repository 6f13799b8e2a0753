// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.persistence.cassandra.entitymgr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that the controller's Cassandra (Thrift at 127.0.0.1:9160) answers.
 */
public class ConnectionChecker {

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 9160;
    private static final int TIMEOUT_MS = 2000;

    /**
     * @throws RuntimeException if Cassandra cannot be reached
     */
    public void checkDbConnection() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), TIMEOUT_MS);
        } catch (IOException e) {
            throw new RuntimeException("Cassandra not reachable at " + HOST + ":" + PORT, e);
        }
    }
}
