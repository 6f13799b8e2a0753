package com.hp.lyncqos.dao.util;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.Iterator;
import java.util.Locale;

public final class CassandraUtils {

	public static final ColumnFamily<String, String> CQL3_COMPOSITE_CF = ColumnFamily.newColumnFamily(
			"schema_columnfamilies", StringSerializer.get(), StringSerializer.get());

	private CassandraUtils() {
	}

	/**
	 * Checks if a Cassandra column family (table) exists already or not. The
	 * name is matched both as given and in lower case.
	 * 
	 * @return true or false
	 * @throws ConnectionException
	 */
	public static boolean columnFamilyExists(Keyspace ks, String tableName) throws ConnectionException {
		// Both the given name and its lower-case form are queried, since unquoted CQL names are
		// stored in lower case; Locale.ENGLISH keeps the conversion independent of the default
		// locale.
		CqlResult<String, String> res = ks
				.prepareQuery(CQL3_COMPOSITE_CF)
				.withCql("select count(*) from system.schema_columnfamilies where keyspace_name=? and columnfamily_name in (?, ?)")
				.asPreparedStatement().withStringValue(ks.getKeyspaceName())
				.withStringValue(tableName)
				.withStringValue(tableName.toLowerCase(Locale.ENGLISH)).execute()
				.getResult();

		long n = 0;
		Iterator<Row<String, String>> iter = res.getRows().iterator();
		// With no result row, n stays 0 and the table is reported missing.
		if (iter.hasNext()) {
			// The count(*) is a column value, not the row key.
			n = iter.next().getColumns().getColumnByIndex(0).getLongValue();
		}
		
		return (n > 0);
	}
}
