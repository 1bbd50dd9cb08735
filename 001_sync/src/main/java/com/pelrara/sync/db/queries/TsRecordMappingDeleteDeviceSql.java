/*
 * Deletes the ts_record_mapping rows that belong to one account and device pair, using SQL text
 * chosen for the current database. Each static entry point builds an instance and calls
 * executeStatement from AbstractUpdateStatement, which draws on getSqlString and setParameters.
 * The migration variants install an EnterpriseMigrationStatementExecutor as the thread's default
 * executer for one execution and reset it afterwards.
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

public final class TsRecordMappingDeleteDeviceSql extends AbstractUpdateStatement

{

    @Override
    public String getSqlString()
    {
        // The checks run in this order and the first match wins. A database that none of the four
        // checks recognises gets the DB2 text.
        if (isSQLServer())
            return s_SQLServer;
        if (isMySQL())
            return s_MySQL;
        if (isAS400DB2())
            return s_SQLDB2AS400;
        if (isCloudscape())
            return s_SQLCloudscape;
        else
            return s_SQLDB2;
    }

    /**
     * Returns the int from executeStatement unchanged. Every entry point in this class passes the
     * same two flags.
     */
    public static int execute(long accountId, long deviceId)
        throws PersistenceException
    {
        TsRecordMappingDeleteDeviceSql q = new TsRecordMappingDeleteDeviceSql(accountId, deviceId);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId)
        throws PersistenceException
    {
        // Swaps the calling thread's default executer before the statement is built and run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsRecordMappingDeleteDeviceSql q = new TsRecordMappingDeleteDeviceSql(accountId, deviceId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Runs in finally, so the thread default is reset even when executeStatement throws.
            // Otherwise the migration executer would stay in place for later statements on this
            // thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Works like the two-argument execute but hands the caller's ISQLExceptionFilter to
     * executeStatement.
     */
    public static int execute(long accountId, long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        TsRecordMappingDeleteDeviceSql q = new TsRecordMappingDeleteDeviceSql(accountId, deviceId);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsRecordMappingDeleteDeviceSql q = new TsRecordMappingDeleteDeviceSql(accountId, deviceId);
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

    public TsRecordMappingDeleteDeviceSql(long accountId, long deviceId)
    {
        m_accountId = accountId;
        m_deviceId = deviceId;
    }

    /**
     * Binds the account to placeholder 1 and the device to placeholder 2. Every dialect string
     * keeps that order, so one binding serves all of them.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
    }

    /**
     * The DB2, MySQL and SQL Server texts delete at most 5000 rows per call, so a pair with 12000
     * rows takes three calls (5000, 5000, 2000). The Cloudscape and AS400 texts have no cap and
     * remove every match at once.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? limit 5000";
    private static final String s_SQLServer = "DELETE TOP(5000) FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? ";
    private static final String s_SQLCloudscape = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? ";
    private static final String s_MySQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? limit 5000";
    private static final String s_SQLDB2AS400 = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? ";
    private final long m_accountId;
    private final long m_deviceId;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete @top(5000)from @tab(TS_RECORD_MAPPING)where ts_account_id=? and ts_device_id=? @limit(5000)");
}
