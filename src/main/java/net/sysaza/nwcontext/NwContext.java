package net.sysaza.nwcontext;

import java.util.Locale;

import net.sysaza.utilities.NwConstants;

import org.bson.Document;

/**
 * Who is acting, in which tenant, zone and lifecycle. Database access reads the tenancy from here.
 */
public abstract class NwContext implements AutoCloseable {

	private final String zone;
	private final String tenant;
	private final NwTenantData tenantData;
	private final String lifecycle;
	private final String userId;
	private final String userName;
	private final boolean forceLoglevel;

	protected NwContext(String zone, String tenant, NwTenantData tenantData, String lifecycle, String userId, String userName, boolean forceLoglevel) {
		this.zone = zone;
		this.tenant = tenant;
		this.tenantData = tenantData;
		this.lifecycle = lifecycle;
		this.userId = userId;
		this.userName = userName;
		this.forceLoglevel = forceLoglevel;
	}

	public String getZone() {
		return zone;
	}

	/**
	 * The zone as a document: {"Zone": zone}.
	 */
	public Document getZoneData() {
		return new Document("Zone", zone);
	}

	public Locale getLocale() {
		return NwConstants.DEFAULT_LOCALE;
	}

	/**
	 * The tenant, null for the system context.
	 */
	public String getTenant() {
		return tenant;
	}

	public String getParentTenant() {
		return tenantData.getParentTenant();
	}

	public NwTenantData getTenantData() {
		return tenantData;
	}

	public String getLifecycle() {
		return lifecycle;
	}

	/**
	 * The nwId of the user's record.
	 */
	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isForceLoglevel() {
		return forceLoglevel;
	}

	/**
	 * True for the system context, which has no tenant and no user; tenancy is not applied to it.
	 */
	public abstract boolean isSystemContext();

	@Override
	public void close() {
		// Holds no resources.
	}
}
