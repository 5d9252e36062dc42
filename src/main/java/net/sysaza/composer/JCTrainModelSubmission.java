package net.sysaza.composer;

import java.util.List;

import net.sysaza.ml.batch.TrainModelBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Handles TRAIN_MODEL actions by queuing them through TrainModelBatchService. Dependencies and
 * submission parameters pass through unchanged.
 */
public class JCTrainModelSubmission implements JCBatchJobSubmission {

	/**
	 * Returns this class' respective type
	 */
	@Override
	public ActionType getType() {
		return ActionType.TRAIN_MODEL;
	}

	/**
	 * Will submit a Train Model action
	 * 
	 * @param nwUserCtx the nwContext for the user, used when looking up table records during job composer runtime
	 * @param action which job composition action within the job composition document this submission is being processed from
	 * @param dependencyJobIds the list of batch jobs that this job should have a dependency on
	 * @param jobSubmissionParams job specific data that will be attached to the batch job
	 * @return the new batchjobid
	 * @throws NwException
	 */
	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {
		// The service creates the batch job. Its id is returned as-is so later actions can depend
		// on it.
		String batchJobId = TrainModelBatchService.getService().queueTrainModelBatchJob(nwUserCtx, action.getModelDefName(), action.shouldRebuildModel(), dependencyJobIds, jobSubmissionParams);
		NwServerLogger.trace(() -> "Job Composer: submitted Train Model Action to Batch Jobs with nwId: " + batchJobId); //$NON-NLS-1$
		return batchJobId;
	}

}
