package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tenancy helpers.
 */
public final class NwDbTenantUtils {

	private NwDbTenantUtils() {
	}

	/**
	 * The non-empty tenants among the three, in this order, without duplicates.
	 */
	public static List<String> buildTenantList(String tenant, String baseTenant, String parentTenant) {
		Set<String> tenants = new LinkedHashSet<>();
		for (String t : new String[] { tenant, baseTenant, parentTenant }) {
			if (StringUtils.isNotEmpty(t)) {
				tenants.add(t);
			}
		}
		return new ArrayList<>(tenants);
	}
}
