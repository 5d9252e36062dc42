/*
 * Holds the filter document that NwFetch passes to the query builder as its filter criteria.
 */
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

/**
 * The filter of an NwFetch.
 */
public class QueryGenerator {

	private final Document filter;

	public QueryGenerator(NwContext ctx, Document filter) {
		this.filter = filter;
	}

	public Document getFilter() {
		return filter;
	}
}
