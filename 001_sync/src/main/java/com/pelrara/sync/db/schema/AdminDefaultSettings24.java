/*
 * Adds the INTEGER column DEVPANDROIDPWMINLCASE, default 0, to the defaultsettings table with one
 * ALTER TABLE statement run through the inherited executeStatement. Each static entry point builds
 * a fresh instance and returns whatever executeStatement reports. The migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executor first and reset it
 * afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings24 extends AbstractUpdateStatement {
	/**
	 * The same text serves every database type, so getSqlString has no dialect checks; rows
	 * inserted later without this column get 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWMINLCASE INTEGER DEFAULT 0";

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings24 stmt = new AdminDefaultSettings24();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Set before the try, so the finally below resets the thread's default even when the ALTER
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings24 stmt = new AdminDefaultSettings24();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Same statement, with the filter handed on to executeStatement together with the flags.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings24 stmt = new AdminDefaultSettings24();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings24 stmt = new AdminDefaultSettings24();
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
