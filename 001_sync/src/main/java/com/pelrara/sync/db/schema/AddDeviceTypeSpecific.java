/*
 * Adds the column TS_DEVICE_TYPE_SPECIFIC to ts_sync_timestamp as a non-null integer defaulting to
 * 0. Each static entry point creates a fresh instance and runs it through the inherited
 * executeStatement, which reads getSqlString and calls setParameters. The enterprise-migration
 * forms make an EnterpriseMigrationStatementExecutor the thread default for the call and reset it
 * in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddDeviceTypeSpecific extends AbstractUpdateStatement {
	/**
	 * DEFAULT 0 alongside NOT NULL gives rows already in the table the value 0, so adding the
	 * column does not break the NOT NULL rule.
	 */
	private static final String s_SQL = "ALTER TABLE ts_sync_timestamp ADD TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0";

	/**
	 * No placeholders in the DDL, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AddDeviceTypeSpecific stmt = new AddDeviceTypeSpecific();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceTypeSpecific stmt = new AddDeviceTypeSpecific();
		int ret;
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			// Reset in finally so the migration executer does not stay on the thread after this
			// call, even on failure.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		AddDeviceTypeSpecific stmt = new AddDeviceTypeSpecific();
		// The filter reaches executeStatement with the same flags as the no-argument execute.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceTypeSpecific stmt = new AddDeviceTypeSpecific();
		int ret;
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
