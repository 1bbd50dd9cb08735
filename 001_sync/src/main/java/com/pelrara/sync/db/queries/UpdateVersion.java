/*
 * Stores a new schema version string in the schemaversion table. Each static method wraps the
 * value in an instance and runs it through executeStatement, which binds it via setParameters. The
 * migration variants temporarily make an EnterpriseMigrationStatementExecutor the thread default
 * and reset it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Update the database version
 */
public final class UpdateVersion
	extends AbstractUpdateStatement
{
	/**
	 * There is no WHERE clause, so every row in schemaversion receives the new value.
	 */
	private static final String s_SQL = "UPDATE schemaversion SET SCHEMAVERSION=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(schemaversion)set schemaversion=?");

	private final String m_schemaVersion;

	public String getSqlString()
	{
		return s_SQL;
	}


	public static int execute(String schemaVersion)
		throws PersistenceException
	{
		UpdateVersion q = new UpdateVersion(schemaVersion);
		// Passes false for both flags, whereas the user updates pass true as the second flag. Keep
		// this when adding overloads.
		return q.executeStatement(false, false);
	}
	

	public static int executeEnterpriseMigration(String schemaVersion)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateVersion q = new UpdateVersion(schemaVersion);
		try
		{
			return q.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	public static int execute(String schemaVersion, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		UpdateVersion q = new UpdateVersion(schemaVersion);
		return q.executeStatement(filter, false, false);
	}
	

	public static int executeEnterpriseMigration(String schemaVersion, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateVersion q = new UpdateVersion(schemaVersion);
		try
		{
			return q.executeStatement(filter, false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	
	public UpdateVersion(String schemaVersion)
	{
		m_schemaVersion = schemaVersion;
	}


	/**
	 * The only placeholder is the version string, bound as text at index 1.
	 */
	protected void setParameters(PreparedStatement statement)
		throws SQLException 
	{
		statement.setString(1, m_schemaVersion);
	}
}
