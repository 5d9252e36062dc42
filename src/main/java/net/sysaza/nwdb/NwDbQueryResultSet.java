package net.sysaza.nwdb;

import org.bson.Document;

/**
 * The records a query returned, in order.
 */
public interface NwDbQueryResultSet extends AutoCloseable {

	boolean hasNext();

	Document next();

	/**
	 * The number of records the query matched (with paging, the number returned).
	 */
	long getTotalRecordCount();

	@Override
	void close();
}
