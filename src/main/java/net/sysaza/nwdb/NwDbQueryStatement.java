package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A built query on one logical table.
 */
public interface NwDbQueryStatement {

	NwDbQueryResultSet execute(NwDbConnection connection) throws NwException;
}
