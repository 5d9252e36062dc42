package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A built update of one record of a logical table.
 */
public interface NwDbUpdateStatement {

	void execute(NwDbConnection connection) throws NwException;
}
