// Stands in for the platform's batch job types; it is not the real one.
package net.sysaza.batch;

/**
 * The kinds of batch job the stand-in services queue.
 */
public enum BatchJobType {
	V2_DATA_EXPORT,
	V2_DATA_IMPORT,
	LOGIC_BLOCK,
	MIGRATION,
	REPORT,
	DATA_GENERATION,
	TRAIN_MODEL,
	INSTANTIATE_TEMPLATE
}
