// Stands in for the platform's batch job context; it is not the real one.
package net.sysaza.batch;

import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;

/**
 * What a batch job is queued with: context, type, parameters, dependencies and the Job Composer
 * values.
 */
public class BatchJobContext {

	private NwContext nwCtx;
	private BatchJobType type;
	private Object params;
	private List<String> dependencies;
	private JCJobSubmissionParams jcJobSubmissionParams;

	private BatchJobContext() {
	}

	NwContext getNwCtx() {
		return nwCtx;
	}

	BatchJobType getType() {
		return type;
	}

	Object getParams() {
		return params;
	}

	List<String> getDependencies() {
		return dependencies;
	}

	JCJobSubmissionParams getJCJobSubmissionParams() {
		return jcJobSubmissionParams;
	}

	/**
	 * Builds a BatchJobContext.
	 */
	public static class Builder {
		private final BatchJobContext object = new BatchJobContext();

		/**
		 * @param params the job's parameters: a Document, or an @NwDataEnabled object
		 */
		public Builder(NwContext nwCtx, BatchJobType type, Object params) {
			object.nwCtx = nwCtx;
			object.type = type;
			object.params = params;
		}

		public Builder setDependencies(List<String> dependencies) {
			object.dependencies = dependencies;
			return this;
		}

		public Builder setJCJobSubmissionParams(JCJobSubmissionParams jcJobSubmissionParams) {
			object.jcJobSubmissionParams = jcJobSubmissionParams;
			return this;
		}

		public BatchJobContext build() {
			return object;
		}
	}
}
