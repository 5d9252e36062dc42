// Stands in for the platform's batch runtime; it is not the real one. It runs no job: it only records each queued job.
package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Entry point to the batch services.
 */
public final class BatchRuntime {

	private static final BatchRuntime SERVICES = new BatchRuntime();

	private final Operator operator = new Operator();

	private BatchRuntime() {
	}

	public static BatchRuntime getServices() {
		return SERVICES;
	}

	public Operator getOperator() {
		return operator;
	}

	/**
	 * Queues batch jobs by recording each as a BatchJobs record.
	 */
	public static final class Operator {

		private Operator() {
		}

		/**
		 * Records the job as a BatchJobs record in the job's context and returns its nwId, the
		 * batch job id.
		 */
		public String submit(BatchJobContext jobContext) throws NwException {
			NwContext nwCtx = jobContext.getNwCtx();
			JCJobSubmissionParams jcParams = jobContext.getJCJobSubmissionParams();
			Object params = jobContext.getParams();

			List<Document> dataMappings = new ArrayList<>();
			if (jcParams.getDataMappings() != null) {
				for (BatchJobDataMapping dataMapping : jcParams.getDataMappings()) {
					dataMappings.add(NwDataUtils.objectToDocument(dataMapping));
				}
			}

			Document batchJob = new Document()
					.append("BatchJobType", jobContext.getType().name())
					.append("Parameters", params instanceof Document ? params : NwDataUtils.objectToDocument(params))
					.append("Dependencies", jobContext.getDependencies() == null ? new ArrayList<String>() : new ArrayList<>(jobContext.getDependencies()))
					.append("JobCompositionSubmissionId", jcParams.getJobCompositionSubmissionId())
					.append("JobCompositionName", jcParams.getJobCompositionName())
					.append("ActionName", jcParams.getActionName())
					.append("SkipOnDependencyFailure", jcParams.shouldSkipOnDependencyFailure())
					.append("DataMappings", dataMappings)
					.append("UserName", nwCtx.getUserName())
					.append("Zone", nwCtx.getZone());
			return StandInRecords.insert(nwCtx, "BatchJobs", batchJob);
		}
	}
}
