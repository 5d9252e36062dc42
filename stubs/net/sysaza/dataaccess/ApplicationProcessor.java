// Stands in for the platform's application processor; it is not the real one.
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads application definitions (Applications records).
 */
public final class ApplicationProcessor {

	private ApplicationProcessor() {
	}

	/**
	 * Returns the Applications record with this AppName; throws RECORD_NOT_FOUND when none.
	 */
	public static Document readApp(NwContext nwCtx, String appName) throws NwException {
		return StandInRecords.read(nwCtx, "Applications", "AppName", appName);
	}
}
