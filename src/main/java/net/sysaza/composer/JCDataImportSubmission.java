/*
 * Submits a Data Import action as a V2 data import batch job. It finds the stored import template
 * by the action's import name, builds the job parameters from that template's nwId, and passes the
 * context, with its dependencies and composition parameters, to the batch operator.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataimport.batch.DataImportBatchJobParameters;
import net.sysaza.dataimport.utils.DataImportDbUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class JCDataImportSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.DATA_IMPORT;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {

		// The action names the import, so the template document is looked up to obtain its stored
		// nwId.
		Document dataImportsTemplateDoc = DataImportDbUtils.getDataImportDocByName(nwUserCtx, action.getDataImportName());

		DataImportBatchJobParameters importParams = new DataImportBatchJobParameters(dataImportsTemplateDoc.getString("nwId"));

		// The dependencies hold the import back until earlier jobs finish, and the composition
		// parameters link it to this submission.
		BatchJobContext importJobContext = new BatchJobContext.Builder(nwUserCtx, BatchJobType.V2_DATA_IMPORT, importParams)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();

		// The returned ID lets later actions in the composition depend on this import.
		String batchJobId = BatchRuntime.getServices().getOperator().submit(importJobContext);
		NwServerLogger.trace(() -> "Job Composer: submitted Data Import Action to Batch Jobs with nwId: " + batchJobId);

		return batchJobId;
	}

}
