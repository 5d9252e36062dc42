package net.sysaza.utilities.exceptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;

/**
 * The platform's checked exception. It carries an error code and message arguments; the message
 * is the code's text from the bundle messages/&lt;error type&gt;, formatted with the arguments and
 * prefixed by the key, e.g. {@code JCE-317: The action "b" ...}.
 */
public class NwException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCodeBase errorCode;
	private final String[] args;

	public NwException(ErrorCodeBase errorCode, String... args) {
		this.errorCode = errorCode;
		this.args = args;
	}

	public NwException(Throwable cause, ErrorCodeBase errorCode, String... args) {
		super(cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	public ErrorCodeBase getErrorCode() {
		return errorCode;
	}

	/**
	 * The message in NwConstants.DEFAULT_LOCALE.
	 */
	@Override
	public String getMessage() {
		return getMessage(NwConstants.DEFAULT_LOCALE);
	}

	/**
	 * The message in the given locale, prefixed by the error code's key.
	 */
	public String getMessage(Locale locale) {
		String key = errorCode.getResourceBundleKey();
		try {
			String pattern = ResourceBundle.getBundle("messages." + errorCode.getErrorType(), locale).getString(key);
			return key + ": " + new MessageFormat(pattern, locale).format(args);
		} catch (MissingResourceException e) {
			return key + ": " + Arrays.toString(args);
		}
	}

	/**
	 * This message followed by the message of each cause down the chain.
	 */
	public List<String> getMessageList(Locale locale) {
		List<String> messages = new ArrayList<>();
		messages.add(getMessage(locale));
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof NwException) {
				messages.add(((NwException) cause).getMessage(locale));
			} else {
				messages.add(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
			}
		}
		return messages;
	}

	/**
	 * Logs the exception's message at its error code's severity (ERROR when it has none).
	 */
	public static void logError(NwException exception) {
		ErrorLogSeverity severity = exception.getErrorCode().getErrorLogSeverity();
		String message = exception.getMessage();
		switch (severity == null ? ErrorLogSeverity.ERROR : severity) {
			case FATAL -> NwServerLogger.fatal(message);
			case WARNING -> NwServerLogger.warning(message);
			case INFO -> NwServerLogger.info(message);
			case DEBUG -> NwServerLogger.debug(message);
			default -> NwServerLogger.error(message);
		}
	}
}
