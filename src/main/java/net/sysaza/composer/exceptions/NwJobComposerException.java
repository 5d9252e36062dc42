/*
 * Defines the exception raised by the job composer code, together with an enum of its error codes.
 * Each code carries a resource bundle key such as "JCE-001" and an optional log severity; when the
 * severity is missing, the class-wide ERROR default is used. Key numbers are grouped in hundreds:
 * 0xx for load and lookup, 1xx for composition validation, 2xx for recurrence rules, 3xx for
 * actions, 4xx for deserialization, 5xx for data mapping and 6xx for run-now and logic blocks. The
 * two constructors pass the code and message arguments to NwException, one of them with a cause.
 */
package net.sysaza.composer.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwJobComposerException extends NwException {

    /**
     * Fallback severity returned by getErrorLogSeverity for every constant built without its own
     * severity, which is all constants except UNKNOWN_JOB_COMPOSITION_ERROR and DEFAULT.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /**
     * Enum that lists all the error codes used within this module and their message keys
     */
    public enum ErrorCode implements ErrorCodeBase {

        /**
         * This constant and DEFAULT share the key "JCE-000", so both resolve to the same resource
         * bundle entry.
         */
        UNKNOWN_JOB_COMPOSITION_ERROR("JCE-000", ErrorLogSeverity.ERROR),
        /**
         * Built with the one-argument constructor, so its stored severity stays null and the
         * lookup falls back to ERROR.
         */
        LOAD_NO_NWID_SPECIFIED("JCE-001"),
        LOAD_MULTIPLE_RECORDS_RETURNED_WITH_SAME_NWID("JCE-002"),
        UNSUPPORTED_ACTION_TYPE("JCE-003"),
        INVALID_SERVER("JCE-004"),

        /**
         * The number block starts over at 100 for the VALIDATION__ codes, and new codes should
         * keep to the range of their group.
         */
        VALIDATION__NO_NAME_SPECIFIED("JCE-100"),
        VALIDATION__NO_DESCRIPTION_SPECIFIED("JCE-101"),
        VALIDATION__ACTIVE_AND_NO_RUN_AS_USER_SPECIFIED("JCE-102"),
        VALIDATION__NO_RECURRENCE_TYPE_SPECIFIED("JCE-103"),
        VALIDATION__RECURRENCE_TYPE_MANUAL_TIMES_SPECIFIED("JCE-104"),
        VALIDATION__RECURRENCE_TYPE_MANUAL_RRULES_SPECIFIED("JCE-105"),
        VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_NO_START_SPECIFIED("JCE-106"),
        VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_END_SPECIFIED("JCE-107"),
        VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_NO_TIMEZONE_SPECIFIED("JCE-108"),
        VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_RRULES_SPECIFIED("JCE-109"),
        VALIDATION__RECURRENCE_TYPE_RECURRING_NO_START_SPECIFIED("JCE-110"),
        VALIDATION__RECURRENCE_TYPE_RECURRING_NO_TIMEZONE_SPECIFIED("JCE-111"),
        VALIDATION__RECURRENCE_TYPE_RECURRING_NO_RRULES_SPECIFIED("JCE-112"),
        VALIDATION__INVALID_RECURRENCE_TYPE("JCE-113"),
        VALIDATION__ACTIONS_NONE_SPECIFIED("JCE-114"),
        VALIDATION__ACTIONS_DUPLICATE_NAMES("JCE-115"),
        VALIDATION__END_BEFORE_START("JCE-116"),
        VALIDATION__END_DATE_TIME_INCOMPLETE("JCE-117"),
        VALIDATION__ACTIVE_AND_NO_ZONE_SPECIFIED("JCE-118"),

        /**
         * Keys in the 200 range are used by the VALIDATION__RR_ codes.
         */
        VALIDATION__RR_INVALID_RULE("JCE-200"),
        VALIDATION__RR_NO_FREQUENCY_TYPE_SPECIFIED("JCE-201"),
        VALIDATION__RR_NO_FREQUENCY_INTERVAL_SPECIFIED("JCE-202"),
        VALIDATION__RR_NO_DAYS_OF_WEEK_SPECIFIED("JCE-203"),
        VALIDATION__RR_DAYS_OF_MONTH_SPECIFIED("JCE-204"),
        VALIDATION__RR_NO_DAYS_OF_MONTH_SPECIFIED("JCE-205"),
        VALIDATION__RR_DAYS_OF_WEEK_SPECIFIED("JCE-206"),
        VALIDATION__RR_INVALID_FREQUENCY_TYPE("JCE-207"),
        VALIDATION__RR_FREQUENCY_INTERVAL_TOO_LOW("JCE-208"),

        /**
         * Keys in the 300 range are used by the per-action VALIDATION__ACTION codes.
         */
        VALIDATION__ACTION_NO_NAME_SPECIFIED("JCE-300"),
        VALIDATION__ACTION_NO_TYPE_SPECIFIED("JCE-301"),
        VALIDATION__ACTION_NO_LB_NAME_SPECIFIED("JCE-302"),
        VALIDATION__ACTION_LB_NAME_SPECIFIED("JCE-303"),
        VALIDATION__ACTION_LB_DRIVING_DOC_SPECIFIED("JCE-304"),
        VALIDATION__ACTION_NO_REPORT_APP_NAME_SPECIFIED("JCE-305"),
        VALIDATION__ACTION_REPORT_APP_NAME_SPECIFIED("JCE-306"),
        VALIDATION__ACTION_REPORT_VERSION_SPECIFIED("JCE-307"),
        VALIDATION__ACTION_NO_DATA_IMPORT_NAME_SPECIFIED("JCE-308"),
        VALIDATION__ACTION_DATA_IMPORT_NAME_SPECIFIED("JCE-309"),
        VALIDATION__ACTION_NO_DATA_EXPORT_NAME_SPECIFIED("JCE-310"),
        VALIDATION__ACTION_DATA_EXPORT_NAME_SPECIFIED("JCE-311"),
        VALIDATION__ACTION_NO_MIGRATION_ID_SPECIFIED("JCE-312"),
        VALIDATION__ACTION_MIGRATION_ID_SPECIFIED("JCE-313"),
        VALIDATION__ACTION_INVALID_ACTION_TYPE("JCE-314"),
        VALIDATION__ACTION_SPACE_IN_ACTION_NAME("JCE-315"),
        VALIDATION__ACTION_SPACE_IN_DEPENDENCY_NAME("JCE-316"),
        VALIDATION__ACTION_DEPENDENCY_NOT_VALID("JCE-317"),
        VALIDATION__ACTION_CYCLICAL_DEPENDENCY_DETECTED("JCE-318"),
        VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY("JCE-319"),
        VALIDATION__ACTION__DATA_MAPPING_INPUT_NOT_DEPENDENCY("JCE-320"),
        VALIDATION__ACTION__SKIP_ON_DEP_FAILURE_BUT_NO_DEPS("JCE-321"),
        VALIDATION__ACTION__DATA_MAPPING_MISSING_VALUE("JCE-322"),
        VALIDATION__ACTION__NO_DG_NAME_SPECIFIED("JCE-323"),
        VALIDATION__ACTION__DG_NAME_SPECIFIED("JCE-324"),
        VALIDATION__ACTION__NO_MODEL_DEF_SPECIFIED("JCE-325"),
        VALIDATION__ACTION__MODEL_DEF_SPECIFIED("JCE-326"),
        VALIDATION__ACTION__REBUILD_MODEL_SPECIFIED("JCE-327"),
        VALIDATION__ACTION__NO_OWNING_RECORD_APP_SPECIFIED("JCE-328"),
        VALIDATION__ACTION__NO_OWNING_RECORD_NWID_SPECIFIED("JCE-329"),
        VALIDATION__ACTION__OWNING_RECORD_APP_SPECIFIED("JCE-330"),
        VALIDATION__ACTION__OWNING_RECORD_NWID_SPECIFIED("JCE-331"),

        /**
         * These three codes mirror the NwSysDataUtilsException deserialization codes of the same
         * names, which checkDeserializationErrors translates one to one.
         */
        DESERIALIZATION__UNSUPPORTED_DATA_TYPE("JCE-400"),
        DESERIALIZATION__MISSING_FIELD("JCE-401"),
        DESERIALIZATION__ILLEGALLY_NULL_FIELD("JCE-402"),

        DATA_MAPPING__UNSUPPORTED_SYSTEM_VALUE("JCE-500"),
        DATA_MAPPING__UNSUPPORTED_SOURCE_TYPE("JCE-501"),

        RUN_NOW_NOT_ACTIVE("JCE-600"),
        LOGIC_BLOCK_INVALID("JCE-601"),
        LOGIC_BLOCK_DRIVER_DOC_NOT_FOUND("JCE-602"),
        RUN_NOW_INVALID_USER("JCE-603"),

        /**
         * Reuses "JCE-000", so the same key is not unique within the enum, and code that looks up
         * a constant by key cannot tell it apart from UNKNOWN_JOB_COMPOSITION_ERROR.
         */
        DEFAULT("JCE-000", ErrorLogSeverity.ERROR);

        /**
         * Assigned only in the constructors; the severity field stays null unless the two-argument
         * constructor set it.
         */
        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(final @NonNull String value) {
            this.value = value;
        }

        /**
         * A null severity passed here behaves the same as using the one-argument constructor.
         */
        ErrorCode(final @NonNull String value, final @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        /**
         * Returns the code string unchanged, for example "JCE-114" for
         * VALIDATION__ACTIONS_NONE_SPECIFIED.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull String getErrorType() {
            // The first getDeclaringClass yields ErrorCode, and the second yields the enclosing
            // exception class, so every constant returns "nwjobcomposerexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // For example, LOAD_NO_NWID_SPECIFIED has a null severity and returns the class
            // default ERROR, while DEFAULT returns its own ERROR.
            return errorLogSeverity == null ? NwJobComposerException.errorLogSeverity : errorLogSeverity;
        }

    }

    /**
     * The arguments may be null and are forwarded unchanged to NwException together with the code.
     */
    public NwJobComposerException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Same as the constructor above, but keeps the underlying throwable as the cause.
     */
    public NwJobComposerException(
            final @NonNull Throwable cause,
            final ErrorCode errorCode,
            final @Nullable String... args
    ) {
        super(cause, errorCode, args);
    }

}
