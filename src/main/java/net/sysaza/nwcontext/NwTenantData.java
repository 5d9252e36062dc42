package net.sysaza.nwcontext;

import org.bson.Document;

/**
 * Values of the tenant's record in the Tenants table; all null when there is none.
 */
public class NwTenantData {

	private final String defaultTimeZone;
	private final String baseTenant;
	private final String parentTenant;

	/**
	 * @param tenantRecord the Tenants record, or null when there is none
	 */
	NwTenantData(Document tenantRecord) {
		Document record = tenantRecord == null ? new Document() : tenantRecord;
		this.defaultTimeZone = record.getString("DefaultTimeZone");
		this.baseTenant = record.getString("BaseTenant");
		this.parentTenant = record.getString("ParentTenant");
	}

	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	public String getBaseTenant() {
		return baseTenant;
	}

	public String getParentTenant() {
		return parentTenant;
	}
}
