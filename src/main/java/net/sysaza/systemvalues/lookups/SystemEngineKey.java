package net.sysaza.systemvalues.lookups;

/**
 * Engines that hand a {@link net.sysaza.systemvalues.framework.SystemEngineContext} to providers.
 */
public enum SystemEngineKey {
	COMPOSER
}
