package net.sysaza.dataaccess;

/**
 * The platform databases a logical table belongs to. Both live in the one PostgreSQL database.
 */
public enum BdmType {
	CLOUDCOREADMIN, CLOUDAUTH
}
