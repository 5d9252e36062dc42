package net.sysaza.systemvalues;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

/**
 * Resolves system values through the providers registered with ServiceLoader.
 */
public final class SystemValueManager {

	private static final List<SystemValueProvider<?>> PROVIDERS = loadProviders();

	private SystemValueManager() {
	}

	/**
	 * Returns the value of the key from the first registered provider that supplies it.
	 *
	 * @throws NwException NO_SYSTEM_VALUE_PROVIDER when no provider supplies the key
	 */
	public static Object get(NwContext nwCtx, SystemValueKey systemValueKey, SystemEngineContext engineContext) throws NwException {
		for (SystemValueProvider<?> provider : PROVIDERS) {
			if (provider.getProvidedSystemValues().contains(systemValueKey)) {
				return provider.getValue(systemValueKey, nwCtx, engineContext);
			}
		}
		throw new NwSysException(NwSysException.ErrorCode.NO_SYSTEM_VALUE_PROVIDER, String.valueOf(systemValueKey));
	}

	private static List<SystemValueProvider<?>> loadProviders() {
		List<SystemValueProvider<?>> providers = new ArrayList<>();
		for (SystemValueProvider<?> provider : ServiceLoader.load(SystemValueProvider.class)) {
			providers.add(provider);
		}
		return List.copyOf(providers);
	}
}
