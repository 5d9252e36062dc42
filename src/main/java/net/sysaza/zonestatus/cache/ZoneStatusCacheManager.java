package net.sysaza.zonestatus.cache;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Tells whether a zone is paused, from the ZoneStatus table (read at each call).
 */
public final class ZoneStatusCacheManager {

	private ZoneStatusCacheManager() {
	}

	/**
	 * True when a ZoneStatus record {"Zone": zone, "Paused": true} exists. Zone status is not
	 * tenant data, so it is read with the system context.
	 */
	public static boolean isZonePaused(NwContext ctx, String zone) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx(); NwFetch fetch = new NwFetch(sysCtx, "ZoneStatus")) {
			fetch.setQuery(new QueryGenerator(sysCtx, new Document("Zone", zone).append("Paused", true)));
			fetch.fetch();
			return fetch.getjsonData() != null;
		}
	}
}
