/*
 * Sets both sync-time columns on rows of ts_sync_timestamp_folder across all accounts, but only
 * where the stored TS_LAST_SYNC_TIME exceeds the given time. Rows can therefore only be pulled
 * back to that time, never pushed forward. The constructor keeps the two times. setParameters
 * binds them and repeats the first as the threshold. Each static entry point runs a fresh instance
 * through the inherited executeStatement, optionally under a thread-wide
 * EnterpriseMigrationStatementExecutor that a finally block resets, or with an ISQLExceptionFilter
 * passed through.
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

public final class UpdateLastSyncTimestampFolderAllUsers extends AbstractUpdateStatement
{
	/**
	 * Example: with a new time of 400, rows holding 900, 400 and 250 are handled as follows. Only
	 * the 900 row becomes 400 and takes the new HR value. The 400 row keeps its old HR value
	 * because the comparison is strict.
	 */
	private static final String s_SQL = "UPDATE ts_sync_timestamp_folder SET TS_LAST_SYNC_TIME=?,TS_LAST_SYNC_TIME_HR=? WHERE TS_LAST_SYNC_TIME>?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_last_sync_time>?");

	/**
	 * Serves both as the value written and as the cut-off in the WHERE clause.
	 */
	private final long m_tsLastSyncTime;
	private final long m_tsLastSyncTimeHr;

	public UpdateLastSyncTimestampFolderAllUsers(final long tsLastSyncTime, final long tsLastSyncTimeHr)
	{
		m_tsLastSyncTime = tsLastSyncTime;
		m_tsLastSyncTimeHr = tsLastSyncTimeHr;
	}
	
	public String getSqlString()
	{
		return s_SQL;
	}

    public static int execute(final long tsLastSyncTime, final long tsLastSyncTimeHr)
            throws PersistenceException
	{
        UpdateLastSyncTimestampFolderAllUsers q =
            new UpdateLastSyncTimestampFolderAllUsers(tsLastSyncTime, tsLastSyncTimeHr);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(final long tsLastSyncTime, final long tsLastSyncTimeHr)
            throws PersistenceException
    {
        // The executor is set before the try, and the finally block resets it, so a failed update
        // still restores the thread's default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllUsers q =
            new UpdateLastSyncTimestampFolderAllUsers(tsLastSyncTime, tsLastSyncTimeHr);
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
            final long tsLastSyncTime, final long tsLastSyncTimeHr, ISQLExceptionFilter filter
            ) throws PersistenceException
	{
        UpdateLastSyncTimestampFolderAllUsers q =
            new UpdateLastSyncTimestampFolderAllUsers(tsLastSyncTime, tsLastSyncTimeHr);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(
            final long tsLastSyncTime, final long tsLastSyncTimeHr, ISQLExceptionFilter filter
            ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateLastSyncTimestampFolderAllUsers q =
            new UpdateLastSyncTimestampFolderAllUsers(tsLastSyncTime, tsLastSyncTimeHr);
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
		// The placeholders are the two SET values followed by the threshold.
		statement.setLong(1, m_tsLastSyncTime);
		statement.setLong(2, m_tsLastSyncTimeHr);
		// Rebinds the first time as the threshold, which confines the update to rows later than
		// the value being written.
		statement.setLong(3, m_tsLastSyncTime);
	}
}
