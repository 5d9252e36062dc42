package net.sysaza.utilities.exceptions;

/**
 * An error code: its message key, the bundle it lives in, and the severity it is logged at.
 */
public interface ErrorCodeBase {

	/** Key of the message in the bundle, also the code shown to users (e.g. JCE-317). */
	String getResourceBundleKey();

	/** Name of the bundle under messages/ holding the message. */
	String getErrorType();

	ErrorLogSeverity getErrorLogSeverity();
}
