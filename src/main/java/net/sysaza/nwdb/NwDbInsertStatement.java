package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A built insert of one record into a logical table.
 */
public interface NwDbInsertStatement {

	NwDbInsertResult execute(NwDbConnection connection) throws NwException;
}
