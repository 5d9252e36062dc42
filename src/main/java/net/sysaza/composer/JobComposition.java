/*
 * Holds one stored job composition: a set of named actions with dependencies, a run-as user and a
 * schedule that is manual, a single run or recurring, and it submits those actions as batch jobs.
 * A composition comes from the Builder or from load, and postCompositionDeserialization then turns
 * the raw date, time and zone fields into ZonedDateTime values that validation and scheduling
 * read. submitToBatchJobs resolves the run-as user, builds that user's context and checks whether
 * the zone is paused. It then submits actions with no dependencies before the dependent ones, and
 * records the attempt in recentSubmissions before working out the next run. During one submission,
 * actionBatchJobIds and thisSubmission are the state that the submit helpers share. save
 * serializes the object, writing the derived times back to raw fields after validation, then
 * inserts or updates the record and refreshes its nwId and modification fields from the stored
 * copy.
 */
package net.sysaza.composer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;
import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.metadata.User;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.dmfs.rfc5545.recurrenceset.RecurrenceRuleAdapter;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSet;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSetIterator;

@NwDataEnabled
public class JobComposition extends NwGenericObject {
	/**
	 * Same key as the data annotation on nextRunDateTimeRaw below; the two must stay equal.
	 */
	public static final String NEXT_RUN_DATE_TIME_RAW_KEY = "JobCompositionNextRunDateTime";
	/**
	 * Same key as the data annotation on recurrenceType below; the two must stay equal.
	 */
	public static final String JC_RECURRENCE_TYPE_KEY = "JobCompositionRecurrenceType";

	/**
	 * Required; validate rejects a null or empty name.
	 */
	@NwDataField(key = "JobCompositionName", type = NwDataFieldType.TEXT, required = true)
	private String name;

	@NwDataField(key = "JobCompositionCategory", type = NwDataFieldType.TEXT)
	private String category;

	@NwDataField(key = "Description", type = NwDataFieldType.TEXT, required = true)
	private String description;

	@NwDataField(key = "Specification", type = NwDataFieldType.TEXTEDITOR)
	private String specification;

	@NwDataField(key = "JobCompositionLastSubmissionStatus", type = NwDataFieldType.TEXT)
	private String lastSubmissionStatus;

	@NwDataField(key = "JobCompositionLastSubmissionId", type = NwDataFieldType.TEXT)
	private String lastSubmissionId;

	/**
	 * Stored under the key SystemGroup, which does not match the field name.
	 */
	@NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
	private String productFamily;

	@NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
	private String productModule;

	/**
	 * validate requires a runAsUserId and at least one zone field when this is true; submission
	 * turns it off after a single run, and calculateNextRunTime turns it off when no recurrence
	 * has a future occurrence.
	 */
	@NwDataField(key = "JobCompositionActive", type = NwDataFieldType.TRUEFALSE)
	private boolean isActive;

	/**
	 * Must be "Manual", "Single Run" or "Recurring"; validate throws for any other value, and each
	 * scheduling branch compares against these exact strings.
	 */
	@NwDataField(key = "JobCompositionRecurrenceType", type = NwDataFieldType.TEXT, required = true)
	private String recurrenceType;

	/**
	 * Rewritten from nextRunDateTime before serialization, and set to null when nextRunDateTime is
	 * null.
	 */
	@NwDataField(key = "JobCompositionNextRunDateTime", type = NwDataFieldType.DATETIME, nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL)
	private String nextRunDateTimeRaw; // in ISO 8601 ZonedDateTime format

	/**
	 * Used with localStartTimeRaw and localTimeZoneRaw to rebuild startDateTime; if any of the
	 * three is missing, neither the start nor the zone is derived.
	 */
	@NwDataField(key = "JobCompositionStartDate", type = NwDataFieldType.DATE)
	private String localStartDateRaw; // in ISO 8601 date format

