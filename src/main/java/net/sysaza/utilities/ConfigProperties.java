package net.sysaza.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * Server settings. They come from one properties file: the classpath resource
 * /jobcomposer.properties, or the file named by the system property jobcomposer.config when it
 * is set. A system property of the same name overrides any key.
 */
public final class ConfigProperties {

	/** System property naming a settings file to use instead of the shipped one. */
	private static final String CONFIG_FILE_PROPERTY = "jobcomposer.config";
	private static final String RESOURCE = "/jobcomposer.properties";

	private static volatile boolean shutdownMode;

	/** The loaded file and the jobcomposer.config value (null for the resource) it was read for. */
	private static String loadedSource;
	private static Properties loaded;

	private ConfigProperties() {
	}

	public static String getServerId() {
		return getProperty("ServerId");
	}

	public static String getLocalRunId() {
		return getProperty("LocalRunId");
	}

	/**
	 * Returns the value of key converted to type (String, Integer, Long or Boolean), or
	 * defaultValue when the key is missing or empty.
	 */
	public static <T> T getProperty(Class<T> type, String key, T defaultValue) {
		String value = getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		if (type == String.class) {
			return type.cast(value);
		} else if (type == Integer.class) {
			return type.cast(Integer.valueOf(value.trim()));
		} else if (type == Long.class) {
			return type.cast(Long.valueOf(value.trim()));
		} else if (type == Boolean.class) {
			return type.cast(Boolean.valueOf(value.trim()));
		}
		throw new IllegalArgumentException("Unsupported setting type " + type.getName() + " for " + key + ".");
	}

	/**
	 * Returns the system property key if set, else the value in the settings file, else null.
	 */
	public static String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : fileProperties().getProperty(key);
	}

	public static boolean getShutdownMode() {
		return shutdownMode;
	}

	public static void setShutdownMode(boolean shutdown) {
		shutdownMode = shutdown;
	}

	/**
	 * The settings file, read again only when jobcomposer.config names another file.
	 */
	private static synchronized Properties fileProperties() {
		String source = System.getProperty(CONFIG_FILE_PROPERTY);
		if (loaded == null || !Objects.equals(source, loadedSource)) {
			Properties properties = new Properties();
			try (InputStream in = source != null ? Files.newInputStream(Path.of(source)) : ConfigProperties.class.getResourceAsStream(RESOURCE)) {
				if (in != null) {
					properties.load(in);
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read the settings file " + source, e);
			}
			loaded = properties;
			loadedSource = source;
		}
		return loaded;
	}
}
