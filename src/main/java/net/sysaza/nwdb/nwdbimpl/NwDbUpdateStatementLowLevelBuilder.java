package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;

/**
 * Builds the update of one record by nwId: the document's keys are set on the stored record, along
 * with the last-modified fields; a key whose value is null is removed from it, so it reads as
 * unset. Tenancy applies unless skipped.
 */
public class NwDbUpdateStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> table;
	private final Document doc;
	private String nwId;
	private boolean skipTenancy;

	public NwDbUpdateStatementLowLevelBuilder(NwContext ctx, Map.Entry<String, BdmType> table, Document doc) {
		this.ctx = ctx;
		this.table = table;
		this.doc = doc;
	}

	public NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(String nwId) {
		this.nwId = nwId;
		return this;
	}

	public NwDbUpdateStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	public NwDbUpdateStatement build() {
		Document changes = new Document(doc);
		changes.put("nwLastModifiedDate", NwDateUtils.toISODateTimeNow());
		changes.put("nwLastModifiedByUser", ctx.getUserName());
		List<String> cleared = new ArrayList<>();
		changes.forEach((key, value) -> {
			if (value == null) {
				cleared.add(key);
			}
		});
		changes.keySet().removeAll(cleared);

		List<Object> params = new ArrayList<>();
		params.add(changes.toJson());
		params.add(cleared.toArray(new String[0]));
		params.add(table.getKey());
		params.add(nwId);
		String sql = "UPDATE nw_records SET doc = (doc || ?::jsonb) - ?::text[] WHERE table_name = ? AND nw_id = ? AND "
				+ new FilterTranslator(null).translate(FilterTranslator.withTenancy(ctx, skipTenancy, null), params);
		return connection -> {
			try (PreparedStatement statement = FilterTranslator.prepare(connection, sql, params)) {
				statement.executeUpdate();
			} catch (SQLException e) {
				throw FilterTranslator.databaseError(e);
			}
		};
	}
}
