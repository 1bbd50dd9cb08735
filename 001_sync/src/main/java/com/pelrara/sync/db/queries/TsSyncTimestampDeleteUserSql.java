/*
 * Deletes every ts_sync_timestamp row of one account, whatever its device, with a single SQL text
 * for all databases. Static entry points build an instance and run it through
 * AbstractUpdateStatement.executeStatement, which uses getSqlString and setParameters. The
 * migration variants set an EnterpriseMigrationStatementExecutor as the thread default for one
 * execution and reset it in finally.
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

public final class TsSyncTimestampDeleteUserSql extends AbstractUpdateStatement

{

    /**
     * The same text is used on every database. It has no row cap, so one call clears the account.
     */
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Returns executeStatement's int without change.
     */
    public static int execute(long accountid)
        throws PersistenceException
    {
        TsSyncTimestampDeleteUserSql q = new TsSyncTimestampDeleteUserSql(accountid);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountid)
        throws PersistenceException
    {
        // Takes effect on the calling thread only until the reset in the finally block.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampDeleteUserSql q = new TsSyncTimestampDeleteUserSql(accountid);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Runs even if executeStatement throws, so the migration executer is never left on the
            // thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Forwards the caller's filter to executeStatement with the same flags as the plain call.
     */
    public static int execute(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        TsSyncTimestampDeleteUserSql q = new TsSyncTimestampDeleteUserSql(accountid);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampDeleteUserSql q = new TsSyncTimestampDeleteUserSql(accountid);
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

    public TsSyncTimestampDeleteUserSql(long accountid)
    {
        m_accountid = accountid;
    }

    /**
     * The account id fills the single placeholder at position 1.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_accountid);
    }

    private static final String s_SQL = "DELETE FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=?";
    private final long m_accountid;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TS_SYNC_TIMESTAMP)where ts_account_id=?");
}
