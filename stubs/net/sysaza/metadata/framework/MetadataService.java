// Stands in for the platform's metadata service; it is not the real one. It holds only logic blocks.
package net.sysaza.metadata.framework;

import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Fetches metadata objects by name.
 */
public final class MetadataService {

	private static final MetadataService FETCHING_SERVICE = new MetadataService();

	private MetadataService() {
	}

	public static MetadataService getFetchingService() {
		return FETCHING_SERVICE;
	}

	/**
	 * Returns the LogicBlocks record with this LogicBlockName mapped onto the type, or null when
	 * there is none.
	 */
	public <T> T findObjectByName(NwContext nwCtx, Class<T> type, String name) throws NwException {
		Document record = StandInRecords.find(nwCtx, "LogicBlocks", "LogicBlockName", name);
		return record == null ? null : NwDataUtils.documentToObject(type, record);
	}
}
