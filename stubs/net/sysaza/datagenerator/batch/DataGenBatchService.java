// Stands in for the platform's data generation batch service; it is not the real one.
package net.sysaza.datagenerator.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues data generation batch jobs.
 */
public final class DataGenBatchService {

	private static final DataGenBatchService SERVICE = new DataGenBatchService();

	private DataGenBatchService() {
	}

	public static DataGenBatchService getService() {
		return SERVICE;
	}

	/**
	 * Queues a DATA_GENERATION job with parameters {DataGeneratorName} and returns its batch job id.
	 */
	public String queueDataGenBatchJob(NwContext nwCtx, String dataGeneratorName, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.DATA_GENERATION, new Document("DataGeneratorName", dataGeneratorName))
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}
}
