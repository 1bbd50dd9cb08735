/*
 * Adds the INTEGER column DEVPANDROIDPWMINUCASE, default 0, to defaultsettings through one ALTER
 * TABLE executed by the inherited executeStatement. The static methods create a fresh instance
 * each time and return executeStatement's int. In the migration methods the thread uses an
 * EnterpriseMigrationStatementExecutor as its default executor only until the finally resets it.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings28 extends AbstractUpdateStatement {
	/**
	 * The same for every database type; rows inserted without this column get 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWMINUCASE INTEGER DEFAULT 0";

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings28 stmt = new AdminDefaultSettings28();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Set just before the try so that the reset in finally is guaranteed to follow.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings28 stmt = new AdminDefaultSettings28();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Hands the filter to executeStatement along with the plain execute() flags.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings28 stmt = new AdminDefaultSettings28();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings28 stmt = new AdminDefaultSettings28();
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
