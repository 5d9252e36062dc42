/*
 * Queues a Migration action through the migration batch service and returns the new batch job ID.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.migration.MigrationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class JCMigrationSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.MIGRATION;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {

		// The action's migration ID is passed with the dependency job IDs and composition
		// parameters, so the migration runs after the jobs it depends on.
		String batchJobId = MigrationBatchService.getService().queueMigrationBatchJob(nwUserCtx, action.getMigrationId(), true, dependencyJobIds,
				jobSubmissionParams);
		NwServerLogger.trace(() -> "Job Composer: submitted Migration Action to Batch Jobs with nwId: " + batchJobId);
		return batchJobId;
	}

}
