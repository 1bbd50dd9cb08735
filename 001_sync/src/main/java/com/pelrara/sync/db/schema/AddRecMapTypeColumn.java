/*
 * Adds a nullable TS_TYPE_FIELD_ID BIGINT column with no default to TS_RECORD_MAPPING. The
 * statement has constant SQL and binds nothing. Static helpers create an instance and run it
 * through the inherited executeStatement, with an optional ISQLExceptionFilter. The
 * enterprise-migration helpers set an EnterpriseMigrationStatementExecutor as the thread default
 * before building the statement and always reset it after the run.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * With no DEFAULT clause, an insert that leaves TS_TYPE_FIELD_ID out gets NULL.
 */
public final class AddRecMapTypeColumn extends AbstractUpdateStatement
{
	// the column is added without a NOT NULL constraint
	private final static String s_SQL = 
		"ALTER TABLE TS_RECORD_MAPPING ADD TS_TYPE_FIELD_ID BIGINT";

	@Override
	public String getSqlString() { return s_SQL; }

	/**
	 * The body is empty because there are no parameters to set.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException { }
	
	public static int execute() throws PersistenceException {
		AddRecMapTypeColumn stmt = new AddRecMapTypeColumn();
		return stmt.executeStatement(false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddRecMapTypeColumn stmt = new AddRecMapTypeColumn();
		int ret = 0;
		
		try {
			// The second flag is false only in this helper, while the others pass true.
			ret = stmt.executeStatement(false, false);
		}
		finally {
			// Performed in finally so the thread's default executor goes back even when the ALTER
			// fails.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AddRecMapTypeColumn stmt = new AddRecMapTypeColumn();
		return stmt.executeStatement(filter, false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddRecMapTypeColumn stmt = new AddRecMapTypeColumn();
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
