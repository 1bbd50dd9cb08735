/*
 * Writes a new TS_TIME_SYNC_IN_DEVICE value into ts_record_mapping for the rows that match one
 * account id, record id and device id. Each static entry point builds an instance holding the four
 * values and calls the inherited executeStatement. The class supplies that statement's SQL text
 * through getSqlString and its bind values through setParameters. The executeEnterpriseMigration
 * variants install an EnterpriseMigrationStatementExecutor as the thread default around that call,
 * and the overloads taking an ISQLExceptionFilter pass it on.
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

public final class UpdateTimeSyncInDevice extends AbstractUpdateStatement
{
    public static int execute(long timeSyncInDevice_, long accountId_,
            long gudRecId_, long deviceId_) throws PersistenceException
    {
        UpdateTimeSyncInDevice q = new UpdateTimeSyncInDevice(
                timeSyncInDevice_, accountId_, gudRecId_, deviceId_);
        // The int from executeStatement is returned unchanged, and both flags are false, as in
        // every call in this file.
        return q.executeStatement(false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(long timeSyncInDevice_,
            long accountId_, long gudRecId_, long deviceId_)
            throws PersistenceException
    {
        // Only field assignments run between this line and the try, so the finally below covers
        // every way the statement can fail.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDevice q = new UpdateTimeSyncInDevice(
                timeSyncInDevice_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(false, false);
        } finally {
            // Resetting in finally means an exception from executeStatement cannot leave the
            // migration executer installed as this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(long timeSyncInDevice_, long accountId_,
            long gudRecId_, long deviceId_, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        UpdateTimeSyncInDevice q = new UpdateTimeSyncInDevice(
                timeSyncInDevice_, accountId_, gudRecId_, deviceId_);
        // Same as the four-argument execute, except that the filter goes to executeStatement, and
        // no null check is made on it here.
        return q.executeStatement(filter, false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(long timeSyncInDevice_,
            long accountId_, long gudRecId_, long deviceId_,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDevice q = new UpdateTimeSyncInDevice(
                timeSyncInDevice_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Stores the values only; no SQL runs until executeStatement is called.
     */
    public UpdateTimeSyncInDevice(long timeSyncInDevice_, long accountId_,
            long gudRecId_, long deviceId_)
    {
        m_timeSyncInDevice = timeSyncInDevice_;
        m_accountId = accountId_;
        m_gudRecId = gudRecId_;
        m_deviceId = deviceId_;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        // The indexes follow the ? order in s_SQL: 1 is the new time in SET, and 2 to 4 are the
        // WHERE keys for account, record and device. All four are longs, so swapping two of them
        // still compiles but targets other rows.
        statement.setLong(1, m_timeSyncInDevice);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_gudRecId);
        statement.setLong(4, m_deviceId);
    }

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    private final long m_timeSyncInDevice;
    private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;
    /**
     * A row changes only when all three key columns match, and no row changes when none match.
     */
    private static final String s_SQL = 
"UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?" +
" WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    /**
     * Evaluated once, when the class is initialised, so an exception thrown by getTableNameFromSQL
     * would make that initialisation fail.
     */
    @SuppressWarnings("unused")
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)" +
        "set ts_time_sync_in_device=? where ts_account_id=? and " +
        "ts_gud_record_id=? and ts_device_id=?");
}
