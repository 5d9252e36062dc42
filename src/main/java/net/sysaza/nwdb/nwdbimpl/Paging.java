package net.sysaza.nwdb.nwdbimpl;

/**
 * LIMIT and OFFSET of a query.
 */
public class Paging {

	public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

	final int limit;
	final int offset;

	public Paging(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}
}
