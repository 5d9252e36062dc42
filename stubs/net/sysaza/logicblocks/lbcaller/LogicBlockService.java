// Stands in for the platform's logic block service; it is not the real one. It runs no logic block.
package net.sysaza.logicblocks.lbcaller;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues logic block runs as batch jobs.
 */
public final class LogicBlockService {

	private static final LogicBlockService SERVICE = new LogicBlockService();

	private LogicBlockService() {
	}

	public static LogicBlockService getService() {
		return SERVICE;
	}

	/**
	 * Queues a LOGIC_BLOCK job with parameters {LogicBlockName, JobDataId, InputRecordSchemaName,
	 * ExtraParameters, QueueFlag} and returns its batch job id. The extra document and the flag are
	 * recorded as given.
	 */
	public String queueAsync(NwContext nwCtx, LogicBlockInput input, LogicBlockServiceOptions options, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams, Document extraParameters, boolean flag) throws NwException {
		Document params = new Document("LogicBlockName", options.getLogicBlockName())
				.append("JobDataId", options.getJobDataId())
				.append("InputRecordSchemaName", input.getInputRecordSchemaName())
				.append("ExtraParameters", extraParameters)
				.append("QueueFlag", flag);
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.LOGIC_BLOCK, params)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}
}
