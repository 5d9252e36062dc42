// Stands in for the platform's report execution; it is not the real one. It runs no report.
package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A recorded report execution, which queues the batch job that runs it.
 */
public class ReportExecutionBase {

	private final String executionId;
	private final ReportExecRequest request;
	private String batchJobId;

	ReportExecutionBase(String executionId, ReportExecRequest request) {
		this.executionId = executionId;
		this.request = request;
	}

	/**
	 * Queues a REPORT job with the request's fields as parameters and keeps its batch job id.
	 */
	public void submitAsyncJob(NwContext nwCtx, List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.REPORT, NwDataUtils.objectToDocument(request.getValues()))
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		this.batchJobId = BatchRuntime.getServices().getOperator().submit(jobContext);
	}

	/** The id of the queued batch job, null before submitAsyncJob. */
	public String getBatchJobId() {
		return batchJobId;
	}
}
