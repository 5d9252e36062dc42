package net.sysaza.utilities.exceptions.sys;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A document could not be mapped to an object. It names the document keys of the failing fields.
 */
public class NwSysDataUtilsException extends NwException {

	private static final long serialVersionUID = 1L;

	/**
	 * Deserialization failures; messages in messages/nwsysdatautilsexception.properties.
	 */
	public enum ErrorCode implements ErrorCodeBase {
		DESERIALIZATION__UNSUPPORTED_DATA_TYPE("SDU-001"),
		DESERIALIZATION__MISSING_FIELD("SDU-002"),
		DESERIALIZATION__ILLEGALLY_NULL_FIELD("SDU-003");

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

	private final List<String> fieldsCausingFailure;

	public NwSysDataUtilsException(ErrorCode errorCode, List<String> fieldsCausingFailure) {
		super(errorCode, fieldsCausingFailure.toString());
		this.fieldsCausingFailure = new ArrayList<>(fieldsCausingFailure);
	}

	@Override
	public ErrorCode getErrorCode() {
		return (ErrorCode) super.getErrorCode();
	}

	/**
	 * The document keys of the fields that failed.
	 */
	public List<String> getFieldsCausingFailure() {
		return new ArrayList<>(fieldsCausingFailure);
	}
}
