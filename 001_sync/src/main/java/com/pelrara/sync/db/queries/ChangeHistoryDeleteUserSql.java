/*
 * Deletes change_history rows for one account and picks the statement text for the database
 * dialect each time getSqlString is called. On SQL Server, on MySQL and on the default DB2 path,
 * one execution removes at most 5000 rows. The AS400 DB2 and Cloudscape forms remove all matching
 * rows at once. The static execute and executeEnterpriseMigration methods follow the calendar
 * deletes: build an instance and run the inherited executeStatement, and for migration install the
 * migration executor on the thread only during the call.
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

public final class ChangeHistoryDeleteUserSql extends AbstractUpdateStatement
{
    private static final String s_SQLDB2       = "DELETE FROM change_history WHERE TS_ACCOUNT_ID=? limit 5000";
    private static final String s_SQLServer    = "DELETE TOP(5000) FROM change_history WHERE TS_ACCOUNT_ID=? ";
    private static final String s_SQLCloudscape    = "DELETE FROM change_history WHERE TS_ACCOUNT_ID=? ";
    private static final String s_MySQL    = "DELETE FROM change_history WHERE TS_ACCOUNT_ID=? limit 5000";
    private static final String s_SQLDB2AS400 = "DELETE FROM change_history WHERE TS_ACCOUNT_ID=? ";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete @top(5000)from @tab(CHANGE_HISTORY)where TS_ACCOUNT_ID=? @limit(5000)");

    private final long m_accountId;

    @Override
    public String getSqlString()
    {
        // The checks run in order and the first true one wins; AS400 DB2 is tested before the
        // fallback, so it never gets the limit clause. With 12000 rows for an account, one SQL
        // Server call deletes 5000 and leaves 7000, while one Cloudscape call deletes all 12000.
        if(isSQLServer())
            return s_SQLServer;
        else if (isMySQL())
            return s_MySQL;
        else if (isAS400DB2())
            return s_SQLDB2AS400;
        else if(isCloudscape())
            return s_SQLCloudscape;
        else return s_SQLDB2;
    }

    public static int execute(long accountId) throws PersistenceException
    {
        ChangeHistoryDeleteUserSql q = new ChangeHistoryDeleteUserSql(accountId);
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(long accountId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        ChangeHistoryDeleteUserSql q = new ChangeHistoryDeleteUserSql(accountId);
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
        ChangeHistoryDeleteUserSql q = new ChangeHistoryDeleteUserSql(accountId);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        ChangeHistoryDeleteUserSql q = new ChangeHistoryDeleteUserSql(accountId);
        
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

    public ChangeHistoryDeleteUserSql(long accountId)
    {
        m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Every dialect string has exactly one ?, so index 1 binds the account id whichever text
        // getSqlString returned.
        statement.setLong(1, m_accountId);
    }
}
