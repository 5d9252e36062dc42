package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A row of a composition's event notifications: which job event notifies which user.
 */
@NwDataEnabled
public class BatchJobEventNotification {

	@NwDataField(key = "JobEventNotificationEvent", type = NwDataFieldType.TEXT, nullable = true)
	private String event;

	@NwDataField(key = "JobEventNotificationUser", type = NwDataFieldType.TEXT, nullable = true)
	private String user;
}
