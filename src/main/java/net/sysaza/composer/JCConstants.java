/*
 * Holds the shared names and values of the job composer: the table and the BDM type it lives in,
 * composition field names, recurrence, submission and action type labels, recurrence frequency and
 * weekday codes, and the keys and source types of data mappings. The public constants are visible
 * outside the package, while the package-private ones serve only net.sysaza.composer.
 */
package net.sysaza.composer;

import net.sysaza.dataaccess.BdmType;

public class JCConstants {

	/**
	 * The private constructor stops anyone from creating an instance, since the class only holds
	 * static values.
	 */
	private JCConstants() {
	}

	/**
	 * The JobCompositions table is accessed through this BDM type.
	 */
	public static final BdmType JC_TABLE_BDMTYPE = BdmType.CLOUDCOREADMIN;
	public static final String JC_RECURRENCE_TYPE_SINGLE_RUN = "Single Run";
	public static final String JC_RECURRENCE_TYPE_RECURRING = "Recurring";
	/**
	 * This has the same text as JC_SUBMISSION_TYPE_MANUAL, but the two are kept as separate names
	 * because they label different fields.
	 */
	public static final String JC_RECURRENCE_TYPE_MANUAL = "Manual";
	public static final String JC_FIELD_ACTIVE = "JobCompositionActive";
	public static final String JC_FIELD_FORCE_INITIAL_RUN_FUTURE = "JobCompositionForceInitialRunInFuture";
	public static final String JC_FIELD_LAST_SUBMISSION_ID = "JobCompositionLastSubmissionId";
	public static final String JC_FIELD_LAST_SUBMISSION_STATUS = "JobCompositionLastSubmissionStatus";
	public static final String JC_FIELD_RECENT_SUBMISSIONS = "JobCompositionRecentSubmissions";
	public static final String JC_ZONE_FIELD = "JobCompositionZone";
	public static final String JC_RUN_AS_USER_ID = "JobCompositionRunAsUserId";

	static final String JC_TABLE = "JobCompositions";
	/**
	 * Caps how many entries the recent submissions field keeps.
	 */
	static final Integer JC_MAX_RECENT_SUBMISSION_ENTRIES = 100;
	/**
	 * The engine's delay between runs, with a shorter value used for the initial run; the time
	 * unit is set by the code that schedules the runs.
	 */
	static final Integer JC_ENGINE_DELAY_BETWEEN_RUNS = 5;
	static final Integer JC_ENGINE_INITIAL_DELAY_BETWEEN_RUNS = 1;
	static final String JC_FIELD_NEXT_RUN_DATE_TIME = "JobCompositionNextRunDateTime";
	/**
	 * Older name of the zone field, kept beside JC_ZONE_FIELD so that records written under the
	 * old name can still be read.
	 */
	static final String JC_DEPRECATED_ZONE_FIELD = "Zone";

	static final String JC_FIELD_LOCAL_RUN_ID = "LocalRunId";

	/**
	 * Values written to JC_FIELD_LAST_SUBMISSION_STATUS after a submission attempt.
	 */
	static final String JC_SUBMISSION_STATUS_SUBMITTED = "Submitted";
	static final String JC_SUBMISSION_STATUS_FAILED_TO_SUBMIT = "Failed to Submit";

	static final String JC_SUBMISSION_TYPE_MANUAL = "Manual";
	static final String JC_SUBMISSION_TYPE_SCHEDULED = "Scheduled";

	/**
	 * These labels must stay identical to the ActionType labels, because ActionType.getType looks
	 * actions up by exact string match.
	 */
	static final String JC_ACTION_TYPE_DATA_EXPORT = "Data Export";
	static final String JC_ACTION_TYPE_DATA_IMPORT = "Data Import";
	static final String JC_ACTION_TYPE_LOGIC_BLOCK = "Logic Block";
	static final String JC_ACTION_TYPE_MIGRATION = "Migration";
	static final String JC_ACTION_TYPE_REPORT = "Report";
	static final String JC_ACTION_TYPE_DATA_GENERATION = "Data Generation";
	static final String JC_ACTION_TYPE_TRAIN_MODEL = "Train Model";
	static final String JC_ACTION_TYPE_INSTANTIATE_TEMPLATE = "Instantiate Template";

	/**
	 * Placed in front of messages about errors raised while submitting a composition.
	 */
	static final String JC_ERROR_PREFIX = "Error Submitting Job Composition: ";

	/**
	 * Spelled as iCalendar recurrence rule FREQ values, so they compare directly with the
	 * frequency of a parsed rule.
	 */
	static final String JC_RR_FREQUENCY_TYPE_MINUTELY = "MINUTELY";
	static final String JC_RR_FREQUENCY_TYPE_HOURLY = "HOURLY";
	static final String JC_RR_FREQUENCY_TYPE_DAILY = "DAILY";
	static final String JC_RR_FREQUENCY_TYPE_WEEKLY = "WEEKLY";
	static final String JC_RR_FREQUENCY_TYPE_MONTHLY = "MONTHLY";
	static final String JC_RR_FREQUENCY_TYPE_YEARLY = "YEARLY";

	/**
	 * Two-letter weekday codes in the iCalendar BYDAY style.
	 */
	static final String JC_MONDAY = "MO";
	static final String JC_TUESDAY = "TU";
	static final String JC_WEDNESDAY = "WE";
	static final String JC_THURSDAY = "TH";
	static final String JC_FRIDAY = "FR";
	static final String JC_SATURDAY = "SA";

	/**
	 * Key names read from each data mapping entry of an action.
	 */
	static final String JC_DATA_MAPPING_KEY_SRC_TYPE = "sourceType";
	static final String JC_DATA_MAPPING_KEY_SRC_VALUE = "sourceValue";
	static final String JC_DATA_MAPPING_KEY_SRC_VALUE_RELATED = "sourceValueRelated";
	static final String JC_DATA_MAPPING_KEY_DST_VALUE = "destinationValue";
	static final String JC_DATA_MAPPING_KEY_SRC_CONSTANT = "sourceConstant";
	static final String JC_DATA_MAPPING_KEY_SRC_ACTION_NAME = "sourceActionName";
	static final String JC_DATA_MAPPING_KEY_SRC_ACTION_FIELD = "sourceActionField";
	static final String JC_DATA_MAPPING_KEY_SRC_SYSTEM_VALUE = "sourceSystemValue";
	static final String JC_DATA_MAPPING_KEY_DST_FIELD = "destinationField";

	/**
	 * Two spellings of the constant source type exist, and because the strings differ in case, any
	 * comparison against them has to name both.
	 */
	static final String JC_DATA_MAPPING_SRC_TYPE_CONSTANT = "Constant";
	static final String JC_DATA_MAPPING_SRC_TYPE_CONST = "constant";
	static final String JC_DATA_MAPPING_SRC_TYPE_SYSTEM = "reserved";
	static final String JC_DATA_MAPPING_SRC_TYPE_TABLE_RECORD = "record";
	static final String JC_DATA_MAPPING_SRC_TYPE_ACTION = "Action Output";
	static final String JC_DATA_MAPPING_SRC_TYPE_SYSTEM_VALUE = "System Value";
}
