package net.sysaza.nwcontext;

/**
 * The server's own context: no tenant and no user, so tenancy is not applied to its queries.
 */
public class NwSystemContext extends NwContext {

	private NwSystemContext() {
		super(null, null, new NwTenantData(null), null, null, null, false);
	}

	public static NwContext getSysCtx() {
		return new NwSystemContext();
	}

	@Override
	public boolean isSystemContext() {
		return true;
	}
}
