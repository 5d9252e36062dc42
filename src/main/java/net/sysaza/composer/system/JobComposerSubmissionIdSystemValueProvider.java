/*
 * Supplies the COMPOSER_SUBMISSION_ID system value, which can only be resolved from a
 * JobComposerSystemEngineContext. The two-argument lookup always throws, and the three-argument
 * lookup delegates to it when no engine context is given. Otherwise the three-argument lookup
 * reads the submission id from the context's submission info.
 */
package net.sysaza.composer.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JobComposerSubmissionIdSystemValueProvider implements SystemValueProvider<String> {

    @Override
    public Collection<SystemValueKey> getProvidedSystemValues() {
        // Only this single key is registered for this provider.
        return Set.of(SystemValueKey.COMPOSER_SUBMISSION_ID);
    }

    @Override
    public String getValue(
            final @NonNull SystemValueKey systemValueKey,
            final @NonNull NwContext nwCtx
    ) {
        // Thrown for every call, because this overload has no engine context to read the
        // submission from.
        throw new UnsupportedOperationException(
                "The Job Composition Submission Id System Value can only be resolved when a Job Composition System Engine Context is provided."
        );
    }

    @Override
    public String getValue(
            final @NonNull SystemValueKey systemValueKey,
            final @NonNull NwContext nwCtx,
            final @Nullable SystemEngineContext engineContext
    ) {
        if (engineContext == null) {
            // A null context goes through the overload above, so it ends in the same
            // UnsupportedOperationException.
            return getValue(systemValueKey, nwCtx);
        }

        // Any other SystemEngineContext implementation passed here makes this cast throw
        // ClassCastException.
        return ((JobComposerSystemEngineContext) engineContext).getSubmissionInfo().getSubmissionId();
    }

}