	/**
	 * Milliseconds after local midnight, so 09:30 is stored as 34_200_000.
	 */
	@NwDataField(key = "JobCompositionStartTime", type = NwDataFieldType.TIME, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
	private Long localStartTimeRaw; // in ms

	/**
	 * The end date and localEndTimeRaw must both be set or both be empty for a recurring
	 * composition.
	 */
	@NwDataField(key = "JobCompositionEndDate", type = NwDataFieldType.DATE)
	private String localEndDateRaw; // in ISO 8601 date format

	@NwDataField(key = "JobCompositionEndTime", type = NwDataFieldType.TIME, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
	private Long localEndTimeRaw; // in ms

	/**
	 * A zone id parsed with ZoneId.of and written back from localTimeZone.toString().
	 */
	@NwDataField(key = "JobCompositionTimeZone", type = NwDataFieldType.TEXT)
	private String localTimeZoneRaw;

	@NwDataField(key = "JobCompositionForceInitialRunInFuture", type = NwDataFieldType.TRUEFALSE)
	private boolean forceInitialRunInFuture;

	/**
	 * nwId of the User that submissions run as; after deserialization it is filled from
	 * runAsUserText when empty.
	 */
	@NwDataField(key = "JobCompositionRunAsUserId", type = NwDataFieldType.TEXT)
	private String runAsUserId;

	/**
	 * postCompositionDeserialization looks up a user by this name only when runAsUserId is empty.
	 */
	@NwDataField(key = "JobCompositionRunAsUser", type = NwDataFieldType.TEXT)
	@Deprecated(since = "2022.1", forRemoval = true)
	private String runAsUserText; // Maintained for backwards compatibility during upgrade; runAsUserID should be used instead.

	/**
	 * Notifications go to this user, or to the run-as user's name when it is empty; submission
	 * turns an empty value into null.
	 */
	@NwDataField(key = "JobCompositionNotifyUser", type = NwDataFieldType.TEXT)
	@Deprecated(since = "2021.2", forRemoval = true)
	private String notifyUser;

	/**
	 * Passed into each action's job submission parameters.
	 */
	@NwDataField(key = "JobComposerMessageDefName", type = NwDataFieldType.SCHEMA_LOOKUP)
	@Deprecated(since = "2021.2", forRemoval = true)
	private String messageDefName;

	/**
	 * The Builder sets this and deprecatedZoneField to the same value; when this is empty,
	 * submission falls back to deprecatedZoneField and stores the result here.
	 */
	@NwDataField(key = "JobCompositionZone", type = NwDataFieldType.TEXT)
	private String zone;

	/**
	 * validate accepts an active composition when either this or zone is non-empty.
	 */
	@NwDataField(key = "Zone", type = NwDataFieldType.TEXT)
	private String deprecatedZoneField;

	@NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
	private String lifecycle;

	@NwDataField(key = "JobCompositionNotifyOnCompositionSubmission", type = NwDataFieldType.TRUEFALSE)
	@Deprecated(since = "2021.2", forRemoval = true)
	private boolean notifyOnCompositionSubmission;

	@NwDataField(key = "LocalRunId", type = NwDataFieldType.TEXT)
	private String localRunId;

	/**
	 * validateActions requires at least one action, unique names, dependencies that name existing
	 * actions, and no dependency cycles.
	 */
	@NwDataField(key = "JobCompositionActions", type = NwDataFieldType.SUBTABLE)
	private List<JobCompositionAction> actions;

	/**
	 * Required and non-empty for Recurring; must be null or empty for Manual and Single Run.
	 */
	@NwDataField(key = "JobCompositionRecurrenceRules", type = NwDataFieldType.SUBTABLE)
	private List<JobCompositionRecurrenceRule> recurrenceRules;

	/**
	 * Newest submission first, capped at JC_MAX_RECENT_SUBMISSION_ENTRIES.
	 */
	@NwDataField(key = "JobCompositionRecentSubmissions", type = NwDataFieldType.SUBTABLE)
	private List<JobCompositionSubmissionInfo> recentSubmissions;

	/**
	 * Handed unchanged to the submission parameters of every action.
	 */
	@NwDataField(key = "JobEventNotifications", type = NwDataFieldType.SUBTABLE)
	private List<BatchJobEventNotification> eventNotifications;

	/*****Convenience processed fields that are not stored in the database*****/
	private ZonedDateTime nextRunDateTime; // represented as a ZonedDateTime in the local Time Zone

	/**
	 * Derived from the raw start fields in the local zone; null for Manual or when a raw part is
	 * missing.
	 */
	private ZonedDateTime startDateTime;
	/**
	 * Derived only for Recurring, and only when both raw end fields and the zone are present.
	 */
	private ZonedDateTime endDateTime;
	/**
	 * Parsed from localTimeZoneRaw at the same time as startDateTime is built, so the two are set
	 * together.
	 */
	private ZoneId localTimeZone;

	// used temporarily during submission; not stored within jobComposition
	private Map<String, String> actionBatchJobIds; // map of Action name and the corresponding Batch Job's nwId.
	/**
	 * Created fresh at the start of each submitToBatchJobs call; errors from every step are added
	 * to it, and its status decides which notification is sent.
	 */
	private JobCompositionSubmissionInfo thisSubmission;

	/**
	 * One handler per action type, looked up by submitActionToBatchJobs; an action type with no
	 * entry fails with an invalid-action-type error.
	 */
	private static final Map<JCBatchJobSubmission.ActionType, JCBatchJobSubmission> actionSubmissions;

	/**
	 * Field key to type map computed once at class load from the annotated fields.
	 */
	static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(JobComposition.class, true);

	/**
	 * Table name and BdmType pair used by the insert, update and query statements in save and
	 * load.
	 */
	public static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>("JobCompositions", JCConstants.JC_TABLE_BDMTYPE);

	// action submission handlers discovered via ServiceLoader, keyed by their action type
	static {
		// EnumMap keyed by the action type enum, filled from providers on the class path.
		Map<JCBatchJobSubmission.ActionType, JCBatchJobSubmission> tempActionSubmissions = new EnumMap<>(JCBatchJobSubmission.ActionType.class);
		ServiceLoader<JCBatchJobSubmission> loader = ServiceLoader.load(JCBatchJobSubmission.class);
		Iterator<JCBatchJobSubmission> iterator = loader.iterator();
		// put overwrites an earlier entry, so when two providers report the same type the one
		// loaded later wins.
		iterator.forEachRemaining(actionSubmission -> tempActionSubmissions.put(actionSubmission.getType(), actionSubmission));
		// Wrapped read-only so the shared static map cannot change after class initialization.
		actionSubmissions = Collections.unmodifiableMap(tempActionSubmissions);
	}

	/**
	 * Collects values in a scratch JobComposition; build copies them into a new instance, derives
	 * the time fields and validates, so a built object has always passed validate.
	 */
	public static class Builder {
		private final JobComposition object;

		/**
		 * The three arguments are checked only for null here; empty strings reach validate in
		 * build, which rejects an empty name, description or recurrence type.
		 */
		public Builder(@NonNull String name, @NonNull String description, @NonNull String recurrenceType) {
			Objects.requireNonNull(name, "Job Composition name  must not be null.");
			Objects.requireNonNull(description, "Job Composition description must not be null.");
			Objects.requireNonNull(recurrenceType, "Job Composition recurrence type must not be null.");

			object = new JobComposition();
			this.object.name = name;
			this.object.description = description;
			this.object.recurrenceType = recurrenceType;
		}
	
		public Builder setSpecification(String specification) {
			this.object.specification = specification;
			return this;
		}

		public Builder setLastSubmissionStatus(String lastSubmissionStatus) {
			this.object.lastSubmissionStatus = lastSubmissionStatus;
			return this;
		}

		public Builder setLastSubmissionId(String lastSubmissionId) {
			this.object.lastSubmissionId = lastSubmissionId;
			return this;
		}

		public Builder setActive(boolean active) {
			this.object.isActive = active;
			return this;
		}

		public Builder setNextRunDateTimeRaw(String nextRunDateTimeRaw) {
			this.object.nextRunDateTimeRaw = nextRunDateTimeRaw;
			return this;
		}

		public Builder setLocalStartDateRaw(String localStartDateRaw) {
			this.object.localStartDateRaw = localStartDateRaw;
			return this;
		}

		public Builder setLocalStartTimeRaw(Long localStartTimeRaw) {
			this.object.localStartTimeRaw = localStartTimeRaw;
			return this;
		}

		public Builder setLocalEndDateRaw(String localEndDateRaw) {
			this.object.localEndDateRaw = localEndDateRaw;
			return this;
		}

		public Builder setLocalEndTimeRaw(Long localEndTimeRaw) {
			this.object.localEndTimeRaw = localEndTimeRaw;
			return this;
		}

		public Builder setLocalTimeZoneRaw(String localTimeZoneRaw) {
			this.object.localTimeZoneRaw = localTimeZoneRaw;
			return this;
		}

		public Builder setForceInitialRunInFuture(boolean forceInitialRunInFuture) {
			this.object.forceInitialRunInFuture = forceInitialRunInFuture;
			return this;
		}

		public Builder setRunAsUserId(String runAsUserId) {
			this.object.runAsUserId = runAsUserId;
			return this;
		}

		public Builder setRunAsUserText(String runAsUserText) {
			this.object.runAsUserText = runAsUserText;
			return this;
		}

		public Builder setNotifyUser(String notifyUser) {
			this.object.notifyUser = notifyUser;
			return this;
		}

		public Builder setMessageDefName(String messageDefName) {
			this.object.messageDefName = messageDefName;
			return this;
		}

		/**
		 * Sets both zone fields so code reading either one sees the same value.
		 */
		public Builder setZone(String zone) {
			this.object.deprecatedZoneField = zone;
			this.object.zone = zone;
			return this;
		}

		public Builder setLifecycle(String lifecycle) {
			this.object.lifecycle = lifecycle;
			return this;
		}

		public Builder setNotifyOnCompositionSubmission(boolean notify) {
			this.object.notifyOnCompositionSubmission = notify;
			return this;
		}

		public Builder setLocalRunId(String localRunId) {
			this.object.localRunId = localRunId;
			return this;
		}

		/**
		 * Copies the given list; a null argument makes the ArrayList constructor throw
		 * NullPointerException, as do the other list setters below.
		 */
		public Builder setActions(List<JobCompositionAction> actions) {
			this.object.actions = new ArrayList<>(actions);
			return this;
		}

		public Builder setRecurrenceRules(List<JobCompositionRecurrenceRule> recurrenceRules) {
			this.object.recurrenceRules = new ArrayList<>(recurrenceRules);
			return this;
		}

		public Builder setEventNotifications(List<BatchJobEventNotification> notifications) {
			this.object.eventNotifications = new ArrayList<>(notifications);
			return this;
		}

		/**
		 * Actions, recurrence rules and recent submissions come through getters that copy the
		 * list, while eventNotifications is passed on as the same list object.
		 */
		public JobComposition build() throws NwJobComposerException {
			JobComposition jobComposition = new JobComposition();
			jobComposition.name = this.object.getName();
			jobComposition.category = this.object.getCategory();
			jobComposition.description = this.object.getDescription();
			jobComposition.recurrenceType = this.object.getRecurrenceType();
			jobComposition.runAsUserId = this.object.getRunAsUserId();
			jobComposition.runAsUserText = this.object.getRunAsUserText();
			jobComposition.specification = this.object.getSpecification();
			jobComposition.lastSubmissionStatus = this.object.getLastSubmissionStatus();
			jobComposition.lastSubmissionId = this.object.getLastSubmissionId();
			jobComposition.productFamily = this.object.getProductFamily();
			jobComposition.productModule = this.object.getProductModule();
			jobComposition.isActive = this.object.isActive();
			jobComposition.nextRunDateTimeRaw = this.object.getNextRunDateTimeRaw();
			jobComposition.localStartDateRaw = this.object.getLocalStartDateRaw();
			jobComposition.localStartTimeRaw = this.object.getLocalStartTimeRaw();
			jobComposition.localEndDateRaw = this.object.getLocalEndDateRaw();
			jobComposition.localEndTimeRaw = this.object.getLocalEndTimeRaw();
			jobComposition.localTimeZoneRaw = this.object.getLocalTimeZoneRaw();
			jobComposition.forceInitialRunInFuture = this.object.shouldForceInitialRunInFuture();
			jobComposition.notifyUser = this.object.getNotifyUser();
			jobComposition.zone = this.object.getZone();
			jobComposition.deprecatedZoneField = this.object.getDeprecatedZoneField();
			jobComposition.lifecycle = this.object.getLifecycle();
			jobComposition.notifyOnCompositionSubmission = this.object.shouldNotifyOnCompositionSubmission();
			jobComposition.localRunId = this.object.getLocalRunId();

			jobComposition.actions = this.object.getActions();
			jobComposition.recurrenceRules = this.object.getRecurrenceRules();
			jobComposition.recentSubmissions = this.object.getRecentSubmissions();
			// Read from the field directly because there is no getter for messageDefName.
			jobComposition.messageDefName = this.object.messageDefName;
			jobComposition.eventNotifications = this.object.getEventNotifications();

			// Must come before validate, because the Single Run and Recurring checks read
			// startDateTime, endDateTime and localTimeZone, which only buildOutFields derives from
			// the raw fields.
			jobComposition.buildOutFields();
			jobComposition.validate();

			return jobComposition;
		}
	}

	public String getName() {
		return this.name;
	}

	public String getCategory() {
		return this.category;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSpecification() {
		return this.specification;
	}

	public String getLastSubmissionStatus() {
		return this.lastSubmissionStatus;
	}

	public String getLastSubmissionId() {
		return this.lastSubmissionId;
	}

	public String getProductFamily() {
		return this.productFamily;
	}

	public String getProductModule() {
		return this.productModule;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public String getRecurrenceType() {
		return this.recurrenceType;
	}

	public String getNextRunDateTimeRaw() {
		return this.nextRunDateTimeRaw;
	}

	public String getLocalStartDateRaw() {
		return this.localStartDateRaw;
	}

	public Long getLocalStartTimeRaw() {
		return this.localStartTimeRaw;
	}

	public String getLocalEndDateRaw() {
		return this.localEndDateRaw;
	}

	public Long getLocalEndTimeRaw() {
		return this.localEndTimeRaw;
	}

	public String getLocalTimeZoneRaw() {
		return this.localTimeZoneRaw;
	}

	public boolean shouldForceInitialRunInFuture() {
		return this.forceInitialRunInFuture;
	}

	public String getRunAsUserId() {
		return this.runAsUserId;
	}

	public String getRunAsUserText() {
		return this.runAsUserText;
	}

	public String getNotifyUser() {
		return this.notifyUser;
	}

	public String getZone() {
		return this.zone;
	}

	public String getDeprecatedZoneField() {
		return this.deprecatedZoneField;
	}

	public String getLifecycle() {
		return this.lifecycle;
	}

	public boolean shouldNotifyOnCompositionSubmission() {
		return this.notifyOnCompositionSubmission;
	}

	public String getLocalRunId() {
		return this.localRunId;
	}

	/**
	 * Returns a copy of the list, but the action objects inside it are shared; null stays null.
	 */
	public List<JobCompositionAction> getActions() {
		return this.actions == null ? null : new ArrayList<>(this.actions);
	}

	public List<JobCompositionRecurrenceRule> getRecurrenceRules() {
		return this.recurrenceRules == null ? null : new ArrayList<>(this.recurrenceRules);
	}

	public List<JobCompositionSubmissionInfo> getRecentSubmissions() {
		return this.recentSubmissions == null ? null : new ArrayList<>(this.recentSubmissions);
	}

	public ZonedDateTime getStartDateTime() {
		return this.startDateTime;
	}

	/**
	 * Null until the first submitToBatchJobs call; after it, maps each action name to its batch
	 * job id, or to "" when that action failed.
	 */
	public Map<String, String> getActionBatchJobIds() {
		return this.actionBatchJobIds;
	}

	public JobCompositionSubmissionInfo getThisSubmission() {
		return this.thisSubmission;
	}

	public ZonedDateTime getNextRunDateTime() {
		return this.nextRunDateTime;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List<BatchJobEventNotification> getEventNotifications() {
		return this.eventNotifications;
	}

	/**
	 * Calls the submitToBatchJobs method of this object.
	 *
	 * @param shouldCalculateNextRunTime Boolean to determine whether the Next Run Time should be calculated.
	 * @param isManualRun                Boolean to determine whether the Submission was scheduled or triggered Manually.
	 * @return false if the zone is paused and nothing was submitted, true otherwise
	 */
	public boolean submitToBatchJobs(boolean shouldCalculateNextRunTime, boolean isManualRun) {
		// Passes false for forceLogLevel.
		return submitToBatchJobs(shouldCalculateNextRunTime, isManualRun, false);
	}

	/**
	 * Submit this Composition to Batch Jobs. If the JC is recurring, calculates and sets the next run time for the JC before storing to the database.
	 */
	public boolean submitToBatchJobs(boolean shouldCalculateNextRunTime, boolean isManualRun, boolean forceLogLevel) {
		// Each call starts a new record with status "Submitted"; the status is checked against
		// "Failed to Submit" at the end to choose the notification.
		this.thisSubmission = new JobCompositionSubmissionInfo();
		this.thisSubmission.setSubmissionDateTimeRaw(NwDateUtils.toISODateTime(ZonedDateTime.now()));
		this.thisSubmission.setSubmissionId(UUID.randomUUID().toString());
		this.thisSubmission.setStatus("Submitted");
		this.thisSubmission.setSubmissionType(isManualRun ? "Manual" : "Scheduled");

		NwServerLogger.trace(() -> "Job Composer: Submitting Job Composition to Batch Jobs: " + this.name);

		// Stays "" if loading the user fails, and the run-as context below is then built with that
		// empty name.
		String userToRun = "";
		try (NwContext nwContext = NwSystemContext.getSysCtx(); NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BdmType.CLOUDAUTH)) {
			User user = User.loadByNwId(nwDbConn, this.runAsUserId);
			userToRun = user.getUserName();
			String delegateNwId = user.getDeactivationDelegate();
			// A deactivated user is replaced by its active delegate; if no delegate is found, the
			// NwException is caught below and the submission goes on.
			if (!user.isActive()) {
				userToRun = user.getActiveDelegate(nwContext, delegateNwId, nwDbConn);
				String logUser = userToRun;
				NwServerLogger.info(() -> "The runAsUser %s is a deactivated User. The runAsUser has been changed to the delegate User %s.".formatted(user.getUserName(), logUser));
			}
			this.thisSubmission.setSubmittedByUser(userToRun);
		} catch (NwException ex) {
			this.thisSubmission.addError("Error Submitting Job Composition: " + this.name, ex.getMessageList(NwConstants.DEFAULT_LOCALE).toString());
			NwServerLogger.warning("Setting the Job Composer submission status to failed to submit. The runAsUser " + this.runAsUserId + " is a deactivated User and no Active Delegate was found. Exception thrown with error message = " + ex.getMessage());
		}

		//Use the runAsUser in the NwContext for the creation and initialization of any Batch Logs.
		/* Submit Batch Jobs in order of dependencies */
		actionBatchJobIds = new HashMap<>();

		// Initialize each action's batchJobId with null to signify that it has not yet been run.
		// This also lets us know that the action exists.
		for (JobCompositionAction action : this.actions) {
			// null means known but not yet submitted, "" means tried and failed, and any other
			// value is the batch job id; submitActionsWithDependencies depends on these three
			// states.
			this.actionBatchJobIds.put(action.getName(), null);
		}

		// This changes the stored zone, so a later save keeps the fallback value.
		if (StringUtils.isEmpty(this.zone)) {
			this.zone = this.deprecatedZoneField;
		}

		// Actions and data-mapping resolution run in this context, under the resolved user, zone,
		// tenant stripe and lifecycle.
		NwUserContextBuilder runAsUserCtxBuilder = new NwUserContextBuilder(userToRun).setZone(this.zone).setTenant(getTenantStripe()).setForceLoglevel(forceLogLevel);

		if (StringUtils.isNotEmpty(this.lifecycle)) {
			runAsUserCtxBuilder.setLifecycle(this.lifecycle);
		}

		try (NwContext runAsUserCtx = runAsUserCtxBuilder.build()) {
			// Returns before any action is submitted; recentSubmissions, the last-submission
			// fields and the next run time are left unchanged, and no notification is sent.
			if (ZoneStatusCacheManager.isZonePaused(runAsUserCtx, runAsUserCtx.getZone())) {
				return false;
			}
			// Actions without dependencies go first so that their ids are already in
			// actionBatchJobIds when dependent actions are resolved.
			submitActionsWithNoDependencies(runAsUserCtx);
			submitActionsWithDependencies(runAsUserCtx);
		} catch (NwException e) {
			NwServerLogger.error(() -> "Error Submitting Job Composition: " + this.name, e);
			this.thisSubmission.addError("Error Submitting Job Composition: " + this.name, e.getMessageList(NwConstants.DEFAULT_LOCALE).toString());
		}

		if (this.recentSubmissions == null)
			this.recentSubmissions = new ArrayList<>();
		this.recentSubmissions.add(0, this.thisSubmission); // add to the beginning of the list

		// remove the last submission entry if the number of entries goes over capacity
		if (this.recentSubmissions.size() > JCConstants.JC_MAX_RECENT_SUBMISSION_ENTRIES) {
			// Removes one entry per call, which keeps the list at the cap because each call adds
			// only one.
			this.recentSubmissions.remove(this.recentSubmissions.size() - 1);
		}

		this.lastSubmissionId = this.thisSubmission.getSubmissionId();
		this.lastSubmissionStatus = this.thisSubmission.getStatus();

		// The next run is always measured from the current time, not from the scheduled time that
		// triggered this run.
		if (shouldCalculateNextRunTime && this.recurrenceType.equals("Recurring"))
			calculateNextRunTime(ZonedDateTime.now());

		// A single run is switched off after any attempt, including a failed one.
		if (this.recurrenceType.equals("Single Run")) {
			this.isActive = false;
			this.nextRunDateTime = null;
		}

		// A failure notification is always sent; a success notification only when the deprecated
		// flag is set.
		if (this.thisSubmission.getStatus().equals("Failed to Submit")) {
			sendNotification(isManualRun, false);
		} else if (shouldNotifyOnCompositionSubmission()) {
			sendNotification(isManualRun, true);
		}

		NwServerLogger.trace(() -> "Job Composer: Done submitting Job Composition to Batch Jobs: " + this.name);
		// True even when errors were recorded; false is returned only for a paused zone.
		return true;
	}

	/**
	 * Submits all the Actions in this Job Composition that have no dependencies. Updates this.actionBatchJobIds with the correponding
	 * batchJobIDs if successfully submitted or an empty string if submission failed.
	 *
	 * @param runAsUserCtx NwContext of the user
	 */
	private void submitActionsWithNoDependencies(NwContext runAsUserCtx) {
		for (JobCompositionAction action : this.actions) {
			if (action.getDependencies().isEmpty()) {
				String batchJobId = submitActionToBatchJobs(runAsUserCtx, action, null);
				// "" records a failed attempt, so dependent actions stop waiting and submit with
				// "" in this dependency's slot.
				this.actionBatchJobIds.put(action.getName(), batchJobId == null ? "" : batchJobId);
			}
		}
	}

	/**
	 * Iteratively submits the Actions in this Job Composition which have dependencies to the Batch Jobs infrastructure. Does this by looping and submitting
	 * the Actions for which the batch jobs running the dependencies have successfully submitted, until all Actions have been submitted. Should be
	 * called after submitActionsWithNoDependencies, which submits any Actions that don't have any dependencies.
	 *
	 * @param runAsUserCtx NwContext of the user
	 */
	private void submitActionsWithDependencies(NwContext runAsUserCtx) {
		// Repeats passes over the actions until a pass submits nothing.
		boolean progressMadeThisIteration; // will be set to true if at least one action is submitted this iteration.
		do {
			// Set to false when any action still has a dependency that has not been submitted.
			boolean allActionsSubmitted = true;
			progressMadeThisIteration = false;

			for (JobCompositionAction action : this.actions) {
				// Both an id and "" count as handled, so a failed action is never retried.
				if (this.actionBatchJobIds.get(action.getName()) != null) {
					// action has already been submitted
					continue;
				}

				// if any dependencies are missing, it means they could not be submitted and we'll submit the action having a null in the
				// dependency's place.
				boolean allDependenciesSubmitted = true;
				List<String> dependencyBatchJobIds = new ArrayList<>();

				for (String dependencyName : action.getDependencies()) {
					// An action waits only on a dependency that is known and still null; a failed
					// dependency adds "" to the list, and a name missing from the map adds null.
					if (this.actionBatchJobIds.containsKey(dependencyName) && this.actionBatchJobIds.get(dependencyName) == null) {
						// dependency has not yet been submitted (and could potentially be submitted in the next iteration
						allDependenciesSubmitted = false;
					} else {
						// dependency has been submitted or could not be submitted. Retrieve the Job ID (or null)
						dependencyBatchJobIds.add(this.actionBatchJobIds.get(dependencyName));
					}
				}

				// Trace: A has no dependencies, B depends on A, C on B. If C is listed before B,
				// the first pass submits B while C waits, and the second pass submits C. If B is
				// listed first, both go in one pass because B's id is stored before C is examined.
				if (allDependenciesSubmitted) {
					String batchJobId = submitActionToBatchJobs(runAsUserCtx, action, dependencyBatchJobIds);
					if (batchJobId == null) {
						this.actionBatchJobIds.put(action.getName(), "");
					} else {
						this.actionBatchJobIds.put(action.getName(), batchJobId);
					}
					// Submitting an action counts as progress even when it fails, because its ""
					// unblocks the actions that depend on it.
					progressMadeThisIteration = true;
				} else {
					allActionsSubmitted = false;
				}

			}

			// Also true on the first pass when every action was already handled by
			// submitActionsWithNoDependencies.
			if (allActionsSubmitted) {
				// means all action have been submitted
				return;
			}

			// run through the list of actions again to see if there are any actions that can be submitted (those with the previously submitted actions
			// as dependencies) and if not, record an error.
		}
		while (progressMadeThisIteration);

		// Reached only when a pass left actions waiting and submitted none, so every remaining
		// action depends, directly or through others, on an unsubmitted one.
		this.thisSubmission.addError("Error Submitting Job Composition: ", "Cyclical dependency detected in Action dependencies.");
	}

	/**
	 * Generates the submission for the action and returns the resulting Batch Job's nwId
	 *
	 * @param nwUserCtx            the context of the listed runAsUser
	 * @param action               the JobCompositionAction to be submitted
	 * @param dependencyBatchJobIds the list of batch job ids which represent the action's dependencies
	 * @return the batchJobId
	 */
	private String submitActionToBatchJobs(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyBatchJobIds) {
		String batchJobId = null;
		// Normalizes an empty notify user to null; getNotifyUser below then passes null into the
		// parameters, and the field keeps that value.
		this.notifyUser = StringUtils.isEmpty(this.notifyUser) ? null : this.notifyUser;

		NwServerLogger.trace(() -> "Job Composer: Submitting Action to Batch Jobs: " + action.getName());
		// Maps the action's type string to the enum; actionSubmissions returns null when no loaded
		// handler has that type.
		JCBatchJobSubmission.ActionType actionType = JCBatchJobSubmission.ActionType.getType(action.getType());
		JCBatchJobSubmission actionSubmission = actionSubmissions.get(actionType);
		try {
			// Resolved against the shared actionBatchJobIds, so mappings can see the ids of
			// actions submitted earlier in this run; this runs before the handler check.
			Collection<BatchJobDataMapping> dataMappings = new JobComposerDataMappingResolver(this.actionBatchJobIds).resolveAll(nwUserCtx, this.thisSubmission, action);
			JCJobSubmissionParams jobSubmissionParams = new JCJobSubmissionParamsImpl.Builder(this.thisSubmission.getSubmissionId()).setJCName(this.name).setJCActionName(action.getName()).setMessageDefName(this.messageDefName).setNotifyUser(getNotifyUser()).setDataMappings(dataMappings).setEventNotifications(this.eventNotifications).setSkipOnDependencyFailure(action.shouldSkipOnDependencyFailure()).setDescription(action.getDescription()).build();
			// A missing handler is turned into an invalid-action-type error, caught below like any
			// submission failure.
			if (actionSubmission == null) {
				throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_INVALID_ACTION_TYPE, action.getType());
			}
			batchJobId = actionSubmission.submit(nwUserCtx, action, dependencyBatchJobIds, jobSubmissionParams);
		} catch (NwException e) {
			NwServerLogger.error("Error Submitting Job Composition: " + this.name, e);
			this.thisSubmission.addError("Error Submitting Job Composition: " + this.name + ". Error submitting Action " + action.getName(), e.getMessageList(nwUserCtx.getLocale()).toString());
		}

		return batchJobId;
	}

	/**
	 * Calculates the next time that a submission should occur, given the current time of calculation.
	 *
	 * @param timeOfCalculation current time of the calculation. Used when calculating the next run time.
	 */
	public void calculateNextRunTime(ZonedDateTime timeOfCalculation) {
		// A null time falls back to the current time.
		if (timeOfCalculation == null) {
			timeOfCalculation = ZonedDateTime.now();
		}

		// Single Run: the next run is the start time itself, whether it lies in the past or the
		// future.
		if (this.recurrenceType.equals("Single Run")) {
			// simply set the start time.
			this.nextRunDateTime = this.startDateTime;
		} else if (!this.recurrenceType.equals("Recurring")) {
			// update next run time to null if not recurring
			this.nextRunDateTime = null;
		} else {
			ZonedDateTime nextRunTime = null;
			// Takes the earliest next occurrence over all rules.
			for (JobCompositionRecurrenceRule rule : this.recurrenceRules) {
				if (rule.getRule() == null) {
					rule.buildRule();
					// A rule that still cannot be built throws away any time found so far and ends
					// the loop, so the composition is deactivated below even if other rules had
					// future occurrences.
					if (rule.getRule() == null) {
						nextRunTime = null;
						break;
					}
				}

				ZonedDateTime thisRRNextRunTime = calculateNextRunTimeForSingleRecurrenceRule(rule, timeOfCalculation);
				// Example: rules yielding Monday 09:00 and Tuesday 08:00 give Monday 09:00.
				if (thisRRNextRunTime != null && (nextRunTime == null || thisRRNextRunTime.isBefore(nextRunTime))) {
					nextRunTime = thisRRNextRunTime;
				}
			}

			// Every rule is exhausted, for example because the end date has passed, so the
			// composition stops recurring.
			if (nextRunTime == null) {
				// no future recurrences
				this.isActive = false;
				this.nextRunDateTime = null;
			} else {
				this.nextRunDateTime = nextRunTime;
			}
		}
	}

	/**
	 * Calculates the next time that a submission should occur for a single Recurrence Rule, given the current time of calculation. This method is To be
	 * used when this.recurrenceType="Recurring".
	 *
	 * @param rule              the recurrence rule in question
	 * @param timeOfCalculation current time of the calculation. Used when calculating the next run time
	 * @return next run time
	 */
	private ZonedDateTime calculateNextRunTimeForSingleRecurrenceRule(JobCompositionRecurrenceRule rule, ZonedDateTime timeOfCalculation) {
		// Calculate next run for this rule
		long startTimeEpochMillis = this.startDateTime.toInstant().toEpochMilli();
		// The rule is wrapped as a recurrence set, and iteration starts at startDateTime in the
		// composition's own time zone.
		RecurrenceRuleAdapter iCalRuleAdapter = new RecurrenceRuleAdapter(rule.getRule());
		RecurrenceSet ruleSet = new RecurrenceSet();
		ruleSet.addInstances(iCalRuleAdapter);

		RecurrenceSetIterator it;
		// With no end the series is open-ended; otherwise occurrences after endDateTime are
		// excluded.
		if (this.endDateTime == null) {
			it = ruleSet.iterator(TimeZone.getTimeZone(this.localTimeZone), startTimeEpochMillis);
		} else {
			long endTimeEpochMillis = this.endDateTime.toInstant().toEpochMilli();
			it = ruleSet.iterator(TimeZone.getTimeZone(this.localTimeZone), startTimeEpochMillis, endTimeEpochMillis);
		}
		// Plus 1 second to prevent two consecutive runs for events at the same time
		it.fastForward(timeOfCalculation.plusSeconds(1).toInstant().toEpochMilli());

		// Example: daily at 09:00, calculated at exactly 09:00:00; fast-forwarding to 09:00:01
		// skips today's occurrence and returns tomorrow's 09:00.
		if (it.hasNext()) {
			long nextRunTimeEpochMillis = it.next();
			// The epoch result is converted back into the composition's local zone.
			return ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextRunTimeEpochMillis), this.localTimeZone);
		}
		// No occurrence remains after the calculation time.
		return null;
	}

	/**
	 * Notification failures are only logged, so they never change the submission outcome.
	 */
	@Deprecated(since = "2021.2", forRemoval = true)
	private void sendNotification(boolean isManualRun, boolean success) {
		try {
			String runAsUserName = User.fetchUserName(this.runAsUserId);
			String userToNotify = StringUtils.isEmpty(this.notifyUser) ? runAsUserName : this.notifyUser;
			StringBuilder sb = new StringBuilder();
			sb.append(success ? "Successfully submitted " : "Failed to submit ");
			// Example: a failed scheduled run of "Nightly" gives "Failed to submit scheduled Job
			// Composition 'Nightly'."
			sb.append(isManualRun ? "" : "scheduled ");
			sb.append("Job Composition '" + getName() + "'.");
			String message = sb.toString();

			String messageDetails = success ? " " : ("Errors can be found in the 'Recent Submissions' tab of the Job Composer record.");

			String messageStatus = success ? "Success" : "Error";

			// Sent in the run-as user's context, with the composition's tenant stripe and zone.
			try (NwUserContext nwUsrCtx = new NwUserContextBuilder(runAsUserName).setTenant(getTenantStripe()).setZone(this.zone).build()) {
				NwNotification notification = new NwNotification("Info", "System").setMessageStatus(messageStatus).setNotificationType("Job Composer: ").setMessage(message).setMessageDetails(messageDetails).setTenantId(getTenantStripe()).setUserName(userToNotify).setLink(null);

				Document notificationDoc = NwDataUtils.objectToDocument(notification);
				ServerNotification.sendNotification(nwUsrCtx, notificationDoc);
				NwServerLogger.trace(() -> "Sent notification: " + notificationDoc.toJson());

				// When the notified user's own record belongs to another tenant, the same
				// notification is sent again with that tenant id.
				String userRecordTenant = AuthenticationHandler.getUserRecord(notification.getUserName()).getString("nwTenantStripe");
				if (!StringUtils.equals(notification.getTenantId(), userRecordTenant)) {
					notification.setTenantId(userRecordTenant);
					ServerNotification.sendNotification(nwUsrCtx, NwDataUtils.objectToDocument(notification));
				}
			}
		} catch (NwException e) {
			NwServerLogger.error("Notification failed to send.", e);
		}
	}

	/**
	 * Checks run in order and the first failure is thrown. The recurrence checks read derived
	 * fields, so buildOutFields must have run first; build and pre-serialization both call this.
	 */
	public void validate() throws NwJobComposerException {
		if (StringUtils.isEmpty(this.name))
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__NO_NAME_SPECIFIED);

		if (StringUtils.isEmpty(this.description))
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__NO_DESCRIPTION_SPECIFIED);

