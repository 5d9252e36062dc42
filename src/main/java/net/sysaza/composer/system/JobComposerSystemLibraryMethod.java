/*
 * Serves three system library calls on a job composition held as a BSON document: filling form
 * defaults, validating, and running it now. execute dispatches on the method type; each handler
 * edits the incoming document in place, and that same document is returned. Validation and run-now
 * both deserialize the document into a JobComposition, act on that object, and copy selected
 * fields back into the document. Deserialization failures are translated into job composer error
 * codes. Run-now also checks that the run-as user exists in the caller's tenant chain before
 * submitting.
 */
package net.sysaza.composer.system;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.authorization.UserHandler;
import net.sysaza.composer.JobComposition;
import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTenantUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class JobComposerSystemLibraryMethod implements SystemLibraryMethod {

    /**
     * The class is used for deserialization and to resolve document keys from field names with
     * getKeyOfField.
     */
    private static final Class<JobComposition> JOB_COMPOSITION_CLASS = JobComposition.class;
    /**
     * These names are document keys read or written directly in the composition document.
     */
    private static final String JOB_COMPOSITION_NAME = "JobCompositionName";
    private static final String JOB_COMPOSITION_ZONE = "JobCompositionZone";
    private static final String LIFECYCLE_FIELD = "Lifecycle";
    private static final String TIMEZONE_FIELD = "JobCompositionTimeZone";
    private static final String RUN_AS_USER_ID = "JobCompositionRunAsUserId";

    @Override
    public Collection<@NonNull MethodType> getTypes() {
        // Only these three types are handled; any other type that reaches execute only logs a
        // warning.
        return List.of(
                MethodType.JOB_COMPOSER_FORM_INIT_SET_DEFAULTS,
                MethodType.JOB_COMPOSER_VALIDATE_JOB_COMPOSITION,
                MethodType.JOB_COMPOSER_RUN_NOW
        );
    }

    @Override
    public Document execute(
            @NonNull MethodType type,
            @NonNull NwContext nwContext,
            @NonNull Document inDoc
    ) throws NwException {
        if (type == MethodType.JOB_COMPOSER_FORM_INIT_SET_DEFAULTS) {
            setDefaults(nwContext, inDoc);
        } else if (type == MethodType.JOB_COMPOSER_VALIDATE_JOB_COMPOSITION) {
            validateJobComposition(inDoc);
        } else if (type == MethodType.JOB_COMPOSER_RUN_NOW) {
            jobCompositionRunNow(nwContext, inDoc);
        } else {
            NwServerLogger.warning(
                    () -> String.format(
                            "A Job Composer System Library Call was made (%s), but no implementation is defined.",
                            type.toString()
                    )
            );
        }

        // Returns the same document instance that the handlers changed, not a copy.
        return inDoc;
    }

    /**
     * Each put replaces any value already stored under the key, so the form always starts with the
     * tenant's default time zone and the caller's zone, lifecycle and user id.
     */
    public void setDefaults(
            NwContext userContext,
            Document inDoc
    ) {
        inDoc.put(
                TIMEZONE_FIELD,
                userContext.getTenantData().getDefaultTimeZone()
        );
        inDoc.put(
                JOB_COMPOSITION_ZONE,
                userContext.getZone()
        );
        inDoc.put(
                LIFECYCLE_FIELD,
                userContext.getLifecycle()
        );
        inDoc.put(
                RUN_AS_USER_ID,
                userContext.getUserId()
        );
    }

    /**
     * Deserializes and validates the composition, then writes back the run-as user id and, when
     * needed, a first next-run time; deserialization errors surface as job composer codes.
     */
    public void validateJobComposition(Document inDoc) throws NwException {
        NwServerLogger.trace(
                () -> "Job Composer: validating Job Composition with name: " + inDoc.getString(JOB_COMPOSITION_NAME)
        );
        try {

            //Replace empty DataMapperObject documents with empty lists before deserialization
            List<Document> actionDocs = inDoc.getList("JobCompositionActions", Document.class);
            for (Document action : actionDocs) {
                Object dataMapperObject = action.get("DataMapperObject");
                // Only an empty Document is replaced; a non-empty Document or an existing list is
                // left untouched, and the edit changes inDoc itself because the action documents
                // are shared.
                if (dataMapperObject instanceof Document && ((Document) dataMapperObject).isEmpty()) {
                    action.put("DataMapperObject", new ArrayList<Document>());
                }
            }

            // Deserialization failures from this call arrive as NwSysDataUtilsException and are
            // translated in the catch below.
            JobComposition composition = NwDataUtils.documentToObject(
                    JOB_COMPOSITION_CLASS,
                    inDoc
            );

            // The run-as user id and next-run time are written back only after validate returns
            // normally.
            composition.validate();

            //Copy the RunAs User Id from the validated composition back into the document

            inDoc.put(RUN_AS_USER_ID, composition.getRunAsUserId());

            //Calculate the Next Run Date time
            if (composition.isActive()
                    && StringUtils.isEmpty(composition.getNextRunDateTimeRaw())
                    && !composition.getRecurrenceType().equals("Manual"))  {
                // The condition above lets only active compositions with no stored next-run time
                // and a type other than "Manual" get here, so the "Manual" case below is never
                // taken.
                switch (composition.getRecurrenceType()) {
                    case "Manual":
                        break;
                    case "Single Run":
                        // For a single run, the next run is simply the start time, stored under
                        // the key that NwDataUtils maps to the nextRunDateTimeRaw field.
                        String nextRunDateTimeSingleRun = NwDateUtils.toISODateTime(composition.getStartDateTime());
                        inDoc.put(
                                NwDataUtils.getKeyOfField(JOB_COMPOSITION_CLASS, "nextRunDateTimeRaw"),
                                nextRunDateTimeSingleRun
                        );
                        break;
                    case "Recurring":
                        String nextRunDateTimeRecurring;
                        // When forced into the future, the next occurrence after the current time
                        // is computed on the composition and read back; otherwise the first run is
                        // the start time.
                        if (composition.shouldForceInitialRunInFuture()) {
                             composition.calculateNextRunTime(ZonedDateTime.now());
                             nextRunDateTimeRecurring = NwDateUtils.toISODateTime(composition.getNextRunDateTime());
                        } else {
                            nextRunDateTimeRecurring = NwDateUtils.toISODateTime(composition.getStartDateTime());
                        }
                        inDoc.put(
                                NwDataUtils.getKeyOfField(JOB_COMPOSITION_CLASS, "nextRunDateTimeRaw"),
                                nextRunDateTimeRecurring
                        );
                        break;
                    default:
                        // Reached for any recurrence type other than the three named cases.
                        throw new NwJobComposerException(
                                NwJobComposerException.ErrorCode.VALIDATION__INVALID_RECURRENCE_TYPE
                        );
                }
            }
        } catch (NwSysDataUtilsException e) {
            // This call always throws, either a translated job composer error or the original
            // exception.
            checkDeserializationErrors(e);
        }
    }

    /**
     * Submits an active composition immediately and copies the submission results back into the
     * document.
     */
    public void jobCompositionRunNow(
            NwContext userContext,
            Document inDoc
    ) throws NwException {
        NwServerLogger.trace(
                () -> "Job Composer: Run Now row action called on Job Composition with name: " + inDoc.getString(JOB_COMPOSITION_NAME)
        );
        try {
            JobComposition composition = NwDataUtils.documentToObject(
                    JOB_COMPOSITION_CLASS,
                    inDoc
            );

            // Inactive compositions are rejected before any database lookup is made.
            if (!composition.isActive()) {
                throw new NwJobComposerException(
                        NwJobComposerException.ErrorCode.RUN_NOW_NOT_ACTIVE
                );
            }

            // The rejected user id is passed as the message argument of the error.
            if (!validRunAsUser(userContext, composition.getRunAsUserId())) {
                throw new NwJobComposerException(
                        NwJobComposerException.ErrorCode.RUN_NOW_INVALID_USER,
                        composition.getRunAsUserId()
                );
            }
            // After submission the composition is serialized again, so that the submission fields
            // it now holds can be copied back into the incoming document.
            composition.submitToBatchJobs(false, true, userContext.isForceLoglevel());
            Document updatedDoc = NwDataUtils.objectToDocument(composition);

            inDoc.put("JobCompositionLastSubmissionId", updatedDoc.get("JobCompositionLastSubmissionId"));
            inDoc.put("JobCompositionLastSubmissionStatus", updatedDoc.get("JobCompositionLastSubmissionStatus"));
            inDoc.put("JobCompositionRecentSubmissions", updatedDoc.get("JobCompositionRecentSubmissions"));
            // The zone is filled from the composition only when the incoming document has none, so
            // an existing zone is kept.
            if (StringUtils.isEmpty(inDoc.getString(JOB_COMPOSITION_ZONE))) {
                inDoc.put(JOB_COMPOSITION_ZONE, updatedDoc.getString(JOB_COMPOSITION_ZONE));
            }
        } catch (NwSysDataUtilsException e) {
            checkDeserializationErrors(e);
        }
    }

    /**
     * Counts user records with the given nwId whose tenant stripe is the caller's tenant, base
     * tenant or parent tenant. Tenancy is skipped in the builder, so the explicit nwTenantStripe
     * $in filter is what limits the search to those tenants.
     */
    private static boolean validRunAsUser(
            NwContext nwCtx,
            String runAsUserId
    ) throws NwException {
        final Document filterCriteria = new Document();
        filterCriteria.put("nwId", runAsUserId);
        filterCriteria.put(
                "nwTenantStripe",
                new Document("$in", NwDbTenantUtils.buildTenantList(
                        nwCtx.getTenant(),
                        nwCtx.getTenantData().getBaseTenant(),
                        nwCtx.getParentTenant()
                ))
        );

        final List<String> fieldList = new ArrayList<>();
        // A count aggregate on nwId, returned in the result row under "nwId_count".
        fieldList.add("@count:nwId");
        try (
                NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, UserHandler.getUsersTableType());
                NwDbQueryResultSet queryResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, UserHandler.getTableEntry())
                        .setFilterCriteria(filterCriteria)
                        .setStreamMode(true)
                        .setSkipTenancy(true)
                        .setFields(fieldList)
                        .setFieldTypeMap(UserHandler.getFieldTypeMap())
                        .build()
                        .execute(nwDbConn)
        ) {
            // An empty result, or a row without the count key, falls through to false.
            if (queryResult.hasNext()) {
                Document doc = queryResult.next();

                if (doc.containsKey("nwId_count")) {
                    // The count comes back as a double and is truncated to int, for example 1.0
                    // becomes 1 and returns true, while 0.0 becomes 0 and returns false.
                    return ((int) doc.getDouble("nwId_count").doubleValue()) > 0;
                }
            }
        }

        return false;
    }

    /**
     * Translates the three deserialization codes into their job composer counterparts, with the
     * failing fields as the message argument; any other code is rethrown unchanged, so this method
     * never returns normally.
     */
    private static void checkDeserializationErrors(NwSysDataUtilsException e) throws NwException {
        if (e.getErrorCode().equals(NwSysDataUtilsException.ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE)) {
            throw new NwJobComposerException(
                    NwJobComposerException.ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE,
                    e.getFieldsCausingFailure().toString()
            );
        } else if (e.getErrorCode().equals(NwSysDataUtilsException.ErrorCode.DESERIALIZATION__MISSING_FIELD)) {
            throw new NwJobComposerException(
                    NwJobComposerException.ErrorCode.DESERIALIZATION__MISSING_FIELD,
                    e.getFieldsCausingFailure().toString()
            );
        } else if (e.getErrorCode().equals(NwSysDataUtilsException.ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD)) {
            throw new NwJobComposerException(
                    NwJobComposerException.ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD,
                    e.getFieldsCausingFailure().toString()
            );
        } else throw e;
    }
}
