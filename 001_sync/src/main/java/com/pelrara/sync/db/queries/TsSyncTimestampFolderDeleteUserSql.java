/*
 * Deletes every ts_sync_timestamp_folder row of one account, using one SQL text for all databases.
 * Static entry points create an instance and run it through executeStatement, which uses
 * getSqlString for the text and setParameters for binding. The migration variants put an
 * EnterpriseMigrationStatementExecutor in place as the thread default for one execution and reset
 * it in finally.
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

public final class TsSyncTimestampFolderDeleteUserSql extends AbstractUpdateStatement

{

    /**
     * Needs no dialect check because the text has no row-limiting syntax. All matching rows go in
     * one call.
     */
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Returns executeStatement's int result directly.
     */
    public static int execute(long accountid)
        throws PersistenceException
    {
        TsSyncTimestampFolderDeleteUserSql q = new TsSyncTimestampFolderDeleteUserSql(accountid);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long accountid)
        throws PersistenceException
    {
        // Changes the calling thread's default executer before the statement is created and run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampFolderDeleteUserSql q = new TsSyncTimestampFolderDeleteUserSql(accountid);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // Resetting in finally keeps a failed execution from leaving the migration executer on
            // the thread for later statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Identical to the one-argument form apart from passing the caller's ISQLExceptionFilter to
     * executeStatement.
     */
    public static int execute(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        TsSyncTimestampFolderDeleteUserSql q = new TsSyncTimestampFolderDeleteUserSql(accountid);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TsSyncTimestampFolderDeleteUserSql q = new TsSyncTimestampFolderDeleteUserSql(accountid);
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

    public TsSyncTimestampFolderDeleteUserSql(long accountid)
    {
        m_accountid = accountid;
    }

    /**
     * Binds the account id to the statement's only placeholder.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_accountid);
    }

    private static final String s_SQL = "DELETE FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
    private final long m_accountid;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TS_SYNC_TIMESTAMP_FOLDER)where ts_account_id=?");
}
