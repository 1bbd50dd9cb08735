/*
 * Deletes the ts_sync_timestamp rows of one account and device pair, using one SQL text for every
 * database. Static entry points construct an instance and call executeStatement, which relies on
 * getSqlString and setParameters. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread default around one execution and reset it
 * afterwards.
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

public final class TsSyncTimestampDeleteDeviceSql extends AbstractUpdateStatement

{

    /**
     * Unlike the record mapping deletes, there is no dialect check here and no row cap, so one
     * call removes every matching row.
     */
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Returns executeStatement's int as is.
     */
    public static int execute(long accountId, long deviceId)
        throws PersistenceException
    {
        TsSyncTimestampDeleteDeviceSql q = new TsSyncTimestampDeleteDeviceSql(accountId, deviceId);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId)
        throws PersistenceException
    {
        // Swaps the thread's default executer before execution. The finally block below is the
        // only thing that undoes it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampDeleteDeviceSql q = new TsSyncTimestampDeleteDeviceSql(accountId, deviceId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Resets even on failure, so later statements on this thread go back to the usual
            // executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the two-argument form, with the caller's ISQLExceptionFilter handed to
     * executeStatement.
     */
    public static int execute(long accountId, long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        TsSyncTimestampDeleteDeviceSql q = new TsSyncTimestampDeleteDeviceSql(accountId, deviceId);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampDeleteDeviceSql q = new TsSyncTimestampDeleteDeviceSql(accountId, deviceId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public TsSyncTimestampDeleteDeviceSql(long accountId, long deviceId)
    {
        m_accountId = accountId;
        m_deviceId = deviceId;
    }

    /**
     * Placeholder 1 is the account and placeholder 2 the device, matching the WHERE clause.
     * Swapping them would delete rows for a different pair.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
    }

    private static final String s_SQL = "DELETE FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
    private final long m_accountId;
    private final long m_deviceId;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TS_SYNC_TIMESTAMP)where ts_account_id=? and ts_device_id=?");
}
