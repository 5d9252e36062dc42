// Stands in for the platform's data export definitions; it is not the real one.
package net.sysaza.dataexport;

import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads data export definitions (DataExports records).
 */
public final class DataExportDbUtils {

	private DataExportDbUtils() {
	}

	/**
	 * Returns the DataExports record with this DataExportName; throws RECORD_NOT_FOUND when none.
	 */
	public static Document getDataExportDocByName(NwContext nwCtx, String dataExportName) throws NwException {
		return StandInRecords.read(nwCtx, "DataExports", "DataExportName", dataExportName);
	}
}
