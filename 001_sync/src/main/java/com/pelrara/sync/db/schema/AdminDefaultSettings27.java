/*
 * Adds the INTEGER column DEVPANDROIDPWMINSYMBOLS, default 0, to defaultsettings with a fixed
 * ALTER TABLE run through the inherited executeStatement. Each static method makes a new instance
 * and returns executeStatement's result. The two migration methods set an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for the duration of the
 * call and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings27 extends AbstractUpdateStatement {
	/**
	 * A single text for all databases, so getSqlString returns it without checks; later inserts
	 * omitting the column get 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDPWMINSYMBOLS INTEGER DEFAULT 0";

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings27 stmt = new AdminDefaultSettings27();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException{
		// Set outside the try; the finally below undoes it even if executing the ALTER throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings27 stmt = new AdminDefaultSettings27();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The filter is passed on to executeStatement with the same flags as execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings27 stmt = new AdminDefaultSettings27();
		return stmt.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings27 stmt = new AdminDefaultSettings27();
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
