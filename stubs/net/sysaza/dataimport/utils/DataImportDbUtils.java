// Stands in for the platform's data import templates; it is not the real one.
package net.sysaza.dataimport.utils;

import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads data import templates (DataImports records).
 */
public final class DataImportDbUtils {

	private DataImportDbUtils() {
	}

	/**
	 * Returns the DataImports record with this DataImportName; throws RECORD_NOT_FOUND when none.
	 */
	public static Document getDataImportDocByName(NwContext nwCtx, String dataImportName) throws NwException {
		return StandInRecords.read(nwCtx, "DataImports", "DataImportName", dataImportName);
	}
}