		// Only active compositions need a run-as user and a zone; inactive drafts may omit them.
		if (isActive() && StringUtils.isEmpty(this.runAsUserId)) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTIVE_AND_NO_RUN_AS_USER_SPECIFIED);
		}

		if (isActive() && (StringUtils.isEmpty(this.zone) && StringUtils.isEmpty(this.deprecatedZoneField))) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTIVE_AND_NO_ZONE_SPECIFIED);
		}

		if (StringUtils.isEmpty(this.recurrenceType))
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__NO_RECURRENCE_TYPE_SPECIFIED);

		switch (this.recurrenceType) {
			case "Manual" -> validateManualRecurrenceType();
			case "Single Run" -> validateSingleRunRecurrenceType();
			case "Recurring" -> validateRecurringRecurrenceType();
			default -> throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__INVALID_RECURRENCE_TYPE);
		}

		validateActions();
	}

	private void validateManualRecurrenceType() throws NwJobComposerException {
		// A manual composition may have no start, no end and no recurrence rules.
		if (this.startDateTime != null || this.endDateTime != null) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_MANUAL_TIMES_SPECIFIED);
		} else if (this.recurrenceRules != null && !this.recurrenceRules.isEmpty()) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_MANUAL_RRULES_SPECIFIED);
		}
	}

	/**
	 * Requires a start and a time zone, and rejects an end time or any recurrence rules.
	 */
	private void validateSingleRunRecurrenceType() throws NwJobComposerException {
		if (this.startDateTime == null) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_NO_START_SPECIFIED);
		} else if (this.endDateTime != null) // if end time is specified
		{
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_END_SPECIFIED);
		} else if (this.localTimeZone == null)
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_NO_TIMEZONE_SPECIFIED);
		else if (this.recurrenceRules != null && !this.recurrenceRules.isEmpty())
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_SINGLE_RUN_RRULES_SPECIFIED);
	}

	private void validateRecurringRecurrenceType() throws NwJobComposerException {
		if (this.startDateTime == null) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_RECURRING_NO_START_SPECIFIED);
		} else if (StringUtils.isEmpty(this.localEndDateRaw) != (this.localEndTimeRaw == null)) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__END_DATE_TIME_INCOMPLETE);
		} else if (this.endDateTime != null && this.endDateTime.isBefore(this.startDateTime)) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__END_BEFORE_START);
		} else if (this.localTimeZone == null) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_RECURRING_NO_TIMEZONE_SPECIFIED);
		} else if (this.recurrenceRules == null || this.recurrenceRules.isEmpty()) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__RECURRENCE_TYPE_RECURRING_NO_RRULES_SPECIFIED);
		} else {
			for (JobCompositionRecurrenceRule rule : this.recurrenceRules) {
				// Each rule checks itself; the first invalid rule throws.
				rule.validate();
			}
		}
	}

	/**
	 * Runs after the recurrence checks; the order is presence, per-action validity, unique names,
	 * existing dependencies, then cycles.
	 */
	private void validateActions() throws NwJobComposerException {
		if (this.actions == null || this.actions.isEmpty())
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTIONS_NONE_SPECIFIED);

		for (JobCompositionAction action : this.actions) {
			action.validate();
		}

		// validate that all action names are unique
		Set<String> uniqueNames = new HashSet<>();
		for (JobCompositionAction action : this.actions) {
			String actionName = action.getName();
			// uniqueNames is then reused to check that every dependency names an action in this
			// composition.
			if (uniqueNames.contains(actionName)) {
				throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTIONS_DUPLICATE_NAMES, actionName);
			}
			uniqueNames.add(actionName);
		}

		// validate actions don't have any dependencies that are not existent within the Job Composition
		for (JobCompositionAction action : this.actions) {
			// Only direct dependencies are checked here; indirect chains are covered by the cycle
			// search.
			List<String> dependencies = action.getDependencies();
			for (String dependency : dependencies) {
				if (!uniqueNames.contains(dependency)) {
					throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_DEPENDENCY_NOT_VALID, dependency, action.getName());
				}
			}
		}

		// validate no actions have cyclical dependencies
		Map<String, JobCompositionAction> actionMap = new HashMap<>();
		// Names are unique at this point, so each action has exactly one entry.
		for (JobCompositionAction action : this.actions) {
			actionMap.put(action.getName(), action);
		}
		for (JobCompositionAction action : this.actions) {
			// Starts a separate search from every action, so a cycle is found whichever action is
			// its entry point.
			if (hasCyclicalDependency(null, action, actionMap))
				throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_CYCLICAL_DEPENDENCY_DETECTED);
		}
	}

	/**
	 * Depth-first search along dependencies that carries the current path; a dependency already on
	 * the path is a cycle. Example: A depends on B and B on A. The path [A] visits B as [A,B], and
	 * B's dependency A is on the path, so the result is true. It relies on every dependency name
	 * being in actionMap, which the existence check guarantees.
	 */
	private static boolean hasCyclicalDependency(List<String> actionsThatCannotBeInDependencies, JobCompositionAction action,
			Map<String, JobCompositionAction> actionMap) {
		if (actionsThatCannotBeInDependencies == null) {
			// this is the first action being examined; set the list that cannot be in dependencies
			// to be this action and then call the private method hasCyclicalDependency method
			List<String> actionName = new ArrayList<>();
			actionName.add(action.getName());
			return hasCyclicalDependency(actionName, action, actionMap);
		}

		// actions examined so far, along with the queried action, is a list of actions that CANNOT be within the dependency list.
		boolean cyclicalDependencyFound = false;

		// Keeps scanning after a cycle is found rather than returning early; a shared dependency
		// reached by different paths is not treated as a cycle.
		for (String actionDependency : action.getDependencies()) {
			if (actionsThatCannotBeInDependencies.contains(actionDependency)) {
				cyclicalDependencyFound = true;
			} else {
				// run hasCyclicalDependency on each of the dependency actions with an updated list of actions that cannot be within a dependency list.
				List<String> updatedActionsThatCannotBeInDependencies = new ArrayList<>(actionsThatCannotBeInDependencies);
				updatedActionsThatCannotBeInDependencies.add(actionDependency);

				if (hasCyclicalDependency(updatedActionsThatCannotBeInDependencies, actionMap.get(actionDependency), actionMap)) {
					cyclicalDependencyFound = true;
				}
			}
		}

		return cyclicalDependencyFound;
	}

	// ensures validity of data, and performs other related processing done pre-serialization
	public String save(@NonNull NwDbConnection connection) throws NwException {
		// An existing nwId means update by that id with tenancy skipped; otherwise a new record is
		// inserted.
		Objects.requireNonNull(connection, "NwDbConnection cannot be null while saving a Job Composition.");
		Document dataDoc = NwDataUtils.objectToDocument(this);
		if (StringUtils.isNotEmpty(getNwId())) {
			NwServerLogger.trace(() -> "Job Composer: Save Job Composition: " + this.name + " in UPDATE mode.");
			NwDbUpdateStatement updateStatement = new NwDbUpdateStatementLowLevelBuilder(connection.getCtx(), TABLE_ENTRY, dataDoc).setNwIdFilterCriteria(getNwId()).setSkipTenancy(true).build();
			updateStatement.execute(connection);
			// Reloads so that the last-modified values set by the database are copied onto this
			// object.
			refresh(connection, getNwId());
		} else {
			NwServerLogger.trace(() -> "Job Composer: Save Job Composition: " + this.name + " in INSERT mode.");
			NwDbInsertStatement insertStatement = new NwDbInsertStatementLowLevelBuilder(connection.getCtx(), TABLE_ENTRY, dataDoc).build();
			NwDbInsertResult insertResult = insertStatement.execute(connection);
			// The nwId from the insert is applied through refresh, so it is set on this object
			// only if the reload finds the new record.
			refresh(connection, insertResult.getNwId());
		}

		return getNwId();
	}

	/**
	 * Only the nwId and last-modified date and user are copied from the stored record; other
	 * fields keep their in-memory values, and nothing changes if the record is not found.
	 */
	private void refresh(@NonNull NwDbConnection connection, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(connection, "NwDbConnection cannot be null when refreshing a Job Composition.");
		Objects.requireNonNull(nwId, "nwId cannot be null when refreshing a Job Composition.");
		JobComposition jc = JobComposition.load(connection, nwId);
		if (jc != null) {
			refreshFields(nwId, jc.getLastModifiedDate(), jc.getLastModifiedByUser());
		}
	}

	/**
	 * Throws for an empty nwId or when more than one record matches, and returns null when no
	 * record matches.
	 */
	public static JobComposition load(@NonNull NwDbConnection connection, String nwId) throws NwException {
		Objects.requireNonNull(connection, "NwDbConnection cannot be null while loading a Job Composition.");
		NwServerLogger.trace(() -> "Job Composer: Load Job Composition with nwId of: " + nwId);
		if (StringUtils.isEmpty(nwId)) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.LOAD_NO_NWID_SPECIFIED);
		}

		Document query = new Document();
		// The filter key is taken from the nwId field's data annotation rather than written out
		// here.
		query.put(NwDataUtils.getKeyOfField(JobComposition.class, "nwId"), nwId);

		NwDbQueryStatementLowLevelBuilder queryBuilder = new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), TABLE_ENTRY).setFilterCriteria(query)
				.setFieldTypeMap(NwDataUtils.getFieldsTypeMap(JobComposition.class)).setStreamMode(true);

		// try-with-resources closes the streamed result set on every path, including the throws.
		try (NwDbQueryResultSet queryResult = queryBuilder.build().execute(connection)) {
			if (queryResult.hasNext()) {
				if (queryResult.getTotalRecordCount() > 1) {
					throw new NwJobComposerException(NwJobComposerException.ErrorCode.LOAD_MULTIPLE_RECORDS_RETURNED_WITH_SAME_NWID, nwId);
				}
				return NwDataUtils.documentToObject(JobComposition.class, queryResult.next());
			} else {
				return null;
			}
		}
	}

	/**
	 * Rebuilds the derived time fields from the raw ones; build calls it before validating.
	 */
	public void buildOutFields() {
		postCompositionDeserialization();
	}

	/**
	 * Recomputes the derived fields after loading; for Manual compositions the time fields are
	 * left as they are.
	 */
	@NwDataPostDeserialization
	private void postCompositionDeserialization() {
		// reconstruct convenience processed fields for recurring or single run JCs.
		if (this.recurrenceType.equals("Recurring") || this.recurrenceType.equals("Single Run")) {
			// start time
			if (StringUtils.isNotEmpty(this.localStartDateRaw) && this.localStartTimeRaw != null && StringUtils.isNotEmpty(this.localTimeZoneRaw)) {
				// All three raw parts must be present; otherwise both the zone and the start are
				// cleared, even when localTimeZoneRaw is set.
				LocalDate localStartDate = NwDateUtils.toLocalDate(this.localStartDateRaw);
				// Milliseconds to nanoseconds: 34_200_000 × 1_000_000 = 34_200_000_000_000 ns,
				// which is 09:30.
				LocalTime localStartTime = LocalTime.ofNanoOfDay(this.localStartTimeRaw * 1000000);
				this.localTimeZone = ZoneId.of(this.localTimeZoneRaw);

				this.startDateTime = ZonedDateTime.of(localStartDate, localStartTime, this.localTimeZone);
			} else {
				this.localTimeZone = null;
				this.startDateTime = null;
			}

			// next run time
			if (StringUtils.isNotEmpty(this.nextRunDateTimeRaw)) {
				this.nextRunDateTime = NwDateUtils.toZonedDateTime(this.nextRunDateTimeRaw);
			} else {
				this.nextRunDateTime = null;
			}

			// The end is derived only for Recurring, and only when the zone was derived above.
			if (this.recurrenceType.equals("Recurring")) {
				if (StringUtils.isNotEmpty(this.localEndDateRaw) && this.localEndTimeRaw != null && this.localTimeZone != null)
				{
					LocalDate localEndDate = NwDateUtils.toLocalDate(this.localEndDateRaw);
					LocalTime localEndTime = LocalTime.ofNanoOfDay(this.localEndTimeRaw * 1000000);

					this.endDateTime = ZonedDateTime.of(localEndDate, localEndTime, this.localTimeZone);
				} else {
					this.endDateTime = null;
				}
			}
		}

		// Populate the runAsUserId based on the delivered runAsUserText field
		if (StringUtils.isEmpty(this.runAsUserId) && StringUtils.isNotEmpty(this.runAsUserText)) {
			// On failure the error is ignored and runAsUserId stays empty, so validate then
			// rejects the composition if it is active.
			try (NwContext nwContext = NwSystemContext.getSysCtx(); NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BdmType.CLOUDAUTH)) {
				User user = User.loadByUserName(nwDbConn, this.runAsUserText);
				this.runAsUserId = user.getNwId();
			} catch (NwException ignore) {
			}
		}
	}

	/**
	 * Runs validate first so that the writes below can rely on startDateTime and localTimeZone
	 * being non-null for Single Run and Recurring, because both validation branches require them.
	 */
	@NwDataPreSerialization
	private void preCompositionSerialization() throws NwException {
		validate();

		if (this.recurrenceType.equals("Recurring") || this.recurrenceType.equals("Single Run")) {
			// ZoneId.toString gives the zone id, which ZoneId.of parses back after loading.
			this.localTimeZoneRaw = this.localTimeZone.toString();

			// convert startDateTime to the local startDateRaw and startTimeRaw
			this.localStartDateRaw = NwDateUtils.toISOSimpleDate(this.startDateTime.toLocalDate());
			// Integer division drops sub-millisecond parts, so 09:30:00.0005 is stored as
			// 34_200_000.
			this.localStartTimeRaw = this.startDateTime.toLocalTime().toNanoOfDay() / 1_000_000; // convert to milliseconds

			// A null next run is written as null, which clears any earlier stored value.
			this.nextRunDateTimeRaw = this.nextRunDateTime == null ? null : NwDateUtils.toISODateTime(this.nextRunDateTime);

			if (this.recurrenceType.equals("Recurring")) {
				// The raw end fields are overwritten only when an end exists.
				if (this.endDateTime != null) {
					this.localEndDateRaw = NwDateUtils.toISOSimpleDate(this.endDateTime.toLocalDate());

					this.localEndTimeRaw = this.endDateTime.toLocalTime().toNanoOfDay() / 1_000_000; // convert to milliseconds
				}
			}
		}
	}
}
