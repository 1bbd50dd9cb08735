/*
 * Sets the device description on the ts_sync_timestamp rows for one account and device. Each
 * static overload builds a single-use instance and runs it through the inherited executeStatement,
 * which reads the SQL from getSqlString and binds the values through setParameters. The migration
 * overloads install an EnterpriseMigrationStatementExecutor as this thread's default executer for
 * that one run and reset it in a finally block.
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

public final class UpdateSyncTimestampDescription
	extends AbstractUpdateStatement
{
	/**
	 * There are three placeholders: the new description first, then the account id and device id
	 * that select the rows. These match indices 1, 2 and 3 in setParameters.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp SET TS_DEVICE_DESCRIPTION=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp)set ts_device_description=? where ts_account_id=? and ts_device_id=?");
	private final String m_deviceDescription;
	private final long m_accountId;
	private final long m_deviceId;

	@Override
	public final String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Executes the statement
	 */
	public static int execute(
				String deviceDescription, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		UpdateSyncTimestampDescription q = new UpdateSyncTimestampDescription(deviceDescription, accountId, deviceId);
		return q.executeStatement(false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate.
	 * This must only be used during migrations or similar activities.
	 */

	public static int executeEnterpriseMigration(
				String deviceDescription, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		// The executer is installed before the try and reset in the finally, so the migration
		// executer applies only to this one statement, even if the statement fails with
		// PersistenceException.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDescription q = new UpdateSyncTimestampDescription(deviceDescription, accountId, deviceId);
		try {
			return q.executeStatement(false,false);
		}
		finally {
			 StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Executes the statement with an exception filter
	 */
	public static int execute(
				String deviceDescription, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateSyncTimestampDescription q = new UpdateSyncTimestampDescription(deviceDescription, accountId, deviceId);
		// The flags are the same as in the unfiltered overload; only the filter argument is added.
		return q.executeStatement(filter,false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate and with an exception filter.
	 * This must only be used during migrations or similar activities.
	 */
	public static int executeEnterpriseMigration(
				String deviceDescription, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDescription q = new UpdateSyncTimestampDescription(deviceDescription, accountId, deviceId);
		try {
			return q.executeStatement(filter,false,false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	/**
	 * Constructor.
	 */
	public UpdateSyncTimestampDescription(
				String deviceDescription, 
				long accountId, 
				long deviceId)
	{
		m_deviceDescription=deviceDescription;
		m_accountId=accountId;
		m_deviceId=deviceId;
	}

	@Override
	protected final void setParameters(PreparedStatement statement)
		throws SQLException
	{
		// For example, execute("Desk phone", 100L, 42L) binds 1="Desk phone", 2=100 and 3=42,
		// which updates TS_DEVICE_DESCRIPTION wherever TS_ACCOUNT_ID is 100 and TS_DEVICE_ID is
		// 42. A null description is passed to setString unchanged.
		statement.setString(1,m_deviceDescription);
		statement.setLong(2,m_accountId);
		statement.setLong(3,m_deviceId);
	}
}
