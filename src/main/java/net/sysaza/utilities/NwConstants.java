package net.sysaza.utilities;

import java.util.Locale;

/**
 * Platform-wide constants.
 */
public final class NwConstants {

	/** Locale used for messages when no other locale is given. */
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private NwConstants() {
	}
}
