package net.sysaza.systemvalues.lookups;

/**
 * Names of the system values a provider can supply.
 */
public enum SystemValueKey {
	COMPOSER_SUBMISSION_ID
}
