package net.sysaza.utilities.exceptions;

/**
 * Severity at which an error is logged.
 */
public enum ErrorLogSeverity {
	FATAL, ERROR, WARNING, INFO, DEBUG
}
