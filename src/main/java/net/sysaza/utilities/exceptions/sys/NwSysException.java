package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The platform's general error.
 */
public class NwSysException extends NwException {

	private static final long serialVersionUID = 1L;

	/**
	 * General errors; messages in messages/nwsysexception.properties.
	 */
	public enum ErrorCode implements ErrorCodeBase {
		/** Argument: the detail of the failure. */
		DATABASE_ERROR("SYS-001"),
		/** Arguments: what was looked for and which one, e.g. "Users", "name jdoe". */
		RECORD_NOT_FOUND("SYS-002"),
		/** Argument: the system value key. */
		NO_SYSTEM_VALUE_PROVIDER("SYS-003");

		private final String value;

		ErrorCode(String value) {
			this.value = value;
		}

		@Override
		public String getResourceBundleKey() {
			return value;
		}

		@Override
		public String getErrorType() {
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		@Override
		public ErrorLogSeverity getErrorLogSeverity() {
			return ErrorLogSeverity.ERROR;
		}
	}

	public NwSysException(ErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

	public NwSysException(Throwable cause, ErrorCode errorCode, String... args) {
		super(cause, errorCode, args);
	}
}
