/*
 * Deletes the push rows matched by the string columns SERVER, USER_ID and DEVICE_ID, which are
 * different columns from the numeric SERVER_ID, TS_ACCOUNT_ID and TS_DEVICE_ID keys. Each static
 * method makes a fresh instance holding the three strings and calls the inherited
 * executeStatement, which uses getSqlString and setParameters. The enterprise migration methods
 * first make an EnterpriseMigrationStatementExecutor the thread default and reset it in finally.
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

public final class DeleteOldListener extends AbstractUpdateStatement
{
	
	private final String m_server;
	
	private final String m_userId;
	
	private final String m_deviceId;
	

	/**
	 * All three columns must match, so one call removes only the rows for a single combination of
	 * server, user and device.
	 */
	private final static String s_SQL = "DELETE FROM push WHERE SERVER=? AND USER_ID=? AND DEVICE_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(push)" +
			"where SERVER=? and USER_ID=? and DEVICE_ID=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(final String server, final String userId, final String deviceId) throws PersistenceException
	{
		DeleteOldListener q = new DeleteOldListener(server, userId, deviceId);
		return q.executeStatement(false, true);
	}
	
	/**
	 * The override is limited to this call: it is installed before executeStatement and removed in
	 * finally, whether the delete succeeds or throws.
	 */
	public static int executeEnterpriseMigration(final String server, final String userId, final String deviceId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldListener q = new DeleteOldListener(server, userId, deviceId);
		try
		{
			return q.executeStatement(false, true);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Uses the same statement and flags as the three-argument execute, and passes the filter
	 * through to executeStatement.
	 */
	public static int execute(final String server, final String userId, final String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		DeleteOldListener q = new DeleteOldListener(server, userId, deviceId);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(final String server, final String userId, final String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldListener q = new DeleteOldListener(server, userId, deviceId);
		try
		{
			return q.executeStatement(filter, false, true);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public DeleteOldListener(final String server, final String userId, final String deviceId)
	{
		this.m_server = server;
		this.m_userId = userId;
		this.m_deviceId = deviceId;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// For example, execute("s1", "u1", "d1") binds s1 to SERVER, u1 to USER_ID and d1 to
		// DEVICE_ID, in the placeholder order of s_SQL.
		statement.setString(1, this.m_server);
		statement.setString(2, this.m_userId);
		statement.setString(3, this.m_deviceId);
	}

}
