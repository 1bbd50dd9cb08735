/*
 * Overwrites both sync-time columns of ts_sync_timestamp_folder on every row of one account,
 * whatever times those rows hold now. The constructor keeps the two times and the account id.
 * setParameters binds them to the three placeholders when the inherited executeStatement runs the
 * SQL from getSqlString. Static entry points create an instance per call. The enterprise-migration
 * forms set an EnterpriseMigrationStatementExecutor as the thread default and reset it in a
 * finally block, and the filter forms pass an ISQLExceptionFilter through.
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

public final class UpdateLastSyncTimestampFolderAllTypesWithoutCheck extends AbstractUpdateStatement
{
	/**
	 * The only condition is the account. Example: writing 300 for account 7 changes a row holding
	 * 500 and a row holding 200 alike to 300, with the new HR value. If account 7 has no rows,
	 * nothing changes.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp_folder SET TS_LAST_SYNC_TIME=?,TS_LAST_SYNC_TIME_HR=? WHERE TS_ACCOUNT_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=?");

	/**
	 * Written as is, with no comparison against the stored time, so it may move the stored time
	 * forward or back.
	 */
	private final long m_tsLastSyncTime;
	private final long m_tsLastSyncTimeHr;
	/**
	 * Used only in the WHERE clause to pick the rows.
	 */
	private final long m_accountId;

	public UpdateLastSyncTimestampFolderAllTypesWithoutCheck(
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
        UpdateLastSyncTimestampFolderAllTypesWithoutCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithoutCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(
        final long tsLastSyncTime, final long tsLastSyncTimeHr, final long accountId
        ) throws PersistenceException
    {
        // Installed before the try so the finally block can always undo it, even when
        // executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllTypesWithoutCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithoutCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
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
        UpdateLastSyncTimestampFolderAllTypesWithoutCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithoutCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(
            final long tsLastSyncTime, final long tsLastSyncTimeHr,
            final long accountId, ISQLExceptionFilter filter
            ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllTypesWithoutCheck q =
            new UpdateLastSyncTimestampFolderAllTypesWithoutCheck(tsLastSyncTime, tsLastSyncTimeHr, accountId);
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
		// Indexes follow s_SQL: the two SET values first, then the account. Unlike the checked
		// form, no value is bound twice.
		statement.setLong(1, m_tsLastSyncTime);
		statement.setLong(2, m_tsLastSyncTimeHr);
		statement.setLong(3, m_accountId);
	}
}
