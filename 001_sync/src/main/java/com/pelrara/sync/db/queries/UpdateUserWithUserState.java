/*
 * Writes an integer user state into USTATE for the users rows matching a user name, with the same
 * flow as the organisation update. A static method builds the instance, executeStatement reads
 * getSqlString and setParameters, and the migration variants wrap the call in a thread-default
 * executor swap.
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
 * Update user's state.
 */
public final class UpdateUserWithUserState
	extends AbstractUpdateStatement
{
	private static final String s_SQL = "UPDATE users SET USTATE=? WHERE USERNAME=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(USERS)SET ustate=? WHERE username=?");

	private final int m_u_state;
	private final String m_user_name;

	public String getSqlString()
	{
		return s_SQL;
	}


	public static int execute(int u_state, String user_name)
		throws PersistenceException
	{
		UpdateUserWithUserState q = new UpdateUserWithUserState(u_state, user_name);
		return q.executeStatement(false, true);
	}
	

	public static int executeEnterpriseMigration(int u_state, String user_name)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateUserWithUserState q = new UpdateUserWithUserState(u_state, user_name);
		try
		{
			return q.executeStatement(false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	public static int execute(int u_state, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		UpdateUserWithUserState q = new UpdateUserWithUserState(u_state, user_name);
		return q.executeStatement(filter, false, true);
	}
	

	/**
	 * The filter is forwarded to executeStatement with the same two flags as the unfiltered
	 * overload. Only the thread's default executor differs, and the reset in finally runs whether
	 * the statement succeeds or throws.
	 */
	public static int executeEnterpriseMigration(int u_state, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateUserWithUserState q = new UpdateUserWithUserState(u_state, user_name);
		try
		{
			return q.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	
	public UpdateUserWithUserState(int u_state, String user_name)
	{
		m_u_state = u_state;
		m_user_name = user_name;
	}


	/**
	 * Binds the state as an int at index 1 and the name at index 2, matching the placeholder order
	 * in s_SQL. A name that matches no row leaves the table unchanged.
	 */
	protected void setParameters(PreparedStatement statement)
		throws SQLException 
	{
		statement.setInt(1, m_u_state);
		statement.setString(2, m_user_name);
	}
}
