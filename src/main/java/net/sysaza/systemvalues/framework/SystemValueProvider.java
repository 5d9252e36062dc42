package net.sysaza.systemvalues.framework;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.lookups.SystemValueKey;

/**
 * Supplies the values of some system value keys. Implementations are registered in
 * META-INF/services and found by {@link net.sysaza.systemvalues.SystemValueManager}.
 */
public interface SystemValueProvider<T> {

	/** The keys this provider supplies. */
	Collection<SystemValueKey> getProvidedSystemValues();

	/** The value of the key, without engine state. */
	T getValue(SystemValueKey systemValueKey, NwContext nwCtx);

	/** The value of the key, read from the engine's context. */
	T getValue(SystemValueKey systemValueKey, NwContext nwCtx, SystemEngineContext engineContext);
}
