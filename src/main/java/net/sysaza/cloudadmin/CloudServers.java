package net.sysaza.cloudadmin;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A server's record in the CloudServers table.
 */
public class CloudServers {

	private static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>("CloudServers", BdmType.CLOUDCOREADMIN);

	private final Document record;

	private CloudServers(Document record) {
		this.record = record;
	}

	/**
	 * Reads the record whose ServerId is serverId; null when there is none.
	 */
	public static CloudServers createSvrDetails(String serverId) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx();
				NwDbConnection connection = NwDbConnection.getConnection(sysCtx, TABLE_ENTRY.getValue());
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(sysCtx, TABLE_ENTRY).setFilterCriteria(new Document("ServerId", serverId))
						.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {
			return resultSet.hasNext() ? new CloudServers(resultSet.next()) : null;
		}
	}

	/**
	 * The zones this server processes (ServerZones), null when the record has none.
	 */
	public List<String> getServerZones() {
		return record.getList("ServerZones", String.class);
	}
}
