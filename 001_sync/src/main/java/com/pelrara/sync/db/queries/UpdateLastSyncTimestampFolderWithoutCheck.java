/*
 * Overwrites TS_LAST_SYNC_TIME and TS_LAST_SYNC_TIME_HR on the ts_sync_timestamp_folder rows
 * matching an account id and a type field id. The WHERE clause matches on those two keys alone and
 * tests none of the row's current values. Each static helper builds an immutable instance from the
 * four longs and calls the inherited executeStatement, which reads the SQL through getSqlString
 * and the values through setParameters. The executeEnterpriseMigration helpers do the same, but
 * only while this thread's default statement executor is set to an
 * EnterpriseMigrationStatementExecutor.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;


public final class UpdateLastSyncTimestampFolderWithoutCheck extends AbstractUpdateStatement
{  
	private static final String s_SQL =                             		"UPDATE ts_sync_timestamp_folder SET TS_LAST_SYNC_TIME=?,TS_LAST_SYNC_TIME_HR=? WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_type_field_id=?" );
	
	
	
	private final long m_tsLastSyncTime;
	private final long m_tsLastSyncTimeHr;
	private final long m_accountId;
	private final long m_type;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
		 
	public static int execute(long tsLastSyncTime,long tsLastSyncTimeHr,long accountId,long type) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateLastSyncTimestampFolderWithoutCheck q = new UpdateLastSyncTimestampFolderWithoutCheck(tsLastSyncTime,tsLastSyncTimeHr,accountId,type);
		// Both flags are false here, while the push-table statements in this package pass true as
		// the second flag.
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(long tsLastSyncTime,long tsLastSyncTimeHr,long accountId,long type) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateLastSyncTimestampFolderWithoutCheck q = new UpdateLastSyncTimestampFolderWithoutCheck(tsLastSyncTime,tsLastSyncTimeHr,accountId,type);
		try
		{
			return q.executeStatement(false, false);     
		}
		finally
		{
			// The reset sits in finally so the swapped executor is cleared even when
			// executeStatement throws; without it, later statements on this thread would keep
			// running on the migration executor.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	public static int execute(long tsLastSyncTime,long tsLastSyncTimeHr,long accountId,long type,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateLastSyncTimestampFolderWithoutCheck q = new UpdateLastSyncTimestampFolderWithoutCheck(tsLastSyncTime,tsLastSyncTimeHr,accountId,type);
		// This is the same call with the filter passed to executeStatement ahead of the two flags.
		return q.executeStatement(filter,false, false);
	}
	public static int executeEnterpriseMigration(long tsLastSyncTime,long tsLastSyncTimeHr,long accountId,long type,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateLastSyncTimestampFolderWithoutCheck q = new UpdateLastSyncTimestampFolderWithoutCheck(tsLastSyncTime,tsLastSyncTimeHr,accountId,type);
		try
		{
			return q.executeStatement(filter,false, false);     
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateLastSyncTimestampFolderWithoutCheck(long tsLastSyncTime,long tsLastSyncTimeHr,long accountId,long type)
	{
		m_tsLastSyncTime = tsLastSyncTime;	m_tsLastSyncTimeHr = tsLastSyncTimeHr;	m_accountId = accountId;	m_type = type;
	}
	 
	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
	{
		// The indexes follow the placeholders in s_SQL from left to right: 1 and 2 are the SET
		// values, 3 is TS_ACCOUNT_ID and 4 is TS_TYPE_FIELD_ID. All four are longs, so reordering
		// them still compiles but writes values to the wrong columns.
		statement.setLong(1,m_tsLastSyncTime);  statement.setLong(2,m_tsLastSyncTimeHr);  statement.setLong(3,m_accountId);  statement.setLong(4,m_type); ;
	}
}
