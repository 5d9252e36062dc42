// Stands in for the platform's authentication; it is not the real one.
package net.sysaza.authentication;

import net.sysaza.authorization.UserHandler;
import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads user records.
 */
public final class AuthenticationHandler {

	private AuthenticationHandler() {
	}

	/**
	 * Returns the Users record with this UserName, read in the system context; throws
	 * RECORD_NOT_FOUND when none.
	 */
	public static Document getUserRecord(String userName) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx();
				NwDbConnection connection = NwDbConnection.getConnection(sysCtx, UserHandler.getUsersTableType())) {
			return StandInRecords.read(connection, UserHandler.getTableEntry(), "UserName", userName, true);
		}
	}
}
