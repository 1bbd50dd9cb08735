/*
 * Sets the device name on the ts_sync_timestamp rows for one account and device. Each static
 * overload builds a single-use instance and runs it through the inherited executeStatement, which
 * takes the SQL from getSqlString and binds the values through setParameters. The migration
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

public final class UpdateSyncTimestampDeviceName
	extends AbstractUpdateStatement
{
	/**
	 * The new name fills placeholder 1, and the account id and device id fill placeholders 2 and 3
	 * in the WHERE clause. This order must match setParameters.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp SET TS_DEVICE_NAME=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp)set ts_device_name=? where ts_account_id=? and ts_device_id=?");
	private final String m_deviceName;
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
				String deviceName, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		UpdateSyncTimestampDeviceName q = new UpdateSyncTimestampDeviceName(deviceName, accountId, deviceId);
		return q.executeStatement(false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate.
	 * This must only be used during migrations or similar activities.
	 */

	public static int executeEnterpriseMigration(
				String deviceName, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		// The executer is installed before the try and reset in the finally, so only this
		// statement goes through the migration executer, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDeviceName q = new UpdateSyncTimestampDeviceName(deviceName, accountId, deviceId);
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
				String deviceName, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateSyncTimestampDeviceName q = new UpdateSyncTimestampDeviceName(deviceName, accountId, deviceId);
		// The flags are the same as in the plain overload; the filter is the only extra argument.
		return q.executeStatement(filter,false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate and with an exception filter.
	 * This must only be used during migrations or similar activities.
	 */
	public static int executeEnterpriseMigration(
				String deviceName, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDeviceName q = new UpdateSyncTimestampDeviceName(deviceName, accountId, deviceId);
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
	public UpdateSyncTimestampDeviceName(
				String deviceName, 
				long accountId, 
				long deviceId)
	{
		m_deviceName=deviceName;
		m_accountId=accountId;
		m_deviceId=deviceId;
	}

	@Override
	protected final void setParameters(PreparedStatement statement)
		throws SQLException
	{
		// For example, execute("Office tablet", 100L, 42L) binds 1="Office tablet", 2=100 and
		// 3=42, which updates TS_DEVICE_NAME on the rows with account 100 and device 42. A null
		// name is passed to setString unchanged.
		statement.setString(1,m_deviceName);
		statement.setLong(2,m_accountId);
		statement.setLong(3,m_deviceId);
	}
}
