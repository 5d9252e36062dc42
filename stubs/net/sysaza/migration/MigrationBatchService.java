// Stands in for the platform's migration batch service; it is not the real one.
package net.sysaza.migration;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues migration batch jobs.
 */
public final class MigrationBatchService {

	private static final MigrationBatchService SERVICE = new MigrationBatchService();

	private MigrationBatchService() {
	}

	public static MigrationBatchService getService() {
		return SERVICE;
	}

	/**
	 * Queues a MIGRATION job with parameters {MigrationId, MigrationFlag} and returns its batch job
	 * id. The flag is recorded as given.
	 */
	public String queueMigrationBatchJob(NwContext nwCtx, String migrationId, boolean flag, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {
		Document params = new Document("MigrationId", migrationId).append("MigrationFlag", flag);
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.MIGRATION, params)
				.setDependencies(dependencyJobIds)
				.setJCJobSubmissionParams(jobSubmissionParams)
				.build();
		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}
}
