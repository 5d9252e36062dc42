// Stands in for the platform's default logic block input; it is not the real one.
package net.sysaza.logicblocks.lbcaller;

/**
 * Input of a logic block run that names its input table.
 */
public class LogicBlockInputDefault implements LogicBlockInput {

	private String inputRecordSchemaName;

	private LogicBlockInputDefault() {
	}

	@Override
	public String getInputRecordSchemaName() {
		return inputRecordSchemaName;
	}

	/**
	 * Builds a LogicBlockInputDefault.
	 */
	public static class Builder {
		private final LogicBlockInputDefault object = new LogicBlockInputDefault();

		public Builder setInputRecordSchemaName(String inputRecordSchemaName) {
			object.inputRecordSchemaName = inputRecordSchemaName;
			return this;
		}

		public LogicBlockInputDefault build() {
			return object;
		}
	}
}
