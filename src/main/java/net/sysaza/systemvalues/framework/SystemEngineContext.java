package net.sysaza.systemvalues.framework;

import net.sysaza.systemvalues.lookups.SystemEngineKey;

/**
 * State an engine hands to system value providers when it asks for a value.
 */
public interface SystemEngineContext {

	/** The engine this context belongs to. */
	SystemEngineKey getAssociatedSystemEngine();
}
