// Stands in for the platform's record access used by the stand-in services; it is not the real one.
package net.sysaza.dataaccess;

import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;

/**
 * Record lookups and inserts shared by the stand-in services. Tables without an explicit entry
 * are CLOUDCOREADMIN tables.
 */
public final class StandInRecords {

	private StandInRecords() {
	}

	/**
	 * Returns the first record of the table whose key equals the value, or null; own connection,
	 * tenancy applied.
	 */
	public static Document find(NwContext ctx, String table, String key, String value) throws NwException {
		try (NwFetch fetch = new NwFetch(ctx, table)) {
			fetch.setQuery(new QueryGenerator(ctx, new Document(key, value)));
			fetch.fetch();
			return fetch.getjsonData();
		}
	}

	/**
	 * Like {@link #find(NwContext, String, String, String)}, but throws RECORD_NOT_FOUND when there is none.
	 */
	public static Document read(NwContext ctx, String table, String key, String value) throws NwException {
		return found(find(ctx, table, key, value), table, key, value);
	}

	/**
	 * Returns the first record of the table whose key equals the value, or null, read through the
	 * given connection.
	 */
	public static Document find(NwDbConnection connection, Map.Entry<String, BdmType> table, String key, String value, boolean skipTenancy)
			throws NwException {
		try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), table)
				.setFilterCriteria(new Document(key, value))
				.setSkipTenancy(skipTenancy)
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
				.build()
				.execute(connection)) {
			return resultSet.hasNext() ? resultSet.next() : null;
		}
	}

	/**
	 * Like {@link #find(NwDbConnection, Map.Entry, String, String, boolean)}, but throws
	 * RECORD_NOT_FOUND when there is none.
	 */
	public static Document read(NwDbConnection connection, Map.Entry<String, BdmType> table, String key, String value, boolean skipTenancy)
			throws NwException {
		return found(find(connection, table, key, value, skipTenancy), table.getKey(), key, value);
	}

	/**
	 * Inserts the document into the table with the context's user and tenant on its own
	 * connection, commits and returns the new nwId.
	 */
	public static String insert(NwContext ctx, String table, Document doc) throws NwException {
		try (NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			String nwId = new NwDbInsertStatementLowLevelBuilder(ctx, Map.entry(table, BdmType.CLOUDCOREADMIN), doc)
					.build()
					.execute(connection)
					.getNwId();
			connection.commit();
			return nwId;
		}
	}

	private static Document found(Document record, String table, String key, String value) throws NwSysException {
		if (record == null) {
			throw new NwSysException(NwSysException.ErrorCode.RECORD_NOT_FOUND, table, key + " " + value);
		}
		return record;
	}
}
