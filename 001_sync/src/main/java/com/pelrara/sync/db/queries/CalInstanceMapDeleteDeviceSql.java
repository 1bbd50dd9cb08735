/*
 * Deletes every cal_instance_map row for one account and device pair. Callers use the static
 * methods, and each one builds an instance holding the two ids and runs the inherited
 * executeStatement. The overridden getSqlString and setParameters supply the statement text and
 * its bound values. The executeEnterpriseMigration variants run the same delete with an
 * EnterpriseMigrationStatementExecutor installed as the thread's default executor for that call
 * only.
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

public final class CalInstanceMapDeleteDeviceSql extends AbstractUpdateStatement
{
    private static final String   s_SQL        = "DELETE FROM cal_instance_map WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

    private final static String   tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and ts_device_id=?");


    private final long            m_accountId;
    private final long            m_ts_device_id;

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(long accountId, long ts_device_id) throws PersistenceException
    {
        CalInstanceMapDeleteDeviceSql q = new CalInstanceMapDeleteDeviceSql(accountId, ts_device_id);
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(long accountId, long ts_device_id) throws PersistenceException
    {
        // Installed before the try. The finally below resets it, so the migration executor does
        // not stay on this thread after the delete, whether the delete succeeds or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        CalInstanceMapDeleteDeviceSql q = new CalInstanceMapDeleteDeviceSql(accountId, ts_device_id);
        
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(long accountId, long ts_device_id, ISQLExceptionFilter filter) throws PersistenceException
    {
        CalInstanceMapDeleteDeviceSql q = new CalInstanceMapDeleteDeviceSql(accountId, ts_device_id);
        // Same delete, with the filter passed to executeStatement ahead of the same two flags.
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId, long ts_device_id, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        CalInstanceMapDeleteDeviceSql q = new CalInstanceMapDeleteDeviceSql(accountId, ts_device_id);
        
        int ret;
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

    public CalInstanceMapDeleteDeviceSql(long accountId, long ts_device_id)
    {
        m_accountId = accountId;
        m_ts_device_id = ts_device_id;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Indexes follow the ? order in s_SQL, account first and device second; swapping them
        // would match each id against the other column.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_ts_device_id);
    }

}
