package net.sysaza.nwcontext;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Builds the context of a user from the user's record; the tenant defaults to the user's own.
 */
public class NwUserContextBuilder {

	private final String userName;
	private String zone;
	private String tenant;
	private String lifecycle;
	private boolean forceLoglevel;

	public NwUserContextBuilder(String userName) {
		this.userName = userName;
	}

	public NwUserContextBuilder setZone(String zone) {
		this.zone = zone;
		return this;
	}

	public NwUserContextBuilder setTenant(String tenant) {
		this.tenant = tenant;
		return this;
	}

	public NwUserContextBuilder setLifecycle(String lifecycle) {
		this.lifecycle = lifecycle;
		return this;
	}

	public NwUserContextBuilder setForceLoglevel(boolean forceLoglevel) {
		this.forceLoglevel = forceLoglevel;
		return this;
	}

	/**
	 * Looks the user up and reads the tenant's data.
	 *
	 * @throws NwException when the user does not exist or the database fails
	 */
	public NwUserContext build() throws NwException {
		Document userRecord = AuthenticationHandler.getUserRecord(userName);
		String contextTenant = StringUtils.isEmpty(tenant) ? userRecord.getString("nwTenantStripe") : tenant;
		return new NwUserContext(zone, contextTenant, readTenantData(contextTenant), lifecycle, userRecord.getString("nwId"), userName, forceLoglevel);
	}

	/**
	 * Reads the Tenants record of the tenant with the system context.
	 */
	private static NwTenantData readTenantData(String tenantId) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx(); NwFetch fetch = new NwFetch(sysCtx, "Tenants")) {
			fetch.setQuery(new QueryGenerator(sysCtx, new Document("TenantId", tenantId)));
			fetch.fetch();
			return new NwTenantData(fetch.getjsonData());
		}
	}
}
