package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
  Move specific query statement
 */
public final class InsertSyncTimestampFolderMove extends AbstractUpdateStatement
{
    /**
     * The parent class runs whatever this returns, so the placeholder order in s_SQL must match
     * the index order used in setParameters.
     */
    @Override
    protected String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp_folder statement
     * @param tsLastSyncTime The value for the ts_last_sync_time field
     * @param tsLastSyncTimeHr The value for the ts_last_sync_time_hr field
     * @param accountId The value for the ts_account_id field
     * @param type The value for the ts_type_field_id field
     * @return The number of rows modified
     */
	public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException
    {
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        return q.executeStatement(false, false);
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp_folder statement
     * @param tsLastSyncTime The value for the TS_LAST_SYNC_TIME field
     * @param tsLastSyncTimeHr The value for the TS_LAST_SYNC_TIME_HR field
     * @param accountId The value for the TS_ACCOUNT_ID field
     * @param type The value for the TS_TYPE_FIELD_ID field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
	public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        return q.executeStatement(filter, false, false);
    }

    /**
	 * Execute the INSERT INTO ts_sync_timestamp_folder statement using the
	 * Move-Manager statement executor
	 * 
	 * @param tsLastSyncTime
	 *            The value for the TS_LAST_SYNC_TIME field
	 * @param tsLastSyncTimeHr
	 *            The value for the TS_LAST_SYNC_TIME_HR field
	 * @param accountId
	 *            The value for the TS_ACCOUNT_ID field
	 * @param type
	 *            The value for the TS_TYPE_FIELD_ID field
	 * @return The number of rows modified
	 */
    public static int executeMoveManager(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException
    {
        // The executor is set for the current thread before the statement runs, so
        // executeStatement picks up the Move-Manager executor instead of the thread's usual
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        // The try only starts after the executor is set and the query object is built. Any
        // exception thrown by the statement still reaches the reset in finally.
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // The thread default is restored even when the insert throws. Without this, later
            // statements on the same pooled thread would keep using the Move-Manager executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp_folder statement using the
     * Move-Manager statement executor
     * 
     * @param tsLastSyncTime
     *            The value for the TS_LAST_SYNC_TIME field
     * @param tsLastSyncTimeHr
     *            The value for the TS_LAST_SYNC_TIME_HR field
     * @param accountId
     *            The value for the TS_ACCOUNT_ID field
     * @param type
     *            The value for the TS_TYPE_FIELD_ID field
     * @param filter
     *            Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeMoveManager(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        // Same executor swap as the overload without a filter. The filter only changes how an
        // SQLException is handled, not which executor runs the insert.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp_folder statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param tsLastSyncTime The value for the TS_LAST_SYNC_TIME field
     * @param tsLastSyncTimeHr The value for the TS_LAST_SYNC_TIME_HR field
     * @param accountId The value for the TS_ACCOUNT_ID field
     * @param type The value for the TS_TYPE_FIELD_ID field
     * @return The number of rows modified
     */
    public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException
    {
        // A new EnterpriseMigrationStatementExecutor is built on every call rather than fetched
        // from a shared getter as the Move-Manager one is.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // The reset runs on both success and failure, so the migration executor never leaks
            // into unrelated work on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp_folder statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param tsLastSyncTime The value for the TS_LAST_SYNC_TIME field
     * @param tsLastSyncTimeHr The value for the TS_LAST_SYNC_TIME_HR field
     * @param accountId The value for the TS_ACCOUNT_ID field
     * @param type The value for the TS_TYPE_FIELD_ID field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException
    {
        // This is the filtered variant of the migration insert. Executor handling is identical to
        // the overload without a filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampFolderMove q = new InsertSyncTimestampFolderMove(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The SQL string
     */
    private static final String s_SQL = "INSERT INTO ts_sync_timestamp_folder (TS_LAST_SYNC_TIME," +
        "TS_LAST_SYNC_TIME_HR," +
        "TS_ACCOUNT_ID," +
        "TS_TYPE_FIELD_ID)" +
        "VALUES(?,?,?,?)";

    /**
     * Goes to the TS_LAST_SYNC_TIME field
     */
    private final long m_tsLastSyncTime;

    /**
     * Goes to the TS_LAST_SYNC_TIME_HR field
     */
    private final long m_tsLastSyncTimeHr;

    /**
     * Goes to the TS_ACCOUNT_ID field
     */
    private final long m_accountId;

    /**
     * Goes to the TS_TYPE_FIELD_ID field
     */
    private final long m_type;

    /**
     * Constructor.
     */
	public InsertSyncTimestampFolderMove(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type)
    {
        // All four values are held as primitives, so the row content is fixed once the object is
        // built and a query object can run more than once with the same values.
        m_tsLastSyncTime = tsLastSyncTime;
        m_tsLastSyncTimeHr = tsLastSyncTimeHr;
        m_accountId = accountId;
        m_type = type;
    }

    /**
     * @see AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Placeholder 1 is TS_LAST_SYNC_TIME and 2 is TS_LAST_SYNC_TIME_HR, following the column
        // list in s_SQL. Swapping the two would store each time in the other's column without any
        // SQL error.
        statement.setLong(1, m_tsLastSyncTime);
        statement.setLong(2, m_tsLastSyncTimeHr);
        // Indexes 3 and 4 bind the account and the type, in that order, matching the third and
        // fourth columns of the insert.
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_type);
    }
}
