/*
 * Deletes every cal_instance_map row for one account, whatever the device, and mirrors the
 * per-device delete with a single bound id. The static execute methods build an instance and call
 * the inherited executeStatement, optionally with an ISQLExceptionFilter.
 * executeEnterpriseMigration wraps the same call, setting an EnterpriseMigrationStatementExecutor
 * as the thread default and resetting it in a finally block.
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

public final class CalInstanceMapDeleteUserSql extends AbstractUpdateStatement
{
    private static final String   s_SQL        = "DELETE FROM cal_instance_map WHERE TS_ACCOUNT_ID=?";
    private final static String   tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=?");
    private final long            m_accountId;

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(long accountId) throws PersistenceException
    {
        CalInstanceMapDeleteUserSql q = new CalInstanceMapDeleteUserSql(accountId);
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(long accountId) throws PersistenceException
    {
        // Set outside the try, but the constructor below only assigns a field. Once this set
        // succeeds, the reset in finally is always reached.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        CalInstanceMapDeleteUserSql q = new CalInstanceMapDeleteUserSql(accountId);
        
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

    public static int execute(long accountId, ISQLExceptionFilter filter) throws PersistenceException
    {
        CalInstanceMapDeleteUserSql q = new CalInstanceMapDeleteUserSql(accountId);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        CalInstanceMapDeleteUserSql q = new CalInstanceMapDeleteUserSql(accountId);
        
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

    public CalInstanceMapDeleteUserSql(long accountId)
    {
        m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // s_SQL has a single ?, so index 1 carries the account id.
        statement.setLong(1, m_accountId);
    }

}
