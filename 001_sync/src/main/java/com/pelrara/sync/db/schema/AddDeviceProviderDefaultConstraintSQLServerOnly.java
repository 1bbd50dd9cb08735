/*
 * Adds the default constraint DF__DEVICE__DEVICE_P to the DEVICE_PROVIDER column of the device
 * table, using the ADD CONSTRAINT ... DEFAULT ... FOR form of SQL Server. Each static entry point
 * creates a fresh instance and hands it to the inherited executeStatement, which reads
 * getSqlString and calls setParameters. The enterprise-migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default executer and reset it in finally
 * once the statement has run.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddDeviceProviderDefaultConstraintSQLServerOnly extends
		AbstractUpdateStatement {
	/**
	 * One fixed text with no per-database branch, so it relies on being run against SQL Server.
	 */
	private static final String s_SQL = "ALTER TABLE device ADD CONSTRAINT DF__DEVICE__DEVICE_P DEFAULT''FOR DEVICE_PROVIDER";

	/**
	 * Nothing to bind, since the DDL has no placeholders.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AddDeviceProviderDefaultConstraintSQLServerOnly stmt = new AddDeviceProviderDefaultConstraintSQLServerOnly();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceProviderDefaultConstraintSQLServerOnly stmt = new AddDeviceProviderDefaultConstraintSQLServerOnly();
		int ret;
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			// Reset in finally so later statements on this thread go back to the normal executer
			// even after a failure.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		AddDeviceProviderDefaultConstraintSQLServerOnly stmt = new AddDeviceProviderDefaultConstraintSQLServerOnly();
		// The filter is handed to executeStatement; the two flags match the no-argument execute.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceProviderDefaultConstraintSQLServerOnly stmt = new AddDeviceProviderDefaultConstraintSQLServerOnly();
		int ret;
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
