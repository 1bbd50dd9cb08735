/*
 * Writes a new LOGIN_NAME_HASH for one account, unconditionally, using a single SQL text for every
 * database. Static entry points build an instance and run it through executeStatement, which uses
 * getSqlString and setParameters. The migration variants place an
 * EnterpriseMigrationStatementExecutor as the thread default around one execution and reset it in
 * finally.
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

public final class UpdateAccountHash extends AbstractUpdateStatement

{

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * The hash value is taken as given and not computed here. Returns executeStatement's int as
     * is.
     */
    public static int execute(long loginNameHash, long accountId)
        throws PersistenceException
    {
        UpdateAccountHash q = new UpdateAccountHash(loginNameHash, accountId);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long loginNameHash, long accountId)
        throws PersistenceException
    {
        // Affects only the calling thread, until the reset in the finally block.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountHash q = new UpdateAccountHash(loginNameHash, accountId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // Runs even when executeStatement throws, so the migration executer does not carry
            // over to later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Passes the caller's ISQLExceptionFilter to executeStatement with the same flags as the plain
     * call.
     */
    public static int execute(long loginNameHash, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateAccountHash q = new UpdateAccountHash(loginNameHash, accountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long loginNameHash, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountHash q = new UpdateAccountHash(loginNameHash, accountId);
        int ret = 0;
        try
        {
            ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public UpdateAccountHash(long loginNameHash, long accountId)
    {
        m_loginNameHash = loginNameHash;
        m_accountId = accountId;
    }

    /**
     * The hash goes to placeholder 1 and the account to placeholder 2, matching the SET and WHERE
     * order. Reversing them would write the account id as the hash.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_loginNameHash);
        statement.setLong(2, m_accountId);
    }

    /**
     * Unlike UpdateAccountFlags, there is no check of the old value, so the last writer's hash
     * wins.
     */
    private static final String s_SQL = "UPDATE account SET LOGIN_NAME_HASH=? WHERE ACCOUNT_ID=?";
    private final long m_loginNameHash;
    private final long m_accountId;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(account)set login_name_hash=? where account_id=?");
}
