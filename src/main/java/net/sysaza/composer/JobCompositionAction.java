/*
 * Holds one action of a job composition, with its name, type, dependencies and the settings each
 * action type needs, and checks that these fit together. Values arrive either through the nested
 * Builder or through fields tagged with NwDataField keys. The comma-separated dependency text is
 * split into a list by the post-deserialization hook, which buildOutFields also calls.
 * Builder.build copies the builder's settings into a fresh action, splits the dependencies, then
 * runs validate, which throws NwJobComposerException on the first rule broken. Each action type
 * demands its own field and forbids the fields of the other types, and data mappings may only read
 * from an action listed as a dependency.
 */
package net.sysaza.composer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class JobCompositionAction {

    /**
     * validate rejects this when it is empty or contains a space; dependency names are held to the
     * same no-space rule.
     */
    @NwDataField( key = "JobCompositionActionName", type = NwDataFieldType.TEXT, required = true )
    private String name;

    @NwDataField(key = "JobCompositionActionDescription", type = NwDataFieldType.TEXT)
    private String description;

    /**
     * Comma-separated names of the actions this one depends on, such as "load,clean"; it is the
     * stored form of dependencyJobNames and is split without trimming, so names must not have
     * spaces around the commas.
     */
    @NwDataField( key = "JobCompositionActionDependencies", type = NwDataFieldType.TEXT )
    private String dependencyActionNamesCSV;

    /**
     * When true, validate demands at least one dependency name, so it cannot be set on an action
     * that has no dependencies.
     */
    @NwDataField(key = "JobCompositionActionSkipOnDependencyFailure", type = NwDataFieldType.TRUEFALSE)
    private boolean skipOnDependencyFailure;

    /**
     * Compared case-sensitively by the per-type checks against names such as "Report" or "Train
     * Model", and rejected unless JCBatchJobSubmission.ActionType.getType recognises it.
     */
    @NwDataField( key = "JobCompositionActionType", type = NwDataFieldType.TEXT, required = true )
    private String type;

    @NwDataField( key = "JobCompositionActionLogicBlockName", type = NwDataFieldType.TEXT )
    private String logicBlockName;

    /**
     * Only inspected for actions that are not Logic Block, where a non-empty string under
     * dataItemValue counts as a driving document being set and is rejected.
     */
    @NwDataField( key = "JobCompositionActionLogicBlockDrivingDocument", type = NwDataFieldType.OBJECT )
    private Document logicBlockDrivingDoc;

    @NwDataField( key = "JobCompositionActionReportAppName", type = NwDataFieldType.TEXT)
    private String reportAppName;

    @NwDataField( key = "JobCompositionActionReportVersion", type = NwDataFieldType.TEXT)
    private String reportVersion;

    @NwDataField( key = "JobCompositionActionDataImportName", type = NwDataFieldType.TEXT)
    private String dataImportName;

    @NwDataField( key = "JobCompositionActionDataExportName", type = NwDataFieldType.TEXT)
    private String dataExportName;

    @NwDataField( key = "JobCompositionActionMigrationId", type = NwDataFieldType.TEXT)
    private String migrationId;

    /**
     * Each entry is a document in either the older layout, recognised by a sourceActionName key,
     * or the newer one; validateDataMappings checks every entry.
     */
    @NwDataField( key = "DataMapperObject", type = NwDataFieldType.OBJECT)
    private List<Document> dataMappings;

    @NwDataField( key = "JobCompositionActionDataGeneratorName", type = NwDataFieldType.TEXT )
    private String dataGeneratorName;

    @NwDataField( key = "JobCompositionActionModelDefName", type = NwDataFieldType.TEXT )
    private String modelDefName;

    /**
     * Only a Train Model action may have this true; for any other type a true value fails
     * validation.
     */
    @NwDataField( key = "JobCompositionActionRebuildModel", type = NwDataFieldType.TRUEFALSE )
    private boolean rebuildModel;

    @NwDataField(key = "TemplateAppName", type = NwDataFieldType.TEXT)
    private String templateAppName;

    @NwDataField(key = "TemplateNwId", type = NwDataFieldType.TEXT)
    private String templateNwId;

    // ----------------------------------------------------------------------
    // Fields not stored on the document
    // ----------------------------------------------------------------------
    private List<String> dependencyJobNames;


    /**
     * Collects settings on a private staging action; only name and type are needed up front, and
     * every other setter is optional and chainable. build never returns the staging object itself,
     * so one builder can produce several actions with the same settings.
     */
    public static class Builder {

        private final JobCompositionAction object;


        /**
         * A null name or type fails here with a NullPointerException; empty or space-containing
         * values pass and are only rejected by validate when build runs.
         */
        public Builder(@NonNull final String name, @NonNull final String type) {
            
            Objects.requireNonNull(name, "Action name must not be null.");
            Objects.requireNonNull(type, "Action type must not be null.");

            this.object = new JobCompositionAction();
            this.object.name = name;
            this.object.type = type;
        }


        public Builder setDependencyActionNamesCSV(final String dependencyActionNamesCSV) {

            object.dependencyActionNamesCSV = dependencyActionNamesCSV;
            return this;
        }

        public Builder setSkipOnDependencyFailure(final boolean skipOnDependencyFailure) {

            object.skipOnDependencyFailure = skipOnDependencyFailure;
            return this;
        }

        public Builder setLogicBlockName(final String logicBlockName) {

            object.logicBlockName = logicBlockName;
            return this;
        }

        public Builder setLogicBlockDrivingDoc(final Document logicBlockDrivingDoc) {

            // Keeps a copy so later changes to the caller's document do not reach the action; the
            // copy is shallow, so nested documents are still shared.
            object.logicBlockDrivingDoc = new Document(logicBlockDrivingDoc);
            return this;
        }

        public Builder setReportAppName(final String reportAppName) {

            object.reportAppName = reportAppName;
            return this;
        }

        public Builder setReportVersion(final String reportVersion) {

            object.reportVersion = reportVersion;
            return this;
        }

        public Builder setDataImportName(final String dataImportName) {

            object.dataImportName = dataImportName;
            return this;
        }

        public Builder setDataExportName(final String dataExportName) {

            object.dataExportName = dataExportName;
            return this;
        }

        public Builder setMigrationId(final String migrationId) {

            object.migrationId = migrationId;
            return this;
        }

        public Builder setDataMappings(final List<Document> dataMappings) {

            // Copies the list, so adding or removing entries in the caller's list later does not
            // change the action, though the mapping documents themselves are shared.
            object.dataMappings = new ArrayList<>(dataMappings);
            return this;
        }

        public Builder setDataGeneratorName(final String dataGeneratorName) {

            object.dataGeneratorName = dataGeneratorName;
            return this;
        }

        public Builder setModelDefName(final String modelDefName) {

            object.modelDefName = modelDefName;
            return this;
        }

        public Builder setDescription(final String description) {
            
            object.description = description;
            return this;
        }

        public Builder setTemplateAppName(final String templateAppName) {
            
            object.templateAppName = templateAppName;
            return this;
        }

        public Builder setTemplateNwId(final String templateNwId) {
            
            object.templateNwId = templateNwId;
            return this;
        }

        /**
         * Builds a new action instead of returning the staging one; the driving document and the
         * mapping list pass through getters that copy them again, then the dependency list is
         * derived and the result validated.
         */
        public JobCompositionAction build() throws NwJobComposerException {

            final JobCompositionAction action = new JobCompositionAction();

            action.name                      = object.getName();
            action.type                      = object.getType();
            action.dependencyActionNamesCSV  = object.getDependencyActionNamesCSV();
            action.skipOnDependencyFailure   = object.shouldSkipOnDependencyFailure();
            action.logicBlockName            = object.getLogicBlockName();
            action.logicBlockDrivingDoc      = object.getLogicBlockDrivingDoc();
            action.reportAppName             = object.getReportAppName();
            action.reportVersion             = object.getReportVersion();
            action.dataImportName            = object.getDataImportName();
            action.dataExportName            = object.getDataExportName();
            action.migrationId               = object.getMigrationId();
            action.dataMappings              = object.getDataMappings();
            action.dataGeneratorName         = object.getDataGeneratorName();
            action.modelDefName              = object.getModelDefName();
            action.rebuildModel              = object.shouldRebuildModel();
            action.description               = object.getDescription();
            action.templateNwId              = object.getTemplateNwId();
            action.templateAppName           = object.getTemplateAppName();

            // Must run before validate, which reads dependencyJobNames and iterates it without a
            // null check.
            action.buildOutFields();

            // Throws on the first broken rule, so an invalid action is never returned.
            action.validate();

            return action;
        }
    }


    public String getName() {

        return name;
    }

    /**
     * Returns a modifiable copy of the list derived from the CSV; dependencyJobNames is set only
     * by postDeserialization, so that step, directly or via buildOutFields, must have run first,
     * or copying null fails.
     */
    public List<String> getDependencies() {

        return new ArrayList<>(dependencyJobNames);
    }

    public boolean shouldSkipOnDependencyFailure() {

        return skipOnDependencyFailure;
    }

    public String getType() {

        return type;
    }

    public String getDependencyActionNamesCSV() {

        return dependencyActionNamesCSV;
    }

    public String getReportAppName() {

        return reportAppName;
    }

    public String getReportVersion() {

        return reportVersion;
    }

    /**
     * Copies the list so callers cannot alter the stored mappings; a null list stays null rather
     * than becoming empty.
     */
    public List<Document> getDataMappings() {

        return dataMappings == null ? null : new ArrayList<>(dataMappings);
    }

    public String getLogicBlockName() {

        return logicBlockName;
    }

    public String getDataImportName() {

        return dataImportName;
    }

    public String getDataExportName() {

        return dataExportName;
    }

    public String getMigrationId() {

        return migrationId;
    }

    public Document getLogicBlockDrivingDoc() {
        // Returns a shallow copy so changes to the top-level keys do not reach the stored
        // document; a null document stays null.
        return logicBlockDrivingDoc == null ? null : new Document(logicBlockDrivingDoc);
    }

    public String getDataGeneratorName() {

        return dataGeneratorName;
    }

    public String getModelDefName() {

        return modelDefName;
    }

    public boolean shouldRebuildModel() {

        return rebuildModel;
    }

    public String getTemplateAppName() {
        
        return templateAppName;
    }

    public String getTemplateNwId() {
        
        return templateNwId;
    }

    public String getDescription() {
        
        return description;
    }

    /**
     * Public entry to the private postDeserialization step, so code outside the class can derive
     * the dependency list from the CSV.
     */
    public void buildOutFields() {

        postDeserialization();
    }

    /**
     * Rebuilds dependencyJobNames from the CSV each time it runs, replacing any earlier list.
     */
    @NwDataPostDeserialization
    private void postDeserialization() {

        // Starts from an empty list so that a null or empty CSV yields no dependencies rather than
        // null.
        this.dependencyJobNames = new ArrayList<>();

        if (StringUtils.isNotEmpty(this.dependencyActionNamesCSV)) {
            // split does no trimming and drops trailing empty pieces: "load,clean" gives [load,
            // clean], "load, clean" gives a second name with a leading space that validate later
            // rejects, and "load," gives [load]. The list from Arrays.asList is fixed-size, and
            // getDependencies gives callers an ArrayList copy of it.
            this.dependencyJobNames = Arrays.asList(this.dependencyActionNamesCSV.split(","));
        }
    }

    /**
     * Writes the list back as a comma-joined CSV, so [load, clean] becomes "load,clean"; a null or
     * empty list leaves the existing CSV untouched rather than clearing it.
     */
    @NwDataPreSerialization
    private void preSerialization() {

        if (this.dependencyJobNames != null && !this.dependencyJobNames.isEmpty()) {
            this.dependencyActionNamesCSV = String.join(",", this.dependencyJobNames);
        }
    }

    /**
     * Checks run in a fixed order and the first failure is thrown, so an action that breaks
     * several rules reports only the earliest one.
     */
    public void validate() throws NwJobComposerException {

        // Verify Field Data

        if (StringUtils.isEmpty(name)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_NAME_SPECIFIED);
        }
        // Only the space character is rejected; tabs and other whitespace pass this check.
        if (name.contains(" ")) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_SPACE_IN_ACTION_NAME, name);
        }
        if (StringUtils.isEmpty(type)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_TYPE_SPECIFIED);
        }

        // A null list is treated like an empty one here, so skipOnDependencyFailure with no
        // dependency names fails in both cases.
        if ((dependencyJobNames == null || dependencyJobNames.isEmpty()) && skipOnDependencyFailure) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__SKIP_ON_DEP_FAILURE_BUT_NO_DEPS, name);
        }

        // Each per-type check compares type with its own exact name, requires its field for that
        // type and rejects it for all others. They run before the type is confirmed to be known,
        // so an unknown type carrying, say, a dataExportName reports that field rather than the
        // invalid type.
        validateDataExportAction();
        validateDataImportAction();
        validateLogicBlockAction();
        validateMigrationAction();
        validateReportAction();
        validateDataGenerationAction();
        validateTrainModelAction();
        validateInstantiateTemplateAction();

        // A null result from getType is taken to mean the string names no known action type.
        if (JCBatchJobSubmission.ActionType.getType(type) == null) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_INVALID_ACTION_TYPE, type);
        }

        // Each derived dependency name is checked for spaces; this loop needs dependencyJobNames
        // to be non-null.
        for (final String actionName : dependencyJobNames) {
            if (actionName.contains(" ")) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_SPACE_IN_DEPENDENCY_NAME, name);
            }
        }

        // Mappings are checked last; record and Action Output mappings look their source name up
        // in dependencyJobNames.
        validateDataMappings();
    }

    private void validateDataExportAction() throws NwJobComposerException {
 
        // equals is case-sensitive, so "data export" is not treated as this type, and type is
        // non-null here because validate already rejected an empty one.
        if (type.equals("Data Export")) {

            if (StringUtils.isEmpty(dataExportName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_DATA_EXPORT_NAME_SPECIFIED);
            }

        } else if (StringUtils.isNotEmpty(dataExportName)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_DATA_EXPORT_NAME_SPECIFIED);
        }
    }

    private void validateDataImportAction() throws NwJobComposerException {

        if (type.equals("Data Import")) {

            if (StringUtils.isEmpty(dataImportName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_DATA_IMPORT_NAME_SPECIFIED);
            }

        } else if (StringUtils.isNotEmpty(dataImportName)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_DATA_IMPORT_NAME_SPECIFIED);
        }
    }

    /**
     * For a Logic Block action only the block name is required, and the driving document is not
     * checked. For any other type, both a block name and a driving document with a non-empty
     * dataItemValue are rejected, the name being checked first.
     */
    private void validateLogicBlockAction() throws NwJobComposerException {

        if (type.equals("Logic Block")) {

            if (StringUtils.isEmpty(logicBlockName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_LB_NAME_SPECIFIED);
            }

        } else {

            if (StringUtils.isNotEmpty(logicBlockName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_LB_NAME_SPECIFIED);
            } else if (logicBlockDrivingDoc != null && StringUtils.isNotEmpty(logicBlockDrivingDoc.getString("dataItemValue"))) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_LB_DRIVING_DOC_SPECIFIED);
            }
        }
    }

    private void validateMigrationAction() throws NwJobComposerException {

        if (type.equals("Migration")) {
            if (StringUtils.isEmpty(migrationId)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_MIGRATION_ID_SPECIFIED);
            }

        } else if (StringUtils.isNotEmpty(migrationId)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_MIGRATION_ID_SPECIFIED);
        }
    }

    /**
     * reportVersion is optional for a Report action but, like reportAppName, forbidden on every
     * other type; the app name is checked before the version.
     */
    private void validateReportAction() throws NwJobComposerException {

        if (type.equals("Report")) {

            if (StringUtils.isEmpty(reportAppName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_NO_REPORT_APP_NAME_SPECIFIED);
            }

        } else {

            if (StringUtils.isNotEmpty(reportAppName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_REPORT_APP_NAME_SPECIFIED);
            } else if (StringUtils.isNotEmpty(reportVersion)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION_REPORT_VERSION_SPECIFIED);
            }
        }
    }

    /**
     * A null or empty mapping list needs no checks.
     */
    private void validateDataMappings() throws NwJobComposerException {

        if (dataMappings == null || dataMappings.isEmpty()) {
            return;
        } 

        for (final Document dataMapping : dataMappings) {

            // The old mapping structure is recognised by its source action name key
            if (dataMapping.containsKey("sourceActionName")) {
                // Entries are classified one at a time, so a single list may mix old and new
                // layouts.
                validateOldDataMappingStructure(dataMapping);

            } else {
                validateNewDataMappingStructure(dataMapping);
            }
        }
    }

    /**
     * The four keys must be present, though sourceValue and sourceValueRelated may hold null or
     * empty values; only sourceType and destinationValue must be non-empty. Accepted source types
     * are the lowercase constant, record and reserved. Example: with dependencies [load, clean], a
     * record mapping with sourceValue load passes, while sourceValue export fails as not being a
     * dependency.
     */
    private void validateNewDataMappingStructure(final Document dataMapping) throws NwJobComposerException {

        if (!dataMapping.containsKey("sourceType")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceType", name);

        } else if (!dataMapping.containsKey("sourceValue")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceValue", name);

        } else if (!dataMapping.containsKey("sourceValueRelated")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceValueRelated", name);

        } else if (!dataMapping.containsKey("destinationValue")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "destinationValue", name);

        } else if (StringUtils.isEmpty(dataMapping.getString("sourceType"))) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_VALUE,
                "sourceType", name);

        } else if (StringUtils.isEmpty(dataMapping.getString("destinationValue"))) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_VALUE,
                "destinationValue", name);

        } else if (!StringUtils.equalsAny(dataMapping.getString("sourceType"),
            "constant", "record", "reserved")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SOURCE_TYPE,
                dataMapping.getString("sourceType"));

        } else if (dataMapping.getString("sourceType").equals("record")) {

            // The list split from the CSV never holds null, so a null sourceValue also fails the
            // dependency lookup below.
            final String sourceJobName = dataMapping.getString("sourceValue");

            if (!dependencyJobNames.contains(sourceJobName)) {
                throw new NwJobComposerException(
                    NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_INPUT_NOT_DEPENDENCY,
                    sourceJobName, name, name, sourceJobName);
            }
        }
    }

    /**
     * The older layout uses the capitalised source types Constant, Action Output and System Value,
     * and requires five keys to exist. destinationField must be non-empty and is reported with the
     * missing-key code even when the key exists but is empty. Only Action Output mappings must
     * point at a dependency.
     */
    private void validateOldDataMappingStructure(final Document dataMapping) throws NwJobComposerException {

        if (!dataMapping.containsKey("sourceType")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceType", name);

        } else if (!dataMapping.containsKey("sourceConstant")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceConstant", name);

        } else if (!dataMapping.containsKey("sourceActionName")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceActionName", name);

        } else if (!dataMapping.containsKey("sourceActionField")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceActionField", name);

        } else if (!dataMapping.containsKey("sourceSystemValue")) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "sourceSystemValue", name);

        } else if (StringUtils.isEmpty(dataMapping.getString("destinationField"))) {
            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_MISSING_KEY,
                "destinationField", name);

        } else if (!StringUtils.equalsAny(dataMapping.getString("sourceType"),
            "Constant",
            "Action Output",
            "System Value")) {

            throw new NwJobComposerException(
                NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SOURCE_TYPE,
                dataMapping.getString("sourceType"));

        } else if (dataMapping.getString("sourceType").equals(
            "Action Output")) {

            // In this layout the dependency name comes from sourceActionName, the key that routed
            // the mapping to these older checks.
            final String sourceJobName = dataMapping.getString("sourceActionName");

            if (!dependencyJobNames.contains(sourceJobName)) {
                throw new NwJobComposerException(
                    NwJobComposerException.ErrorCode.VALIDATION__ACTION__DATA_MAPPING_INPUT_NOT_DEPENDENCY,
                    sourceJobName, name, name, sourceJobName);
            }
        }
    }

    private void validateDataGenerationAction() throws NwJobComposerException {

        if (type.equals("Data Generation")) {

            if (StringUtils.isEmpty(dataGeneratorName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__NO_DG_NAME_SPECIFIED);
            }

        } else if (StringUtils.isNotEmpty(dataGeneratorName)) {
            throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__DG_NAME_SPECIFIED);
        }
    }

    /**
     * rebuildModel counts as set only when true; modelDefName is checked first, so a
     * non-Train-Model action with both set reports the model definition.
     */
    private void validateTrainModelAction() throws NwJobComposerException {

        if (type.equals("Train Model")) {

            if (StringUtils.isEmpty(modelDefName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__NO_MODEL_DEF_SPECIFIED);
            }

        } else {

            if (StringUtils.isNotEmpty(modelDefName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__MODEL_DEF_SPECIFIED);
            } else if (rebuildModel) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__REBUILD_MODEL_SPECIFIED);
            }
        }
    }

    /**
     * An Instantiate Template action needs both templateAppName and templateNwId, the app name
     * checked first; every other type must leave both empty.
     */
    private void validateInstantiateTemplateAction() throws NwJobComposerException {

        if (type.equals("Instantiate Template")) {

            if (StringUtils.isEmpty(templateAppName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__NO_OWNING_RECORD_APP_SPECIFIED);
            } else if (StringUtils.isEmpty(templateNwId)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__NO_OWNING_RECORD_NWID_SPECIFIED);
            }

        } else {

            if (StringUtils.isNotEmpty(templateAppName)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__OWNING_RECORD_APP_SPECIFIED);
            } else if (StringUtils.isNotEmpty(templateNwId)) {
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.VALIDATION__ACTION__OWNING_RECORD_NWID_SPECIFIED);
            }
        }
    }
}
