/*
 * Carries the per-action submission settings that go with each batch job a composition queues: the
 * submission ID, names, notification user and message, data mappings, event notifications,
 * description and whether to skip when a dependency fails. It is built only through its Builder,
 * whose setters fill a scratch instance that build copies field by field into a new object. The
 * constructor requires a non-null submission ID. The getters return the stored values as they are.
 */
package net.sysaza.composer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;
import net.sysaza.composer.exceptions.NwJobComposerException;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class JCJobSubmissionParamsImpl implements JCJobSubmissionParams {

	private String jobCompositionSubmissionId;
	/**
	 * Defaults to false, so unless the builder sets it, a failed dependency does not skip this
	 * job.
	 */
	private boolean skipOnDependencyFailure;
	private String notificationUser;
	private String messageDefName;
	private Collection<BatchJobDataMapping> dataMappings;
	private Collection<BatchJobEventNotification> eventNotifications;
	private String actionName;
	private String jobCompositionName;
	private String description;
	
	public static class Builder {
		/**
		 * A scratch instance the setters write into; build copies from it, so the builder can be
		 * reused.
		 */
		final private JCJobSubmissionParamsImpl object;

		public Builder(@NonNull String jobCompositionSubmissionId) {
			// The constructor checks for null, but setJCSubmissionId stores whatever value it is
			// given.
			Objects.requireNonNull(jobCompositionSubmissionId, "Job Composition submission ID must not be null.");
			this.object = new JCJobSubmissionParamsImpl();
			this.object.jobCompositionSubmissionId = jobCompositionSubmissionId;
		}

		public Builder setJCSubmissionId(String jobCompositionSubmissionId) {
			this.object.jobCompositionSubmissionId = jobCompositionSubmissionId;
			return this;
		}

		public Builder setJCName(String jobCompositionName) {
			this.object.jobCompositionName = jobCompositionName;
			return this;
		}

		public Builder setJCActionName(String actionName) {
			this.object.actionName = actionName;
			return this;
		}

		public Builder setNotifyUser(String notificationUser) {
			this.object.notificationUser = notificationUser;
			return this;
		}

		public Builder setMessageDefName(String messageDefName) {
			this.object.messageDefName = messageDefName;
			return this;
		}

		public Builder setDataMappings(Collection<BatchJobDataMapping> dataMappings) {
			// Copies the caller's collection, so later changes to it leave these parameters
			// unchanged; passing null throws a NullPointerException from the ArrayList
			// constructor.
			this.object.dataMappings = new ArrayList<>(dataMappings);
			return this;
		}

		public Builder setEventNotifications(List<BatchJobEventNotification> eventNotifications) {
			// A null or empty list is stored as null, so getEventNotifications returns null rather
			// than an empty collection.
			this.object.eventNotifications = CollectionUtils.isEmpty(eventNotifications) ? null : new ArrayList<>(eventNotifications);
			return this;
		}

		public Builder setSkipOnDependencyFailure(boolean skipOnDependencyFailure) {
			this.object.skipOnDependencyFailure = skipOnDependencyFailure;
			return this;
		}

		public Builder setDescription(String description) {
			this.object.description = description;
			return this;
		}

		/**
		 * Produces a separate instance, so later setter calls do not change objects already built;
		 * the collections themselves are shared with the scratch instance, not copied again.
		 */
		public JCJobSubmissionParams build() throws NwJobComposerException {
			JCJobSubmissionParamsImpl jcParams = new JCJobSubmissionParamsImpl();
			jcParams.jobCompositionSubmissionId = this.object.getJobCompositionSubmissionId();
			jcParams.jobCompositionName = this.object.getJobCompositionName();
			jcParams.actionName = this.object.getActionName();
			jcParams.notificationUser = this.object.getNotificationUser();
			jcParams.messageDefName = this.object.getMessageDefName();
			jcParams.skipOnDependencyFailure = this.object.shouldSkipOnDependencyFailure();
			jcParams.dataMappings = this.object.getDataMappings();
			jcParams.eventNotifications = this.object.getEventNotifications();
			jcParams.description = this.object.getDescription();
			return jcParams;
		}
	}

	@Override
	public String getJobCompositionSubmissionId() {
		return jobCompositionSubmissionId;
	}

	public boolean shouldSkipOnDependencyFailure() {
        return skipOnDependencyFailure;
    }

	@Override
	public String getNotificationUser() {
		return notificationUser;
	}

	public Collection<BatchJobDataMapping> getDataMappings() {
		return dataMappings;
	}

	public String getMessageDefName() {
		return messageDefName;
	}

	public Collection<BatchJobEventNotification> getEventNotifications() { return eventNotifications; }

	public String getActionName() {
		return actionName;
	}

	public String getJobCompositionName() {
		return jobCompositionName;
	}

	public String getDescription() {
		return description;
	}
}
