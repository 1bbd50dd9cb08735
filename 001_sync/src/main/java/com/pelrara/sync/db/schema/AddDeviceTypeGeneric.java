/*
 * Adds the column TS_DEVICE_TYPE_GENERIC to ts_sync_timestamp as a non-null integer defaulting to
 * 0. Each static entry point builds a fresh instance and runs it through the inherited
 * executeStatement, which reads getSqlString and calls setParameters. The enterprise-migration
 * forms put an EnterpriseMigrationStatementExecutor in place as the thread default for the call
 * and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddDeviceTypeGeneric extends AbstractUpdateStatement {
	/**
	 * NOT NULL together with DEFAULT 0 gives rows already in the table the value 0 rather than
	 * breaking the NOT NULL rule when the column is added.
	 */
	private static final String s_SQL = "ALTER TABLE ts_sync_timestamp ADD TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0";

	/**
	 * The DDL has no placeholders, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AddDeviceTypeGeneric stmt = new AddDeviceTypeGeneric();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceTypeGeneric stmt = new AddDeviceTypeGeneric();
		int ret;
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			// In finally so the thread default is restored even when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		AddDeviceTypeGeneric stmt = new AddDeviceTypeGeneric();
		// Passes the filter through with the same flags as the no-argument execute.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddDeviceTypeGeneric stmt = new AddDeviceTypeGeneric();
		int ret;
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
