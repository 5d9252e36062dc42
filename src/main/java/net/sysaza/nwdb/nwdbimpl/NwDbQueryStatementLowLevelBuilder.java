/*
 * Builds one SELECT over the shared nw_records table, where each row pairs a logical table name
 * with its record as a jsonb doc. build() fixes the SQL text and a positional parameter list in
 * placeholder order: count keys, then table name, then filter values with the tenancy condition
 * added, then limit and offset. The returned statement reads every row into memory on execute, as
 * count documents or as parsed documents projected to the plain fields.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * Builds a query on one logical table: filter, field types, tenancy, locking, paging and fields.
 * Fields are plain keys (the returned documents hold only those keys) or "@count:key", which
 * returns one document {"key_count": count as a Double}.
 */
public class NwDbQueryStatementLowLevelBuilder {

	private static final String COUNT_PREFIX = "@count:";

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> table;
	private Document filterCriteria;
	private Map<String, NwDataFieldType> fieldTypeMap;
	private boolean skipTenancy;
	private boolean forUpdate;
	private boolean skipLocked;
	private Paging paging;
	private List<String> fields;

	public NwDbQueryStatementLowLevelBuilder(NwContext ctx, Map.Entry<String, BdmType> table) {
		this.ctx = ctx;
		this.table = table;
	}

	public NwDbQueryStatementLowLevelBuilder setFilterCriteria(Document filterCriteria) {
		this.filterCriteria = filterCriteria;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(Map<String, NwDataFieldType> fieldTypeMap) {
		this.fieldTypeMap = fieldTypeMap;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	/**
	 * Accepted for compatibility; results are always read in full.
	 */
	public NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setSkipLocked(boolean skipLocked) {
		this.skipLocked = skipLocked;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setPaging(Paging paging) {
		this.paging = paging;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	/**
	 * Builds the SQL and its parameters; the statement can be executed on any connection.
	 */
	public NwDbQueryStatement build() {
		// Values must be added in the order their placeholders appear, so the count placeholders
		// in the SELECT list go in before the table name.
		List<Object> params = new ArrayList<>();
		List<String> countKeys = new ArrayList<>();
		List<String> plainFields = new ArrayList<>();
		if (fields != null) {
			for (String field : fields) {
				// Example: fields ["@count:Status", "Name"] give countKeys [Status] and
				// plainFields [Name]; once a count is present the rows are count documents and
				// Name is not used.
				if (field.startsWith(COUNT_PREFIX)) {
					countKeys.add(field.substring(COUNT_PREFIX.length()));
				} else {
					plainFields.add(field);
				}
			}
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		if (countKeys.isEmpty()) {
			sql.append("doc::text");
		} else {
			for (int i = 0; i < countKeys.size(); i++) {
				// With no GROUP BY the aggregate yields one row, and count(doc->>?) counts the
				// rows whose value for that key is not null.
				sql.append(i == 0 ? "" : ", ").append("count(doc->>?)");
				params.add(countKeys.get(i));
			}
		}
		sql.append(" FROM nw_records WHERE table_name = ? AND ");
		params.add(table.getKey());
		// Tenancy is joined after the caller's filter inside $and, so its $in values take
		// parameters after the filter's own values.
		sql.append(new FilterTranslator(fieldTypeMap).translate(FilterTranslator.withTenancy(ctx, skipTenancy, filterCriteria), params));
		if (paging != null) {
			// LIMIT and OFFSET are bound after every filter value, matching their place at the end
			// of the SQL.
			sql.append(" LIMIT ? OFFSET ?");
			params.add(paging.limit);
			params.add(paging.offset);
		}
		if (forUpdate) {
			sql.append(" FOR UPDATE");
			// SKIP LOCKED is appended only together with FOR UPDATE; skipLocked alone changes
			// nothing.
			if (skipLocked) {
				sql.append(" SKIP LOCKED");
			}
		}

		String statementSql = sql.toString();
		return connection -> {
			List<Document> rows = new ArrayList<>();
			try (PreparedStatement statement = FilterTranslator.prepare(connection, statementSql, params); ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					if (!countKeys.isEmpty()) {
						Document counts = new Document();
						for (int i = 0; i < countKeys.size(); i++) {
							// Counts are stored as Double; three matching rows for Status give
							// {"Status_count": 3.0}.
							counts.put(countKeys.get(i) + "_count", (double) resultSet.getLong(i + 1));
						}
						rows.add(counts);
					} else {
						// doc::text is parsed back into a Document, then trimmed to the requested
						// keys.
						rows.add(project(Document.parse(resultSet.getString(1)), plainFields));
					}
				}
			} catch (SQLException e) {
				throw FilterTranslator.databaseError(e);
			}
			// Every row is read before this returns, so the JDBC statement and result set are
			// already closed when the caller iterates.
			return new ListResultSet(rows);
		};
	}

	/**
	 * The document reduced to the given keys, or whole when none are given.
	 */
	private static Document project(Document doc, List<String> keys) {
		if (keys.isEmpty()) {
			return doc;
		}
		Document projected = new Document();
		for (String key : keys) {
			// Keys the record lacks are left out rather than set to null.
			if (doc.containsKey(key)) {
				projected.put(key, doc.get(key));
			}
		}
		return projected;
	}

	/**
	 * A result set over rows already read.
	 */
	private static final class ListResultSet implements NwDbQueryResultSet {

		private final List<Document> rows;
		private final Iterator<Document> iterator;

		ListResultSet(List<Document> rows) {
			this.rows = rows;
			this.iterator = rows.iterator();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Document next() {
			return iterator.next();
		}

		@Override
		public long getTotalRecordCount() {
			// This is the number of rows read, so after LIMIT it is the page size, not the full
			// match count.
			return rows.size();
		}

		@Override
		public void close() {
			// The rows are already read.
		}
	}
}
