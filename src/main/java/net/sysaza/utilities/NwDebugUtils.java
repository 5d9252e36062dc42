package net.sysaza.utilities;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks.
 */
public final class NwDebugUtils {

	private NwDebugUtils() {
	}

	/**
	 * Returns value, or throws IllegalArgumentException(message) when it is null or an empty
	 * String, Collection or Map.
	 */
	public static <T> T requireNonEmpty(T value, String message) {
		if (value == null
				|| (value instanceof CharSequence && ((CharSequence) value).length() == 0)
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}
}
