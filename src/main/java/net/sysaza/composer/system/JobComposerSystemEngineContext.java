/*
 * Carries one job composition submission's info into the system value engine and reports COMPOSER
 * as its engine. JobComposerSubmissionIdSystemValueProvider casts the engine context to this type
 * and reads the submission id through getSubmissionInfo.
 */
package net.sysaza.composer.system;

import net.sysaza.composer.JobCompositionSubmissionInfo;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.lookups.SystemEngineKey;
import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JobComposerSystemEngineContext implements SystemEngineContext {

    private JobCompositionSubmissionInfo submissionInfo;

    public JobComposerSystemEngineContext(
            final @NonNull JobCompositionSubmissionInfo submissionInfo
    ) {
        // The check runs before the field is assigned, so a context is only created with
        // submission info present.
        NwDebugUtils.requireNonEmpty(submissionInfo, "Job Composition submission info is required.");

        this.submissionInfo = submissionInfo;
    }

    @Override
    public SystemEngineKey getAssociatedSystemEngine() {
        return SystemEngineKey.COMPOSER;
    }

    public JobCompositionSubmissionInfo getSubmissionInfo() {
        return submissionInfo;
    }

}
