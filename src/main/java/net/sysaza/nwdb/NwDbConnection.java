package net.sysaza.nwdb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;

/**
 * A JDBC connection to the platform database (autocommit off) with the context it acts for.
 * Closing it rolls back whatever was not committed.
 */
public class NwDbConnection implements AutoCloseable {

	private static final Object SCHEMA_LOCK = new Object();
	private static boolean schemaApplied = false;

	private final NwContext ctx;
	private final Connection jdbcConnection;

	private NwDbConnection(NwContext ctx, Connection jdbcConnection) {
		this.ctx = ctx;
		this.jdbcConnection = jdbcConnection;
	}

	public static NwDbConnection getConnection(NwContext ctx, BdmType bdmType) throws NwException {
		return getConnection(ctx, bdmType, ctx.getZoneData());
	}

	/**
	 * Every BdmType and zone live in the one database, so bdmType and zoneData do not change the target.
	 */
	public static NwDbConnection getConnection(NwContext ctx, BdmType bdmType, Document zoneData) throws NwException {
		try {
			Connection connection = DriverManager.getConnection(ConfigProperties.getProperty(String.class, "DbUrl", "jdbc:postgresql://127.0.0.1:5432/test"),
					ConfigProperties.getProperty(String.class, "DbUser", "postgres"), ConfigProperties.getProperty(String.class, "DbPassword", ""));
			connection.setAutoCommit(false);
			applySchemaOnce(connection);
			return new NwDbConnection(ctx, connection);
		} catch (SQLException e) {
			throw new NwSysException(e, NwSysException.ErrorCode.DATABASE_ERROR, e.getMessage());
		}
	}

	/**
	 * Runs schema.sql on the first connection of this JVM.
	 */
	private static void applySchemaOnce(Connection connection) throws SQLException {
		synchronized (SCHEMA_LOCK) {
			if (schemaApplied) {
				return;
			}
			String schema;
			try (InputStream in = NwDbConnection.class.getResourceAsStream("/schema.sql")) {
				schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new SQLException("Cannot read schema.sql: " + e.getMessage(), e);
			}
			try (Statement statement = connection.createStatement()) {
				statement.execute(schema);
			}
			connection.commit();
			schemaApplied = true;
		}
	}

	public NwContext getCtx() {
		return ctx;
	}

	public Connection getJdbcConnection() {
		return jdbcConnection;
	}

	public void commit() throws NwException {
		try {
			jdbcConnection.commit();
		} catch (SQLException e) {
			throw new NwSysException(e, NwSysException.ErrorCode.DATABASE_ERROR, e.getMessage());
		}
	}

	/**
	 * Rolls back what was not committed and closes the JDBC connection.
	 */
	@Override
	public void close() {
		try {
			jdbcConnection.rollback();
			jdbcConnection.close();
		} catch (SQLException e) {
			NwServerLogger.error("Closing a database connection failed", e);
		}
	}
}
