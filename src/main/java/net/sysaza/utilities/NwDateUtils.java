package net.sysaza.utilities;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Conversions between java.time values and their ISO 8601 text forms.
 */
public final class NwDateUtils {

	private NwDateUtils() {
	}

	/**
	 * Formats as ISO_OFFSET_DATE_TIME, e.g. 2026-12-17T14:07:38.123-05:00 (no [zone] suffix).
	 */
	public static String toISODateTime(ZonedDateTime dateTime) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dateTime);
	}

	/**
	 * The current time in UTC, to the millisecond, e.g. 2026-12-17T19:07:38.123Z.
	 */
	public static String toISODateTimeNow() {
		return toISODateTime(ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS));
	}

	/**
	 * Parses an ISO date such as 2026-12-17.
	 */
	public static LocalDate toLocalDate(String date) {
		return LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
	}

	/**
	 * Parses an ISO date-time with an offset, optionally followed by a [zone] id.
	 */
	public static ZonedDateTime toZonedDateTime(String dateTime) {
		return ZonedDateTime.parse(dateTime, DateTimeFormatter.ISO_ZONED_DATE_TIME);
	}

	/**
	 * Formats as an ISO date such as 2026-12-17.
	 */
	public static String toISOSimpleDate(LocalDate date) {
		return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
	}
}
