// Stands in for the platform's logic block input; it is not the real one.
package net.sysaza.logicblocks.lbcaller;

/**
 * Input of a logic block run.
 */
public interface LogicBlockInput {

	/** The table whose records the logic block reads. */
	String getInputRecordSchemaName();
}
