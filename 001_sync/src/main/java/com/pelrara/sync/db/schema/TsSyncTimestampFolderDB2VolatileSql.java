/*
 * Sets the VOLATILE attribute on ts_sync_timestamp_folder. Unlike its sibling schema statements,
 * it holds a single SQL text and makes no dialect check. The text is DB2 syntax, so it is meant to
 * run only on DB2, after the table exists. The static methods build a fresh instance and pass it
 * to executeStatement, optionally with a filter or under a thread-bound migration executor.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
	Marks the table as VOLATILE so that DB2 favours index access over table scans.
*/


public final class TsSyncTimestampFolderDB2VolatileSql extends AbstractUpdateStatement
{
	/**
	 * Every database gets this same text, because getSqlString returns it without consulting the
	 * database checks.
	 */
	private static final String s_SQL =
		"ALTER TABLE ts_sync_timestamp_folder VOLATILE"
	;

	
	/**
	 * The ALTER has no placeholders, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}


	public String getSqlString()
	{
		return s_SQL;
	}


	/**
	 * Each call builds its own instance, so repeated runs share no state.
	 */
	public static int execute() throws PersistenceException
	{
		TsSyncTimestampFolderDB2VolatileSql stmt = new TsSyncTimestampFolderDB2VolatileSql();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderDB2VolatileSql stmt = new TsSyncTimestampFolderDB2VolatileSql();
		int ret;
		try{
			ret = stmt.executeStatement(false, false);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException
	{
		TsSyncTimestampFolderDB2VolatileSql stmt = new TsSyncTimestampFolderDB2VolatileSql();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
		// The executor is scoped to this thread and cleared in finally even if the ALTER fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		TsSyncTimestampFolderDB2VolatileSql stmt = new TsSyncTimestampFolderDB2VolatileSql();
		int ret;
		try{
			ret = stmt.executeStatement(filter, false, true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	

	
}
