/*
 * Prepares an insert of one record into the shared nw_records table. At build time the record gets
 * a random UUID as nwId, the context's tenant as its stripe, and the current time and user name as
 * last-modified data. The returned statement runs later on a given connection and reports that
 * nwId.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;

/**
 * Builds the insert of a new record: a random nwId, the context's tenant as its stripe and the
 * last-modified fields are set on a copy of the document.
 */
public class NwDbInsertStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> table;
	private final Document doc;

	public NwDbInsertStatementLowLevelBuilder(NwContext ctx, Map.Entry<String, BdmType> table, Document doc) {
		this.ctx = ctx;
		this.table = table;
		this.doc = doc;
	}

	public NwDbInsertStatement build() {
		String nwId = UUID.randomUUID().toString();
		// Copying keeps the caller's document free of the four added keys; any of those keys it
		// already held are overwritten in the copy.
		Document record = new Document(doc);
		record.put("nwId", nwId);
		record.put("nwTenantStripe", ctx.getTenant());
		record.put("nwLastModifiedDate", NwDateUtils.toISODateTimeNow());
		record.put("nwLastModifiedByUser", ctx.getUserName());

		// The values bind in this order to table_name, nw_id and doc, and the doc text is cast to
		// jsonb.
		List<Object> params = List.of(table.getKey(), nwId, record.toJson());
		NwDbInsertResult result = () -> nwId;
		return connection -> {
			try (PreparedStatement statement = FilterTranslator.prepare(connection, "INSERT INTO nw_records (table_name, nw_id, doc) VALUES (?, ?, ?::jsonb)", params)) {
				statement.executeUpdate();
			} catch (SQLException e) {
				throw FilterTranslator.databaseError(e);
			}
			return result;
		};
	}
}
