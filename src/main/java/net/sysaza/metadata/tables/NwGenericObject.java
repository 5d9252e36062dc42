package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Base of stored records: the record id, tenant stripe and last-modified data every record
 * document holds.
 */
@NwDataEnabled
public class NwGenericObject {

	@NwDataField(key = "nwId", type = NwDataFieldType.TEXT, nullable = true)
	private String nwId;

	@NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT, nullable = true)
	private String tenantStripe;

	@NwDataField(key = "nwLastModifiedDate", type = NwDataFieldType.DATETIME, nullable = true)
	private String lastModifiedDate;

	@NwDataField(key = "nwLastModifiedByUser", type = NwDataFieldType.TEXT, nullable = true)
	private String lastModifiedByUser;

	public NwGenericObject() {
	}

	public String getNwId() {
		return nwId;
	}

	public String getTenantStripe() {
		return tenantStripe;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getLastModifiedByUser() {
		return lastModifiedByUser;
	}

	/**
	 * Sets the id and last-modified data after the record was stored.
	 */
	protected void refreshFields(String nwId, String lastModifiedDate, String lastModifiedByUser) {
		this.nwId = nwId;
		this.lastModifiedDate = lastModifiedDate;
		this.lastModifiedByUser = lastModifiedByUser;
	}
}
