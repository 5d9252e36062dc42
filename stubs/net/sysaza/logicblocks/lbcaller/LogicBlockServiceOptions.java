// Stands in for the platform's logic block service options; it is not the real one.
package net.sysaza.logicblocks.lbcaller;

/**
 * Options of a logic block run: the logic block and its driver record.
 */
public class LogicBlockServiceOptions {

	private String jobDataId;
	private String logicBlockName;

	private LogicBlockServiceOptions() {
	}

	String getJobDataId() {
		return jobDataId;
	}

	String getLogicBlockName() {
		return logicBlockName;
	}

	/**
	 * Builds LogicBlockServiceOptions.
	 */
	public static class Builder {
		private final LogicBlockServiceOptions object = new LogicBlockServiceOptions();

		public Builder setJobDataId(String jobDataId) {
			object.jobDataId = jobDataId;
			return this;
		}

		public Builder setLogicBlockName(String logicBlockName) {
			object.logicBlockName = logicBlockName;
			return this;
		}

		public LogicBlockServiceOptions build() {
			return object;
		}
	}
}
