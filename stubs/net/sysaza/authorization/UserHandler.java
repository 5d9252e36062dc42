// Stands in for the platform's user directory (Users table); it is not the real one.
package net.sysaza.authorization;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.User;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

/**
 * Where and how Users records are stored.
 */
public final class UserHandler {

	private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("Users", BdmType.CLOUDAUTH);

	private UserHandler() {
	}

	public static BdmType getUsersTableType() {
		return BdmType.CLOUDAUTH;
	}

	public static Map.Entry<String, BdmType> getTableEntry() {
		return TABLE_ENTRY;
	}

	/** The Users keys and their field types. */
	public static Map<String, NwDataFieldType> getFieldTypeMap() {
		return NwDataUtils.getFieldsTypeMap(User.class);
	}
}
