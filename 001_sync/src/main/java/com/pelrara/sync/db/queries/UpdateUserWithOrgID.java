/*
 * Sets the ORGID column on the users rows whose USERNAME matches a given name. Each static entry
 * point builds an instance holding the two values and calls the inherited executeStatement, which
 * takes its SQL from getSqlString and its bound values from setParameters. The
 * executeEnterpriseMigration variants first make an EnterpriseMigrationStatementExecutor the
 * thread's default executor, then reset it when the statement ends.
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
 * Update user's orgid
 */
public final class UpdateUserWithOrgID
	extends AbstractUpdateStatement
{
	private static final String s_SQL = "UPDATE users SET ORGID=? WHERE USERNAME=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(USERS)SET orgid=? WHERE username=?");

	private final long m_orgid;
	private final String m_user_name;

	public String getSqlString()
	{
		return s_SQL;
	}


	public static int execute(long orgid, String user_name)
		throws PersistenceException
	{
		UpdateUserWithOrgID q = new UpdateUserWithOrgID(orgid, user_name);
		return q.executeStatement(false, true);
	}
	

	/**
	 * The executor override is installed before the try and removed in finally, so a
	 * PersistenceException still restores the thread default and later statements on this thread
	 * do not run through the migration executor.
	 */
	public static int executeEnterpriseMigration(long orgid, String user_name)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateUserWithOrgID q = new UpdateUserWithOrgID(orgid, user_name);
		try
		{
			return q.executeStatement(false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	public static int execute(long orgid, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		UpdateUserWithOrgID q = new UpdateUserWithOrgID(orgid, user_name);
		return q.executeStatement(filter, false, true);
	}
	

	public static int executeEnterpriseMigration(long orgid, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateUserWithOrgID q = new UpdateUserWithOrgID(orgid, user_name);
		try
		{
			return q.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	
	public UpdateUserWithOrgID(long orgid, String user_name)
	{
		m_orgid = orgid;
		m_user_name = user_name;
	}


	/**
	 * Indices follow the order of the placeholders in s_SQL: 1 is the new ORGID and 2 the USERNAME
	 * to match, so reordering the SQL means reordering these calls.
	 */
	protected void setParameters(PreparedStatement statement)
		throws SQLException 
	{
		statement.setLong(1, m_orgid);
		statement.setString(2, m_user_name);
	}
}
