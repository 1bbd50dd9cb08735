/*
 * Adds the INTEGER column DEVPANDROIDPWNONLETTERS, default 0, to defaultsettings through a single
 * fixed ALTER TABLE run by the inherited executeStatement. The static methods each create a new
 * instance and return the result of executeStatement. In the migration methods an
 * EnterpriseMigrationStatementExecutor is the thread's default executor only while the statement
 * runs.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings25 extends AbstractUpdateStatement {
	/**
	 * One dialect-free statement, returned unchanged by getSqlString; later inserts that omit the
	 * column store 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWNONLETTERS INTEGER DEFAULT 0";

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings25 stmt = new AdminDefaultSettings25();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Installed ahead of the try; the finally clears it whether executeStatement returns or
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings25 stmt = new AdminDefaultSettings25();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Passes the filter through to executeStatement along with the same flags as execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings25 stmt = new AdminDefaultSettings25();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings25 stmt = new AdminDefaultSettings25();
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
