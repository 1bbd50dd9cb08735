/*
 * Resets TS_TAGGED_FOR_SLOW_SYNC to 0 on the ts_record_mapping rows identified by account id,
 * record id and device id. One SQL string serves every database, so getSqlString returns it
 * unconditionally. setParameters binds the three ids as longs in WHERE order. The static entry
 * points build an instance and call executeStatement. The migration ones do so with an
 * EnterpriseMigrationStatementExecutor installed for the thread until the call returns or throws.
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

public final class UpdateEmailRecordMappingClearTag extends AbstractUpdateStatement
{
	/**
	 * No dialect branches are needed because this statement writes no time value. Only the
	 * slow-sync column changes, and TS_TIME_SYNC_IN_DEVICE keeps its value, unlike in the SetOOD
	 * statement.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping "
			+ "SET TS_TAGGED_FOR_SLOW_SYNC=0 "
			+ "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?" );

	private final long m_accountId;
	private final long m_tsGudRecordId;
	private final long m_deviceId;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(long accountId, long tsGudRecordId, long deviceId) throws PersistenceException
	{
		UpdateEmailRecordMappingClearTag q = new UpdateEmailRecordMappingClearTag(accountId, tsGudRecordId, deviceId);
		// Both flags are false here, whereas the device statements pass true as the second flag.
		return q.executeStatement(false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId) throws PersistenceException
	{
		// The reset in finally keeps the migration executer from outliving this call on the thread
		// when executeStatement fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingClearTag q = new UpdateEmailRecordMappingClearTag(accountId, tsGudRecordId, deviceId);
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
		UpdateEmailRecordMappingClearTag q = new UpdateEmailRecordMappingClearTag(accountId, tsGudRecordId, deviceId);
		return q.executeStatement(filter, false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingClearTag q = new UpdateEmailRecordMappingClearTag(accountId, tsGudRecordId, deviceId);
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
	
	public UpdateEmailRecordMappingClearTag(long accountId, long tsGudRecordId, long deviceId)
	{
		m_accountId = accountId;
		m_tsGudRecordId = tsGudRecordId;
		m_deviceId = deviceId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Bindings follow the WHERE clause: account id, record id, device id.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_tsGudRecordId);
		statement.setLong(3, m_deviceId);
	}
}
