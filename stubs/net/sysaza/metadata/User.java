// Stands in for the platform's user directory; it is not the real one.
package net.sysaza.metadata;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.authorization.UserHandler;
import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.apache.commons.lang3.StringUtils;

/**
 * A Users record. Users are read with tenancy skipped.
 */
@NwDataEnabled
public class User extends NwGenericObject {

	@NwDataField(key = "UserName", type = NwDataFieldType.TEXT, nullable = true)
	private String userName;

	@NwDataField(key = "Active", type = NwDataFieldType.TRUEFALSE, nullable = true)
	private boolean active;

	@NwDataField(key = "DeactivationDelegate", type = NwDataFieldType.TEXT, nullable = true)
	private String deactivationDelegate;

	/**
	 * Loads the user with this nwId; throws RECORD_NOT_FOUND when none.
	 */
	public static User loadByNwId(NwDbConnection connection, String nwId) throws NwException {
		return load(connection, "nwId", nwId);
	}

	/**
	 * Loads the user with this user name; throws RECORD_NOT_FOUND when none.
	 */
	public static User loadByUserName(NwDbConnection connection, String userName) throws NwException {
		return load(connection, "UserName", userName);
	}

	/**
	 * Returns the user name of the user with this nwId, read on its own system connection.
	 */
	public static String fetchUserName(String nwId) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx();
				NwDbConnection connection = NwDbConnection.getConnection(sysCtx, UserHandler.getUsersTableType())) {
			return loadByNwId(connection, nwId).getUserName();
		}
	}

	public String getUserName() {
		return userName;
	}

	public boolean isActive() {
		return active;
	}

	/** The nwId of the user who takes over when this one is deactivated. */
	public String getDeactivationDelegate() {
		return deactivationDelegate;
	}

	/**
	 * Follows the delegate chain from delegateNwId and returns the user name of the first active
	 * user; throws RECORD_NOT_FOUND when the chain ends or loops without one.
	 */
	public String getActiveDelegate(NwContext nwCtx, String delegateNwId, NwDbConnection connection) throws NwException {
		Set<String> visited = new HashSet<>();
		String nwId = delegateNwId;
		while (StringUtils.isNotEmpty(nwId) && visited.add(nwId)) {
			User delegate = loadByNwId(connection, nwId);
			if (delegate.isActive()) {
				return delegate.getUserName();
			}
			nwId = delegate.getDeactivationDelegate();
		}
		throw new NwSysException(NwSysException.ErrorCode.RECORD_NOT_FOUND, "Users", "active delegate of user " + userName);
	}

	private static User load(NwDbConnection connection, String key, String value) throws NwException {
		return NwDataUtils.documentToObject(User.class, StandInRecords.read(connection, UserHandler.getTableEntry(), key, value, true));
	}
}
