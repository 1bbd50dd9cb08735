/*
 * Inserts one row into ts_sync_timestamp_folder. The row holds a last sync time, a second value
 * stored as TS_LAST_SYNC_TIME_HR, an account id and a type id. Static entry points create an
 * immutable instance and run the inherited executeStatement. The migration variants wrap the call
 * with a temporary EnterpriseMigrationStatementExecutor that is reset in finally. The filter
 * overloads forward their ISQLExceptionFilter to executeStatement.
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

public final class InsertSyncTimestampFolder extends AbstractUpdateStatement
{
    /**
     * The column order puts the two times first and the account id third. This is the order
     * setParameters must follow, and it matches the constructor's parameter order.
     */
    private static final String s_SQL = "INSERT INTO ts_sync_timestamp_folder "
            + "(TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR,TS_ACCOUNT_ID,TS_TYPE_FIELD_ID)"
            + "VALUES(?,?,?,?)";

    /**
     * Evaluated once during class initialization, so a failure in getTableNameFromSQL surfaces
     * when the class loads.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_sync_timestamp_folder)(ts_last_sync_time,ts_last_sync_time_hr,ts_account_id,ts_type_field_id)values(?,?,?,?)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Runs under the current default executer without a filter, and returns executeStatement's int
     * directly.
     */
    public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException
    {
        InsertSyncTimestampFolder q = new InsertSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type) throws PersistenceException
    {
        // Installs the migration executer before the try. The finally block below restores the
        // default on both normal return and exception.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampFolder q = new InsertSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same insert as execute, with the caller's filter passed to executeStatement.
     */
    public static int execute(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertSyncTimestampFolder q = new InsertSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        return q.executeStatement(filter, false, false);
    }
    
    /**
     * Migration variant with a filter. It uses the same set, execute and reset sequence as the
     * unfiltered migration method.
     */
    public static int executeEnterpriseMigration(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampFolder q = new InsertSyncTimestampFolder(tsLastSyncTime, tsLastSyncTimeHr, accountId, type);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * All four values are long and final, bound later with setLong in the column order of s_SQL.
     */
    private final long m_tsLastSyncTime;
    private final long m_tsLastSyncTimeHr;
    private final long m_accountId;
    private final long m_type;

    public InsertSyncTimestampFolder(long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type)
    {
        m_tsLastSyncTime = tsLastSyncTime;
        m_tsLastSyncTimeHr = tsLastSyncTimeHr;
        m_accountId = accountId;
        m_type = type;
    }

    /**
     * Binds the values by position. For example, the account id goes to index 3, because
     * TS_ACCOUNT_ID is the third column listed, and the type id goes to index 4 as
     * TS_TYPE_FIELD_ID.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // TS_LAST_SYNC_TIME bigint [1]
        statement.setLong(1, m_tsLastSyncTime);

        // TS_LAST_SYNC_TIME_HR bigint [2]
        statement.setLong(2, m_tsLastSyncTimeHr);

        // TS_ACCOUNT_ID bigint [3]
        statement.setLong(3, m_accountId);

        // TS_TYPE_FIELD_ID bigint [4]
        statement.setLong(4, m_type);
    }
}
