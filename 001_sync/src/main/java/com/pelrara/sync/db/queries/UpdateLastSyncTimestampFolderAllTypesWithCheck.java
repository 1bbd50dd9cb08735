/*
 * Sets both sync-time columns of ts_sync_timestamp_folder for one account. It touches only rows
 * whose stored TS_LAST_SYNC_TIME is greater than the new time, so this statement can move the
 * stored time back but never forward. The constructor keeps the two times and the account id.
 * setParameters binds them in placeholder order and reuses the first time for the comparison.
 * Static entry points build an instance and call the inherited executeStatement, optionally under
 * a thread-wide EnterpriseMigrationStatementExecutor that a finally block resets, or with an
 * ISQLExceptionFilter passed through.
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

public final class UpdateLastSyncTimestampFolderAllTypesWithCheck extends AbstractUpdateStatement
{
	/**
	 * Example: with a new time of 300 for account 7, a row of account 7 holding 500 becomes 300
	 * and takes the new HR value. A row holding 300 or 200 is left as it is, HR column included,
	 * because the comparison is strict. Rows of other accounts are never touched.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp_folder SET TS_LAST_SYNC_TIME=?,TS_LAST_SYNC_TIME_HR=? WHERE TS_ACCOUNT_ID=? AND TS_LAST_SYNC_TIME>?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_last_sync_time>?");

	/**
	 * Used twice: as the value written and as the threshold in the WHERE clause.
	 */
	private final long m_tsLastSyncTime;
	private final long m_tsLastSyncTimeHr;
	/**
	 * Selects the rows to update; it is not written to any column.
	 */
	private final long m_accountId;

	public UpdateLastSyncTimestampFolderAllTypesWithCheck(
			final long tsLastSyncTime, final long tsLastSyncTimeHr, final long accountId
			)
	{
		m_tsLastSyncTime = tsLastSyncTime;
		m_tsLastSyncTimeHr = tsLastSyncTimeHr;
		m_accountId = accountId;
	}
	
	public String getSqlString()
	{
		return s_SQL;
	}

  public static int execute(
      final long tsLastSyncTime, final long tsLastSyncTimeHr, final long accountId
      ) throws PersistenceException
	{
        UpdateLastSyncTimestampFolderAllTypesWithCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
        return q.executeStatement(false, false);
    }

  public static int executeEnterpriseMigration(
      final long tsLastSyncTime, final long tsLastSyncTimeHr, final long accountId
      ) throws PersistenceException
	{
        // The executor is installed before the try, and the finally block resets it whether or not
        // the update throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllTypesWithCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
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

    public static int execute(
        final long tsLastSyncTime, final long tsLastSyncTimeHr,
        final long accountId, ISQLExceptionFilter filter
        ) throws PersistenceException
	{
        UpdateLastSyncTimestampFolderAllTypesWithCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(
        final long tsLastSyncTime, final long tsLastSyncTimeHr,
        final long accountId, ISQLExceptionFilter filter
        ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllTypesWithCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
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

    protected void setParameters(final PreparedStatement statement) 
		throws SQLException
	{
		// Indexes follow s_SQL: 1 and 2 are the SET values, 3 is the account, and 4 is the
		// threshold. Reordering the columns or conditions in s_SQL means changing these indexes
		// with it.
		statement.setLong(1, m_tsLastSyncTime);
		statement.setLong(2, m_tsLastSyncTimeHr);
		statement.setLong(3, m_accountId);
		// The threshold repeats the new time, so a row is updated only if its current time is
		// later than the one being written.
		statement.setLong(4, m_tsLastSyncTime);
	}
}
