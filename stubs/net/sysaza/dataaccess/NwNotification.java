// Stands in for the platform's notification object; it is not the real one.
package net.sysaza.dataaccess;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A notification to a user, stored as a Notifications record.
 */
@NwDataEnabled
public class NwNotification {

	@NwDataField(key = "Category", type = NwDataFieldType.TEXT, nullable = true)
	private String category;

	@NwDataField(key = "Source", type = NwDataFieldType.TEXT, nullable = true)
	private String source;

	@NwDataField(key = "MessageStatus", type = NwDataFieldType.TEXT, nullable = true)
	private String messageStatus;

	@NwDataField(key = "NotificationType", type = NwDataFieldType.TEXT, nullable = true)
	private String notificationType;

	@NwDataField(key = "Message", type = NwDataFieldType.TEXT, nullable = true)
	private String message;

	@NwDataField(key = "MessageDetails", type = NwDataFieldType.TEXT, nullable = true)
	private String messageDetails;

	@NwDataField(key = "TenantId", type = NwDataFieldType.TEXT, nullable = true)
	private String tenantId;

	@NwDataField(key = "UserName", type = NwDataFieldType.TEXT, nullable = true)
	private String userName;

	@NwDataField(key = "Link", type = NwDataFieldType.TEXT, nullable = true)
	private String link;

	public NwNotification(String category, String source) {
		this.category = category;
		this.source = source;
	}

	public NwNotification setMessageStatus(String messageStatus) {
		this.messageStatus = messageStatus;
		return this;
	}

	public NwNotification setNotificationType(String notificationType) {
		this.notificationType = notificationType;
		return this;
	}

	public NwNotification setMessage(String message) {
		this.message = message;
		return this;
	}

	public NwNotification setMessageDetails(String messageDetails) {
		this.messageDetails = messageDetails;
		return this;
	}

	public NwNotification setTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	public NwNotification setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public NwNotification setLink(String link) {
		this.link = link;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public String getTenantId() {
		return tenantId;
	}
}
