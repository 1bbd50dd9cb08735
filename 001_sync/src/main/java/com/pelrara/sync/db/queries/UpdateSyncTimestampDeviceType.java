/*
 * Sets the generic and specific device type codes on the ts_sync_timestamp rows for one account
 * and device. Each static overload builds a single-use instance and runs it through the inherited
 * executeStatement, which takes the SQL from getSqlString and binds the four values through
 * setParameters. The migration overloads install an EnterpriseMigrationStatementExecutor as this
 * thread's default executer for that one run and reset it in a finally block, even on failure.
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

public final class UpdateSyncTimestampDeviceType
	extends AbstractUpdateStatement
{
	/**
	 * There are four placeholders: the two type codes in the SET list, then the account id and
	 * device id in the WHERE clause. These are bound at indices 1 to 4 in the same order by
	 * setParameters.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp SET TS_DEVICE_TYPE_GENERIC=?,TS_DEVICE_TYPE_SPECIFIC=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp)set ts_device_type_generic=?,ts_device_type_specific=? where ts_account_id=? and ts_device_id=?");
	/**
	 * Both type codes are stored and bound as plain ints, with no range check.
	 */
	private final int m_deviceTypeGeneric;
	private final int m_deviceTypeSpecific;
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
				int deviceTypeGeneric, 
				int deviceTypeSpecific, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		UpdateSyncTimestampDeviceType q = new UpdateSyncTimestampDeviceType(deviceTypeGeneric, deviceTypeSpecific, accountId, deviceId);
		return q.executeStatement(false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate.
	 * This must only be used during migrations or similar activities.
	 */

	public static int executeEnterpriseMigration(
				int deviceTypeGeneric, 
				int deviceTypeSpecific, 
				long accountId, 
				long deviceId)
		throws PersistenceException
	{
		// The executer is installed before the try and reset in the finally, so the migration
		// executer covers only this one statement, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDeviceType q = new UpdateSyncTimestampDeviceType(deviceTypeGeneric, deviceTypeSpecific, accountId, deviceId);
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
				int deviceTypeGeneric, 
				int deviceTypeSpecific, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateSyncTimestampDeviceType q = new UpdateSyncTimestampDeviceType(deviceTypeGeneric, deviceTypeSpecific, accountId, deviceId);
		// The flags are the same as in the plain overload; only the filter is added.
		return q.executeStatement(filter,false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate and with an exception filter.
	 * This must only be used during migrations or similar activities.
	 */
	public static int executeEnterpriseMigration(
				int deviceTypeGeneric, 
				int deviceTypeSpecific, 
				long accountId, 
				long deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSyncTimestampDeviceType q = new UpdateSyncTimestampDeviceType(deviceTypeGeneric, deviceTypeSpecific, accountId, deviceId);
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
	public UpdateSyncTimestampDeviceType(
				int deviceTypeGeneric, 
				int deviceTypeSpecific, 
				long accountId, 
				long deviceId)
	{
		m_deviceTypeGeneric=deviceTypeGeneric;
		m_deviceTypeSpecific=deviceTypeSpecific;
		m_accountId=accountId;
		m_deviceId=deviceId;
	}

	@Override
	protected final void setParameters(PreparedStatement statement)
		throws SQLException
	{
		// For example, execute(3, 7, 100L, 42L) binds 1=3, 2=7, 3=100 and 4=42. This sets
		// TS_DEVICE_TYPE_GENERIC to 3 and TS_DEVICE_TYPE_SPECIFIC to 7 where TS_ACCOUNT_ID is 100
		// and TS_DEVICE_ID is 42. Swapping the two int arguments still compiles but writes each
		// code into the other column.
		statement.setInt(1,m_deviceTypeGeneric);
		statement.setInt(2,m_deviceTypeSpecific);
		statement.setLong(3,m_accountId);
		statement.setLong(4,m_deviceId);
	}
}
