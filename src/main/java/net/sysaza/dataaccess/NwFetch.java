package net.sysaza.dataaccess;

import java.util.AbstractMap;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Fetches the first record of a logical table that matches a query, with the context's tenancy.
 */
public class NwFetch implements AutoCloseable {

	private final NwContext ctx;
	private final String table;
	private QueryGenerator query;
	private Document jsonData;

	public NwFetch(NwContext ctx, String table) {
		this.ctx = ctx;
		this.table = table;
	}

	public void setQuery(QueryGenerator query) {
		this.query = query;
	}

	/**
	 * Reads the first matching record on a connection of its own.
	 */
	public void fetch() throws NwException {
		try (NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN);
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(table, BdmType.CLOUDCOREADMIN)).setFilterCriteria(query.getFilter())
						.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {
			jsonData = resultSet.hasNext() ? resultSet.next() : null;
		}
	}

	/**
	 * The fetched record, null when none matched.
	 */
	public Document getjsonData() {
		return jsonData;
	}

	@Override
	public void close() {
		// fetch() closes its own connection.
	}
}
