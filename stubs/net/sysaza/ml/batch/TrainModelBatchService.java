// Stands in for the platform's model training batch service; it is not the real one.
package net.sysaza.ml.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues model training batch jobs.
 */
public final class TrainModelBatchService {

	private static final TrainModelBatchService SERVICE = new TrainModelBatchService();

	private TrainModelBatchService() {
	}

	public static TrainModelBatchService getService() {
		return SERVICE;
	}

	/**
	 * Queues a TRAIN_MODEL job with parameters {ModelDefName, RebuildModel} and returns its batch
	 * job id.
	 */
	public String queueTrainModelBatchJob(NwContext nwCtx, String modelDefName, boolean rebuild, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		Document params = new Document("ModelDefName", modelDefName).append("RebuildModel", rebuild);
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.TRAIN_MODEL, params)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}
}
