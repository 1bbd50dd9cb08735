/*
 * Deletes the push rows that match one server id, account id and device id triple. Each static
 * entry point builds a new instance holding the three ids and calls the inherited
 * executeStatement, which takes the SQL from getSqlString and lets setParameters bind the ids. The
 * enterprise migration variants first make an EnterpriseMigrationStatementExecutor the thread
 * default executer and restore the default in a finally block, so the swap lasts for that one
 * statement only.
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

public final class DeleteListener extends AbstractUpdateStatement
{
	
	private final long m_serverId;
	
	private final long m_tsAccountId;
	
	private final long m_tsDeviceId;

	/**
	 * setParameters binds the three placeholders in this order, so changing the column order here
	 * needs the same change there.
	 */
	private final static String s_SQL = "DELETE FROM push WHERE SERVER_ID=? AND TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(push)" +
			"where SERVER_ID=? and TS_ACCOUNT_ID=? and TS_DEVICE_ID=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(final long serverId, final long tsAccountId, final long tsDeviceId) throws PersistenceException
	{
		DeleteListener q = new DeleteListener(serverId, tsAccountId, tsDeviceId);
		return q.executeStatement(false, true);
	}
	
	/**
	 * Runs the same delete as execute, but through the enterprise migration executer. The reset in
	 * finally runs even if the statement throws, so later statements on this thread go back to the
	 * normal executer.
	 */
	public static int executeEnterpriseMigration(final long serverId, final long tsAccountId, final long tsDeviceId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteListener q = new DeleteListener(serverId, tsAccountId, tsDeviceId);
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
	 * Differs from the first execute only in passing the filter to executeStatement; the two flags
	 * are the same.
	 */
	public static int execute(final long serverId, final long tsAccountId, final long tsDeviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		DeleteListener q = new DeleteListener(serverId, tsAccountId, tsDeviceId);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(final long serverId, final long tsAccountId, final long tsDeviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteListener q = new DeleteListener(serverId, tsAccountId, tsDeviceId);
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
	
	public DeleteListener(final long serverId, final long tsAccountId, final long tsDeviceId)
	{
		this.m_serverId = serverId;
		this.m_tsAccountId = tsAccountId;
		this.m_tsDeviceId = tsDeviceId;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// For example, execute(7, 42, 9) binds 7 to SERVER_ID, 42 to TS_ACCOUNT_ID and 9 to
		// TS_DEVICE_ID.
		statement.setLong(1, this.m_serverId);
		statement.setLong(2, this.m_tsAccountId);
		statement.setLong(3, this.m_tsDeviceId);
	}

}
