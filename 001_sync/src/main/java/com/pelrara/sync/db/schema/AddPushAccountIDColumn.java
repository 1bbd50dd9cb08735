/*
 * Adds a TS_ACCOUNT_ID BIGINT column to the PUSH table. The class is a schema-update statement
 * with fixed SQL and no bound parameters. Each static helper builds a fresh instance and runs it
 * through the inherited executeStatement, optionally passing an ISQLExceptionFilter. The
 * enterprise-migration helpers first install an EnterpriseMigrationStatementExecutor as the
 * thread's default executor, and they reset that default whether or not the run succeeds.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddPushAccountIDColumn extends AbstractUpdateStatement
{
	/**
	 * Because of NOT NULL with DEFAULT 0, the column can be added to a table that already holds
	 * rows, and each of those rows gets 0.
	 */
	private final static String s_SQL =
		"ALTER TABLE PUSH ADD TS_ACCOUNT_ID BIGINT NOT NULL DEFAULT 0";

	@Override
	public String getSqlString() { return s_SQL; }

	/**
	 * The body is empty because the SQL has no placeholders to bind.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException { }
	
	public static int execute() throws PersistenceException {
		AddPushAccountIDColumn stmt = new AddPushAccountIDColumn();
		return stmt.executeStatement(false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddPushAccountIDColumn stmt = new AddPushAccountIDColumn();
		int ret = 0;
		
		try {
			// The second flag is false here, while the other three helpers pass true.
			ret = stmt.executeStatement(false, false);
		}
		finally {
			// The reset is in a finally block so the thread does not keep the migration executor
			// when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AddPushAccountIDColumn stmt = new AddPushAccountIDColumn();
		return stmt.executeStatement(filter, false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddPushAccountIDColumn stmt = new AddPushAccountIDColumn();
		int ret = 0;
		try {
			ret = stmt.executeStatement(filter, false, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

}
