/*
 * Queues a Data Generation action through the data generation batch service and returns the job ID
 * it is given.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class JCDataGenerationSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.DATA_GENERATION;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		// The service receives the generator by name and handles the dependencies and composition
		// parameters itself.
		String batchJobId = DataGenBatchService.getService()
				.queueDataGenBatchJob(nwUserCtx, action.getDataGeneratorName(), dependencyJobIds, jobSubmissionParams);

		NwServerLogger.trace(() -> "Job Composer: submitted Data Generation Action to Batch Jobs with nwId: " + batchJobId);
		return batchJobId;
	}
}
