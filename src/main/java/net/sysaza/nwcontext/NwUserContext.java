package net.sysaza.nwcontext;

/**
 * The context of a signed-in user in a tenant; built by NwUserContextBuilder.
 */
public class NwUserContext extends NwContext {

	NwUserContext(String zone, String tenant, NwTenantData tenantData, String lifecycle, String userId, String userName, boolean forceLoglevel) {
		super(zone, tenant, tenantData, lifecycle, userId, userName, forceLoglevel);
	}

	@Override
	public boolean isSystemContext() {
		return false;
	}
}
