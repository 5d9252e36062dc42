package net.sysaza.composer;

import java.util.Collection;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;

/**
 * The Job Composer values attached to each batch job a composition action queues.
 */
public interface JCJobSubmissionParams {

	/** Id of the composition submission the job belongs to. */
	String getJobCompositionSubmissionId();

	/** User to notify, or null. */
	String getNotificationUser();

	/** Whether the job is skipped when a dependency fails. */
	boolean shouldSkipOnDependencyFailure();

	/** The resolved data mappings of the action. */
	Collection<BatchJobDataMapping> getDataMappings();

	/** Name of the message definition, or null. */
	String getMessageDefName();

	/** The composition's event notifications, or null when there are none. */
	Collection<BatchJobEventNotification> getEventNotifications();

	/** Name of the action that queued the job. */
	String getActionName();

	/** Name of the composition. */
	String getJobCompositionName();

	/** Description of the action. */
	String getDescription();
}
