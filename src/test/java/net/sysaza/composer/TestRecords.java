package net.sysaza.composer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * Test records in the schema jc_test (the build points DbUrl at it): empties it, seeds logical
 * tables and reads them back with plain JDBC.
 */
public final class TestRecords {

	private TestRecords() {
	}

	/**
	 * Empties every logical table, clears the settings a test may have set and seeds the records
	 * most tests share: server "local" with zone1, tenant acme (New York), users u1 jdoe (active),
	 * u2 olduser (inactive, delegate u1) and u3 stranger (tenant globex), and one record per lookup
	 * the action types make.
	 */
	public static void reset() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			connection.createStatement().execute("CREATE SCHEMA IF NOT EXISTS jc_test");
		}
		try (NwContext ctx = NwSystemContext.getSysCtx(); NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			connection.getJdbcConnection().createStatement().execute("DELETE FROM nw_records");
			connection.commit();
		}
		for (String key : List.of("ServerId", "LocalRunId", "MaxCompositionsToSubmitAtOnce")) {
			System.clearProperty(key);
		}
		ConfigProperties.setShutdownMode(false);
		seed("CloudServers", "{nwId: 's1', ServerId: 'local', ServerZones: ['zone1']}");
		seed("Tenants", "{nwId: 't1', TenantId: 'acme', DefaultTimeZone: 'America/New_York'}");
		seed("Users", "{nwId: 'u1', nwTenantStripe: 'acme', UserName: 'jdoe', Active: true}");
		seed("Users", "{nwId: 'u2', nwTenantStripe: 'acme', UserName: 'olduser', Active: false, DeactivationDelegate: 'u1'}");
		seed("Users", "{nwId: 'u3', nwTenantStripe: 'globex', UserName: 'stranger', Active: true}");
		seed("DataExports", "{nwId: 'exp1', nwTenantStripe: 'acme', DataExportName: 'Orders'}");
		seed("DataImports", "{nwId: 'imp1', nwTenantStripe: 'acme', DataImportName: 'Prices'}");
		seed("LogicBlocks", "{nwId: 'lb1', nwTenantStripe: 'acme', LogicBlockName: 'Recalc', TableSchema: 'Orders'}");
		seed("TableProcessors", "{nwId: 'tp1', nwTenantStripe: 'acme', TableName: 'Orders', HeaderDetail: false}");
		seed("Orders", "{nwId: 'order1', nwTenantStripe: 'acme'}");
		seed("Applications", "{nwId: 'app1', nwTenantStripe: 'acme', AppName: 'Sales', TableSchema: 'SalesVersions'}");
		seed("SalesVersions", "{nwId: 'sv1', nwTenantStripe: 'acme', ReportVersion: 'Q4', Region: 'East'}");
	}

	/**
	 * Stores a record, given as JSON, in the logical table.
	 */
	public static void seed(String table, String json) throws Exception {
		Document doc = Document.parse(json);
		try (NwContext ctx = NwSystemContext.getSysCtx(); NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			PreparedStatement insert = connection.getJdbcConnection().prepareStatement("INSERT INTO nw_records (table_name, nw_id, doc) VALUES (?, ?, ?::jsonb)");
			insert.setString(1, table);
			insert.setString(2, doc.getString("nwId"));
			insert.setString(3, doc.toJson());
			insert.execute();
			connection.commit();
		}
	}

	/**
	 * Returns the records of the logical table in the order they were stored.
	 */
	public static List<Document> records(String table) throws Exception {
		List<Document> docs = new ArrayList<>();
		try (NwContext ctx = NwSystemContext.getSysCtx(); NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			PreparedStatement select = connection.getJdbcConnection().prepareStatement("SELECT doc FROM nw_records WHERE table_name = ? ORDER BY ctid");
			select.setString(1, table);
			ResultSet rows = select.executeQuery();
			while (rows.next()) {
				docs.add(Document.parse(rows.getString(1)));
			}
		}
		return docs;
	}
}
