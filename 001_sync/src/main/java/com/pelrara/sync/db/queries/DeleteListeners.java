/*
 * Deletes every push row for one server id and account id pair, whatever its device id, so one
 * call removes what several calls of the three-column delete would. Each static method builds a
 * fresh instance and calls the inherited executeStatement, which uses getSqlString and
 * setParameters. The enterprise migration methods make an EnterpriseMigrationStatementExecutor the
 * thread default beforehand and reset it in finally.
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

public final class DeleteListeners extends AbstractUpdateStatement
{
	
	private final long m_serverId;
	
	private final long m_tsAccountId;
	

	/**
	 * There are only two placeholders, so when the account has rows for several devices on this
	 * server, all of them go in one statement.
	 */
	private final static String s_SQL = "DELETE FROM push WHERE SERVER_ID=? AND TS_ACCOUNT_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(push)" +
			"where SERVER_ID=? and TS_ACCOUNT_ID=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(final long serverId, final long tsAccountId) throws PersistenceException
	{
		DeleteListeners q = new DeleteListeners(serverId, tsAccountId);
		return q.executeStatement(false, true);
	}
	
	/**
	 * The executer is set before the try and reset inside finally, which keeps the override to
	 * this one call even when executeStatement throws.
	 */
	public static int executeEnterpriseMigration(final long serverId, final long tsAccountId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteListeners q = new DeleteListeners(serverId, tsAccountId);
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
	
	public static int execute(final long serverId, final long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		DeleteListeners q = new DeleteListeners(serverId, tsAccountId);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(final long serverId, final long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteListeners q = new DeleteListeners(serverId, tsAccountId);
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
	
	public DeleteListeners(final long serverId, final long tsAccountId)
	{
		this.m_serverId = serverId;
		this.m_tsAccountId = tsAccountId;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// For example, execute(3, 42) binds 3 to SERVER_ID and 42 to TS_ACCOUNT_ID; JDBC parameter
		// indexes start at 1.
		statement.setLong(1, this.m_serverId);
		statement.setLong(2, this.m_tsAccountId);
	}

}
