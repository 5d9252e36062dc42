package net.sysaza.zonestatus.cache;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Tells whether a zone is paused, from the ZoneStatus table (read at each call).
 */
public final class ZoneStatusCacheManager {

	private static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>("ZoneStatus", BdmType.CLOUDCOREADMIN);

	private ZoneStatusCacheManager() {
	}

	/**
	 * True when a ZoneStatus record {"Zone": zone, "Paused": true} exists. Zone status is not
	 * tenant data, so tenancy is skipped.
	 */
	public static boolean isZonePaused(NwContext ctx, String zone) throws NwException {
		try (NwDbConnection connection = NwDbConnection.getConnection(ctx, TABLE_ENTRY.getValue());
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx, TABLE_ENTRY).setFilterCriteria(new Document("Zone", zone).append("Paused", true))
						.setSkipTenancy(true).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {
			return resultSet.hasNext();
		}
	}
}
