package net.sysaza.nwdb;

/**
 * The outcome of an insert.
 */
public interface NwDbInsertResult {

	/**
	 * The nwId given to the new record.
	 */
	String getNwId();
}
