/*
 * Sets an account's FLAGS column only if its current value still equals an expected old value,
 * acting as a compare-and-set on one row. Static entry points build an instance and run it through
 * executeStatement, which uses getSqlString and setParameters. The migration variants install an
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

public final class UpdateAccountFlags extends AbstractUpdateStatement

{

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * The arguments are the new value first, then the account, then the expected old value, the
     * same order the placeholders are bound in. Unlike the delete statements, the second flag
     * passed to executeStatement here is false.
     */
    public static int execute(long flags, long accountId, long oldflags)
        throws PersistenceException
    {
        UpdateAccountFlags q = new UpdateAccountFlags(flags, accountId, oldflags);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long flags, long accountId, long oldflags)
        throws PersistenceException
    {
        // Replaced only for this one execution. The finally block below restores the thread
        // default even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountFlags q = new UpdateAccountFlags(flags, accountId, oldflags);
        int ret = 0;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Hands the caller's ISQLExceptionFilter to executeStatement with the same flags as the plain
     * call.
     */
    public static int execute(long flags, long accountId, long oldflags, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateAccountFlags q = new UpdateAccountFlags(flags, accountId, oldflags);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long flags, long accountId, long oldflags, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountFlags q = new UpdateAccountFlags(flags, accountId, oldflags);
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

    public UpdateAccountFlags(long flags, long accountId, long oldflags)
    {
        m_flags = flags;
        m_accountId = accountId;
        m_oldflags = oldflags;
    }

    /**
     * The bind order must follow the SQL: new flags at 1, account at 2, old flags at 3. Swapping 1
     * and 3 would invert the update.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setLong(1, m_flags);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_oldflags);
    }

    /**
     * Example: if the stored FLAGS is 4, execute(6, 42, 4) changes account 42 to 6. If another
     * writer already changed it to 5, the WHERE matches nothing and the row is left as it is.
     */
    private static final String s_SQL = "UPDATE account SET FLAGS=? WHERE ACCOUNT_ID=? AND FLAGS=?";
    private final long m_flags;
    private final long m_accountId;
    private final long m_oldflags;
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(account)set flags=? where account_id=? and flags=?");
}
