/*
 * Adds the INTEGER column DEVPANDROIDPWMINNUMERIC, default 0, to defaultsettings by running one
 * ALTER TABLE through the inherited executeStatement. Every static entry point constructs its own
 * instance and returns the int from executeStatement. The migration entry points put an
 * EnterpriseMigrationStatementExecutor in place as the thread's default executor and reset it when
 * the call ends.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings26 extends AbstractUpdateStatement {
	/**
	 * Used as-is for every database; new rows that leave the column out get 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWMINNUMERIC INTEGER DEFAULT 0";

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings26 stmt = new AdminDefaultSettings26();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Made the thread default before the try, so the reset in finally always runs once it is
		// set.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings26 stmt = new AdminDefaultSettings26();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Forwards the filter to executeStatement, keeping the flags of the plain execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings26 stmt = new AdminDefaultSettings26();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings26 stmt = new AdminDefaultSettings26();
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
