package net.sysaza.composer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.composer.system.JobComposerSystemEngineContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Turns an action's stored data mapping documents into BatchJobDataMapping objects. It accepts
 * both the old and the new document layout.
 */
class JobComposerDataMappingResolver {

    /**
     * Maps action name to the batch job id of an action already submitted in this run. A name
     * missing from the map resolves to a null dependency id.
     */
    private final Map<String, String> actionBatchJobIds;

    JobComposerDataMappingResolver(Map<String, String> actionBatchJobIds) {
        this.actionBatchJobIds = actionBatchJobIds;
    }

    /**
     * Resolves the {@link Document}-based Action Data Mappings into POJO {@link BatchJobDataMapping}s
     *
     * @param submissionInfo
     *        Job Composition thisSubmission Info
     * @param action
     *        Action with Data Mappings
     * @return List with Data Mappings
     * @throws NwJobComposerException
     *         if a Data Mapping cannot be resolved correctly
     */
    Collection<BatchJobDataMapping> resolveAll(NwContext nwContext, JobCompositionSubmissionInfo submissionInfo, JobCompositionAction action) throws NwJobComposerException {
        Collection<Document> dataMapperDocList = action.getDataMappings();
        // An action with no data mappings yields an empty list, not an error.
        if (dataMapperDocList == null) {
            return Collections.emptyList();
        }

        List<BatchJobDataMapping> dataMappings = new ArrayList<>();

        for (Document dataMapperDoc : dataMapperDocList) {
            // The presence of sourceActionName alone selects the old layout. A new-layout document
            // must not carry that key.
            if (dataMapperDoc.containsKey("sourceActionName")) { //$NON-NLS-1$
                // The Data Mapping is in the old structure, which is still supported
                dataMappings.add(buildDataMappingFromOldStructure(nwContext, submissionInfo, dataMapperDoc));
            } else {
                // It's in the new structure.
                dataMappings.add(buildDataMappingFromNewStructure(nwContext, submissionInfo, dataMapperDoc));
            }
        }

        return dataMappings;
    }

    private BatchJobDataMapping buildDataMappingFromNewStructure(NwContext nwCtx, JobCompositionSubmissionInfo submissionInfo, Document dataMapperDoc) throws NwJobComposerException {

        String sourceType = dataMapperDoc.getString("sourceType"); //$NON-NLS-1$
        // The match is case-sensitive, and new-layout types are lowercase, e.g. "constant" versus
        // the old "Constant". A null sourceType throws NullPointerException from the string
        // switch.
        switch (sourceType) {
            case "constant": //$NON-NLS-1$
                // Read with get, not getString, so a constant of any type is passed through as
                // stored.
                return new BatchJobDataMapping(dataMapperDoc.get("sourceValue"), dataMapperDoc.getString("destinationValue")); //$NON-NLS-1$ //$NON-NLS-2$
            case "record": //$NON-NLS-1$
                // Here sourceValue names another action, and sourceValueRelated names the field to
                // take from that action's batch job output.
                String dependencyNwId = actionBatchJobIds.get(dataMapperDoc.getString("sourceValue")); //$NON-NLS-1$
                return new BatchJobDataMapping(dependencyNwId, dataMapperDoc.getString("sourceValueRelated"), dataMapperDoc.getString("destinationValue")); //$NON-NLS-1$ //$NON-NLS-2$
            case "reserved": //$NON-NLS-1$
                try {
                    // Pass the Submission Info through our own implementation of SystemEngineContext, so we can get all the Reserved values we need from there
                    SystemEngineContext systemEngineContext = new JobComposerSystemEngineContext(submissionInfo);
                    // valueOf throws IllegalArgumentException for an unknown name, caught below.
                    SystemValueKey systemValueKey = SystemValueKey.valueOf(dataMapperDoc.getString("sourceValue")); //$NON-NLS-1$
                    Object systemValue = SystemValueManager.get(nwCtx, systemValueKey, systemEngineContext);
                    return new BatchJobDataMapping(systemValue, dataMapperDoc.getString("destinationValue")); //$NON-NLS-1$
                } catch (NwException | IllegalArgumentException e) {
                    throw new NwJobComposerException(e, NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SYSTEM_VALUE, dataMapperDoc.getString("sourceValue")); //$NON-NLS-1$
                }
            default:
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SOURCE_TYPE, dataMapperDoc.getString("sourceType")); //$NON-NLS-1$
        }
    }

    /**
     * The old layout uses "Constant", "Action Output" and "System Value", with sourceConstant,
     * sourceActionField, sourceSystemValue and destinationField in place of the new keys.
     */
    private BatchJobDataMapping buildDataMappingFromOldStructure(NwContext nwCtx, JobCompositionSubmissionInfo submissionInfo, Document dataMapperDoc) throws NwJobComposerException {

        String sourceType = dataMapperDoc.getString("sourceType"); //$NON-NLS-1$
        switch (sourceType) {
            case "Constant": //$NON-NLS-1$
                return new BatchJobDataMapping(dataMapperDoc.get("sourceConstant"), dataMapperDoc.getString("destinationField")); //$NON-NLS-1$ //$NON-NLS-2$
            case "Action Output": //$NON-NLS-1$
                String dependencyNwId = actionBatchJobIds.get(dataMapperDoc.getString("sourceActionName")); //$NON-NLS-1$
                return new BatchJobDataMapping(dependencyNwId, dataMapperDoc.getString("sourceActionField"), dataMapperDoc.getString("destinationField")); //$NON-NLS-1$ //$NON-NLS-2$
            case "System Value": //$NON-NLS-1$
                try {
                    // Pass the Submission Info through our own implementation of SystemEngineContext, so we can get all the Reserved values we need from there
                    SystemEngineContext systemEngineContext = new JobComposerSystemEngineContext(submissionInfo);
                    SystemValueKey systemValueKey = SystemValueKey.valueOf(dataMapperDoc.getString("sourceSystemValue")); //$NON-NLS-1$
                    Object systemValue = SystemValueManager.get(nwCtx, systemValueKey, systemEngineContext);
                    return new BatchJobDataMapping(systemValue, dataMapperDoc.getString("destinationField")); //$NON-NLS-1$
                } catch (NwException | IllegalArgumentException e) {
                    throw new NwJobComposerException(e, NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SYSTEM_VALUE, dataMapperDoc.getString("sourceSystemValue")); //$NON-NLS-1$
                }
            default:
                throw new NwJobComposerException(NwJobComposerException.ErrorCode.DATA_MAPPING__UNSUPPORTED_SOURCE_TYPE, dataMapperDoc.getString("sourceType")); //$NON-NLS-1$
        }
    }
}
