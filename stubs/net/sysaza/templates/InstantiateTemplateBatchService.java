// Stands in for the platform's template instantiation batch service; it is not the real one.
package net.sysaza.templates;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues template instantiation batch jobs.
 */
public final class InstantiateTemplateBatchService {

	private static final InstantiateTemplateBatchService SERVICE = new InstantiateTemplateBatchService();

	private InstantiateTemplateBatchService() {
	}

	public static InstantiateTemplateBatchService getService() {
		return SERVICE;
	}

	/**
	 * Queues an INSTANTIATE_TEMPLATE job with parameters {TemplateAppName, TemplateNwId} and
	 * returns its batch job id.
	 */
	public String queueInstantiateTemplateBatchJob(NwContext nwCtx, String templateAppName, String templateNwId,
			List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {
		Document params = new Document("TemplateAppName", templateAppName).append("TemplateNwId", templateNwId);
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.INSTANTIATE_TEMPLATE, params)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}
}
