package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;

/**
 * Turns a filter document into an SQL condition on the doc column, collecting its values as JDBC
 * parameters. Supports equality, $and, $or, $in, $le, $empty and $notempty; comparisons are typed
 * by the field type map (DATETIME as instants, NUMBER as numerics, TRUEFALSE as jsonb booleans,
 * anything else by jsonb equality or as text).
 */
final class FilterTranslator {

	private static final String TENANT_KEY = "nwTenantStripe";

	private final Map<String, NwDataFieldType> fieldTypeMap;

	FilterTranslator(Map<String, NwDataFieldType> fieldTypeMap) {
		this.fieldTypeMap = fieldTypeMap == null ? Map.of() : fieldTypeMap;
	}

	/**
	 * The filter with the tenancy condition added, unless tenancy is skipped or the context is the system's.
	 */
	static Document withTenancy(NwContext ctx, boolean skipTenancy, Document filter) {
		if (skipTenancy || ctx.isSystemContext()) {
			return filter;
		}
		List<String> tenants = NwDbTenantUtils.buildTenantList(ctx.getTenant(), ctx.getTenantData().getBaseTenant(), ctx.getParentTenant());
		Document tenancy = new Document(TENANT_KEY, new Document("$in", tenants));
		return filter == null ? tenancy : new Document("$and", List.of(filter, tenancy));
	}

	/**
	 * Prepares the statement and binds the parameters in order; SQL failures become DATABASE_ERROR.
	 */
	static PreparedStatement prepare(NwDbConnection connection, String sql, List<Object> params) throws SQLException {
		NwServerLogger.trace(() -> "nwdb: " + sql);
		PreparedStatement statement = connection.getJdbcConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}

	static NwSysException databaseError(SQLException e) {
		return new NwSysException(e, NwSysException.ErrorCode.DATABASE_ERROR, e.getMessage());
	}

	/**
	 * The SQL condition of the filter (TRUE for a null or empty one); its values are appended to params.
	 */
	String translate(Document filter, List<Object> params) {
		if (filter == null || filter.isEmpty()) {
			return "TRUE";
		}
		List<String> conditions = new ArrayList<>();
		for (Map.Entry<String, Object> entry : filter.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("$and".equals(key)) {
				conditions.add(combine(value, " AND ", "TRUE", params));
			} else if ("$or".equals(key)) {
				conditions.add(combine(value, " OR ", "FALSE", params));
			} else if (value instanceof Document operators && isOperatorDocument(operators)) {
				for (Map.Entry<String, Object> operator : operators.entrySet()) {
					conditions.add(operatorCondition(key, operator.getKey(), operator.getValue(), params));
				}
			} else {
				conditions.add(equalsCondition(key, value, params));
			}
		}
		return conditions.size() == 1 ? conditions.get(0) : "(" + String.join(" AND ", conditions) + ")";
	}

	private String combine(Object filters, String joiner, String whenEmpty, List<Object> params) {
		List<String> conditions = new ArrayList<>();
		for (Object filter : (Collection<?>) filters) {
			conditions.add(translate((Document) filter, params));
		}
		return conditions.isEmpty() ? whenEmpty : "(" + String.join(joiner, conditions) + ")";
	}

	private static boolean isOperatorDocument(Document value) {
		return !value.isEmpty() && value.keySet().iterator().next().startsWith("$");
	}

	private String operatorCondition(String key, String operator, Object value, List<Object> params) {
		switch (operator) {
		case "$in":
			Collection<?> values = (Collection<?>) value;
			if (values == null || values.isEmpty()) {
				return "FALSE";
			}
			List<String> conditions = new ArrayList<>();
			for (Object v : values) {
				conditions.add(equalsCondition(key, v, params));
			}
			return "(" + String.join(" OR ", conditions) + ")";
		case "$le":
			return lessOrEqualCondition(key, value, params);
		case "$empty":
			params.add(key);
			params.add(key);
			return "(doc->>? IS NULL OR doc->>? = '')";
		case "$notempty":
			params.add(key);
			params.add(key);
			return "(doc->>? IS NOT NULL AND doc->>? <> '')";
		default:
			throw new IllegalArgumentException("Unsupported filter operator " + operator + " on " + key);
		}
	}

	private String equalsCondition(String key, Object value, List<Object> params) {
		NwDataFieldType type = fieldTypeMap.get(key);
		params.add(key);
		if ("nwId".equals(key)) {
			params.add(String.valueOf(value));
			return "doc->>? = ?";
		}
		if (type == NwDataFieldType.DATETIME) {
			params.add(String.valueOf(value));
			return "NULLIF(doc->>?, '')::timestamptz = ?::timestamptz";
		}
		if (type == NwDataFieldType.NUMBER) {
			params.add(String.valueOf(value));
			return "NULLIF(doc->>?, '')::numeric = ?::numeric";
		}
		if (type == NwDataFieldType.TRUEFALSE && value instanceof String text) {
			value = Boolean.valueOf(text);
		}
		params.add(toJsonValue(value));
		return "doc->? = ?::jsonb";
	}

	private String lessOrEqualCondition(String key, Object value, List<Object> params) {
		NwDataFieldType type = fieldTypeMap.get(key);
		params.add(key);
		params.add(String.valueOf(value));
		if (type == NwDataFieldType.DATETIME) {
			return "NULLIF(doc->>?, '')::timestamptz <= ?::timestamptz";
		}
		if (type == NwDataFieldType.NUMBER) {
			return "NULLIF(doc->>?, '')::numeric <= ?::numeric";
		}
		return "doc->>? <= ?";
	}

	/**
	 * The JSON text of a single value, written by the same codec as Document.toJson().
	 */
	private static String toJsonValue(Object value) {
		String json = new Document("v", value).toJson();
		// json is {"v": <value>}: keep what follows the first colon, without the closing brace.
		return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
	}
}
