package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;

import org.bson.Document;

/**
 * A query on a logical table named by its name alone, with tenancy applied and untyped comparisons.
 */
public class NwDbQueryStatementHighLevelBuilder {

	private final NwDbQueryStatementLowLevelBuilder builder;

	public NwDbQueryStatementHighLevelBuilder(NwContext ctx, String tableName) {
		// Every BdmType lives in the one database, so the table name alone selects the records.
		this.builder = new NwDbQueryStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(tableName, BdmType.CLOUDCOREADMIN));
	}

	public NwDbQueryStatementHighLevelBuilder setFilterCriteria(Document filterCriteria) {
		builder.setFilterCriteria(filterCriteria);
		return this;
	}

	public NwDbQueryStatementHighLevelBuilder setPaging(Paging paging) {
		builder.setPaging(paging);
		return this;
	}

	public NwDbQueryStatement build() {
		return builder.build();
	}
}
