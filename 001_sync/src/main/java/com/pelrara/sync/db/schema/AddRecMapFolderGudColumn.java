/*
 * Adds a TS_FOLDER_GUD_RECORD_ID BIGINT column to TS_RECORD_MAPPING through a fixed, parameterless
 * update statement. The static helpers build one instance per call and delegate to the inherited
 * executeStatement, optionally with an ISQLExceptionFilter. For the enterprise-migration forms, an
 * EnterpriseMigrationStatementExecutor is installed as the thread's default executor before
 * construction and removed in a finally block afterwards, so the executor applies only to this
 * run.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddRecMapFolderGudColumn extends AbstractUpdateStatement
{
	/**
	 * This column has a default of 0 but no NOT NULL, so it accepts NULL, and inserts that omit it
	 * get 0.
	 */
	private final static String s_SQL =
		"ALTER TABLE TS_RECORD_MAPPING ADD TS_FOLDER_GUD_RECORD_ID BIGINT DEFAULT 0";

	@Override
	public String getSqlString() { return s_SQL; }

	/**
	 * The body is empty because the SQL has no placeholders.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException { }
	
	public static int execute() throws PersistenceException {
		AddRecMapFolderGudColumn stmt = new AddRecMapFolderGudColumn();
		return stmt.executeStatement(false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddRecMapFolderGudColumn stmt = new AddRecMapFolderGudColumn();
		int ret = 0;
		
		try {
			// Here the second flag is false, while the other three helpers in this class pass
			// true.
			ret = stmt.executeStatement(false, false);
		}
		finally {
			// Resetting in finally keeps a thrown PersistenceException from leaving the migration
			// executor as this thread's default.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AddRecMapFolderGudColumn stmt = new AddRecMapFolderGudColumn();
		return stmt.executeStatement(filter, false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddRecMapFolderGudColumn stmt = new AddRecMapFolderGudColumn();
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
