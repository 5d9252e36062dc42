package net.sysaza.cloudadmin;

import java.util.List;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A server's record in the CloudServers table.
 */
public class CloudServers {

	private final Document record;

	private CloudServers(Document record) {
		this.record = record;
	}

	/**
	 * Reads the record whose ServerId is serverId; null when there is none.
	 */
	public static CloudServers createSvrDetails(String serverId) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx(); NwFetch fetch = new NwFetch(sysCtx, "CloudServers")) {
			fetch.setQuery(new QueryGenerator(sysCtx, new Document("ServerId", serverId)));
			fetch.fetch();
			return fetch.getjsonData() == null ? null : new CloudServers(fetch.getjsonData());
		}
	}

	/**
	 * The zones this server processes (ServerZones), null when the record has none.
	 */
	public List<String> getServerZones() {
		return record.getList("ServerZones", String.class);
	}
}
