/*
 * Opens one shared Cassandra keyspace client against a local node when the class is first loaded
 * and publishes it as KEYSPACE. A static shutdown stops that client's context, and
 * checkDbConnection tests the link by asking the server to describe the keyspace.
 */
package com.hp.lyncqos.dao.util;

import com.hp.lyncqos.dao.api.CQLKeyspaceService;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.ExponentialRetryBackoffStrategy;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class CQLKeyspaceProvider implements CQLKeyspaceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CQLKeyspaceProvider.class);
	private static final String KEYSPACE_NAME = "sdnctl_db"; 
	/**
	 * This has no initializer on purpose, so the value assigned inside get during KEYSPACE's
	 * initialization is not overwritten afterwards.
	 */
	private static AstyanaxContext<Keyspace> ctx;

	public static final Keyspace KEYSPACE = get(KEYSPACE_NAME);

	 private static Keyspace get(String keyspaceName) {
		ConnectionPoolConfigurationImpl config = new ConnectionPoolConfigurationImpl("Net-Optimizer-Connection-Pool")
				.setMaxConnsPerHost(60).setSeeds("127.0.0.1:9160").setTimeoutWindow(10000).setMaxTimeoutCount(3)
				.setConnectTimeout(30000);

		// Retries back off exponentially, using 5-second delay slices capped at 60 seconds.
		config.setRetryBackoffStrategy(new ExponentialRetryBackoffStrategy(config)).setRetryDelaySlice(5000)
				.setRetryMaxDelaySlice(60000);

		ctx = new AstyanaxContext.Builder()
				.withAstyanaxConfiguration(
						new AstyanaxConfigurationImpl().setCqlVersion("3.0.0").setTargetCassandraVersion("1.2"))
				.withConnectionPoolConfiguration(config).forKeyspace(keyspaceName)
				.buildKeyspace(ThriftFamilyFactory.getInstance());

		// The context must be started before its client is handed out.
		ctx.start();
		return ctx.getClient();
	}

	/**
	 * Shuts down the Astyanax context, if one was created.
	 */
	public static void shutdown() {
		if (ctx != null) {
			ctx.shutdown();
		}
	}
    
	public boolean checkDbConnection() {
		try {
			// A null keyspace name yields false; any exception is logged and rethrown unchecked,
			// so callers see a failure rather than false.
			String cluster = KEYSPACE.describeKeyspace().getName();
			if (cluster != null) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LOGGER.error("Vega Cassandra Connection Error : {}", e.getMessage());
			throw new RuntimeException();
		}
	}
	
}
