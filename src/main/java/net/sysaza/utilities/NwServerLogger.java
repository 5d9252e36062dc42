/*
 * Writes log entries as single lines to System.err, filtering each one against the LogLevel
 * setting. Every public method funnels into one of two log overloads, which check isEnabled before
 * write formats the line. The Supplier overloads defer building the message until the level has
 * passed. No state is cached: the threshold is looked up again through ConfigProperties on every
 * call.
 */
package net.sysaza.utilities;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Server log. Each entry is one line on System.err:
 * {@code 2026-12-17T19:07:38.123Z LEVEL [thread] message}. Entries below the LogLevel setting
 * (default INFO) are dropped; levels from high to low are FATAL, ERROR, WARNING, INFO, DEBUG,
 * TRACE.
 */
public final class NwServerLogger {

	/**
	 * Declared from lowest to highest because isEnabled compares ordinals; reordering the
	 * constants changes which entries pass.
	 */
	private enum Level {
		TRACE, DEBUG, INFO, WARNING, ERROR, FATAL
	}

	/**
	 * The literal Z is accurate only because write always formats a time taken in UTC.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private NwServerLogger() {
	}

	public static void fatal(String message) {
		log(Level.FATAL, message, null);
	}

	public static void fatal(Supplier<String> message) {
		log(Level.FATAL, message, null);
	}

	public static void error(String message) {
		log(Level.ERROR, message, null);
	}

	public static void error(Supplier<String> message) {
		log(Level.ERROR, message, null);
	}

	/**
	 * Logs message followed by the throwable's message, then the throwable's stack trace.
	 */
	public static void error(String message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	public static void error(Supplier<String> message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	public static void warning(String message) {
		log(Level.WARNING, message, null);
	}

	public static void warning(Supplier<String> message) {
		log(Level.WARNING, message, null);
	}

	public static void info(String message) {
		log(Level.INFO, message, null);
	}

	public static void info(Supplier<String> message) {
		log(Level.INFO, message, null);
	}

	public static void debug(String message) {
		log(Level.DEBUG, message, null);
	}

	public static void debug(Supplier<String> message) {
		log(Level.DEBUG, message, null);
	}

	public static void trace(String message) {
		log(Level.TRACE, message, null);
	}

	public static void trace(Supplier<String> message) {
		log(Level.TRACE, message, null);
	}

	/**
	 * The supplier is called only after the level passes, so a costly message is never built for a
	 * dropped entry.
	 */
	private static void log(Level level, Supplier<String> message, Throwable throwable) {
		if (isEnabled(level)) {
			write(level, message.get(), throwable);
		}
	}

	private static void log(Level level, String message, Throwable throwable) {
		if (isEnabled(level)) {
			write(level, message, throwable);
		}
	}

	private static boolean isEnabled(Level level) {
		// The setting is read on every call, so a changed LogLevel system property applies to the
		// next entry; case and surrounding spaces are ignored, e.g. " debug " selects DEBUG.
		String setting = ConfigProperties.getProperty(String.class, "LogLevel", "INFO").trim().toUpperCase(Locale.ROOT);
		Level threshold;
		try {
			threshold = Level.valueOf(setting);
		} catch (IllegalArgumentException e) {
			// An unknown name such as VERBOSE falls back to INFO instead of failing the log call.
			threshold = Level.INFO;
		}
		// With WARNING set, INFO (ordinal 2) is below WARNING (3) and is dropped, while ERROR (4)
		// is kept.
		return level.compareTo(threshold) >= 0;
	}

	private static void write(Level level, String message, Throwable throwable) {
		StringBuilder line = new StringBuilder();
		line.append(TIMESTAMP.format(ZonedDateTime.now(ZoneOffset.UTC))).append(' ').append(level.name())
				.append(" [").append(Thread.currentThread().getName()).append("] ").append(message);
		if (throwable != null) {
			// A message ending in a space gets no colon, e.g. "Failed " plus the throwable message
			// "timeout" gives "Failed timeout".
			if (message != null && !message.endsWith(" ")) {
				line.append(": ");
			}
			line.append(throwable.getMessage());
		}
		System.err.println(line);
		if (throwable != null) {
			throwable.printStackTrace(System.err);
		}
	}
}
