/*
 * Submits a Data Export action as a V2 data export batch job. It finds the stored export
 * definition by the action's export name, builds the job parameters from that definition's nwId,
 * attaches the dependencies and composition parameters, and hands the context to the batch
 * operator.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataexport.DataExportDbUtils;
import net.sysaza.dataexport.batch.DataExportBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class JCDataExportSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.DATA_EXPORT;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		// The action holds only the export's name, so the definition document is fetched to obtain
		// its nwId.
		Document dataExportsDefinitionDoc = DataExportDbUtils.getDataExportDocByName(nwUserCtx, action.getDataExportName());

		DataExportBatchJobParameters exportParams = new DataExportBatchJobParameters(dataExportsDefinitionDoc.getString("nwId"));

		// The dependency IDs make this job wait for earlier jobs in the composition, and the
		// submission parameters tie it to that composition run.
		BatchJobContext exportJobContext = new BatchJobContext.Builder(nwUserCtx, BatchJobType.V2_DATA_EXPORT, exportParams)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();

		// The operator queues the job and returns the ID that later actions use as their
		// dependency.
		String batchJobId = BatchRuntime.getServices().getOperator().submit(exportJobContext);

		NwServerLogger.trace(() -> "Job Composer: submitted Data Export Action to Batch Jobs with nwId: " + batchJobId);

		return batchJobId;
	}
}
