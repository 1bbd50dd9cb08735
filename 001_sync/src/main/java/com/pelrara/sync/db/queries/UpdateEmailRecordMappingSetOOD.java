/*
 * Zeroes both TS_TIME_SYNC_IN_DEVICE and TS_TAGGED_FOR_SLOW_SYNC on the ts_record_mapping rows
 * matching an account id, record id and device id. A single SQL string is used for every database.
 * The static methods construct an instance and run executeStatement, optionally with an
 * ISQLExceptionFilter. The executeEnterpriseMigration methods wrap that run in setting and
 * resetting a thread default EnterpriseMigrationStatementExecutor.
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

public final class UpdateEmailRecordMappingSetOOD extends AbstractUpdateStatement
{
	/**
	 * The difference from the ClearTag statement is that TS_TIME_SYNC_IN_DEVICE is also written as
	 * zero. The WHERE clause and its binding are the same in both.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping "
			+ "SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0 "
			+ "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and TS_DEVICE_ID=?" );

	private final long m_accountId;
	private final long m_tsGudRecordId;
	private final long m_deviceId;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(long accountId, long tsGudRecordId, long deviceId) throws PersistenceException
	{
		UpdateEmailRecordMappingSetOOD q = new UpdateEmailRecordMappingSetOOD(accountId, tsGudRecordId, deviceId);
		// The result of executeStatement is returned unchanged, with both flags false as in the
		// other record mapping statements.
		return q.executeStatement(false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId) throws PersistenceException
	{
		// The executer is set before the try and reset in finally, so it applies only to this one
		// statement even if execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOOD q = new UpdateEmailRecordMappingSetOOD(accountId, tsGudRecordId, deviceId);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	public static int execute(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		UpdateEmailRecordMappingSetOOD q = new UpdateEmailRecordMappingSetOOD(accountId, tsGudRecordId, deviceId);
		return q.executeStatement(filter, false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOOD q = new UpdateEmailRecordMappingSetOOD(accountId, tsGudRecordId, deviceId);
		int ret;
		try
		{
			ret = q.executeStatement(filter, false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	public UpdateEmailRecordMappingSetOOD(long accountId, long tsGudRecordId, long deviceId)
	{
		m_accountId = accountId;
		m_tsGudRecordId = tsGudRecordId;
		m_deviceId = deviceId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Example: execute(5, 900, 3) binds account 5, record 900 and device 3 to the three WHERE
		// placeholders in this order.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_tsGudRecordId);
		statement.setLong(3, m_deviceId);
	}
}
