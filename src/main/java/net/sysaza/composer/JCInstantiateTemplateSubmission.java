/*
 * Queues an Instantiate Template action through the template batch service and returns the new
 * batch job ID.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.templates.InstantiateTemplateBatchService;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class JCInstantiateTemplateSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.INSTANTIATE_TEMPLATE;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		// A template is identified by its application name together with its nwId, and both are
		// passed along with the dependencies and the composition parameters.
		String batchJobId = InstantiateTemplateBatchService.getService().queueInstantiateTemplateBatchJob(nwUserCtx,
				action.getTemplateAppName(), action.getTemplateNwId(), dependencyJobIds, jobSubmissionParams);

		NwServerLogger.trace(() -> "Job Composer: submitted Instantiate Template Action to Batch Jobs with nwId: " + batchJobId);
		return batchJobId;
	}
}
