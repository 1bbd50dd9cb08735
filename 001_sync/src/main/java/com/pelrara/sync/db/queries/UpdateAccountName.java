package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Murmur2;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Renames an account
 */
public final class UpdateAccountName extends AbstractUpdateStatement
{
    /**
     * LOGIN_NAME_HASH is stored next to the name, so the two must always be written together by
     * this statement; updating LOGIN_NAME alone elsewhere would leave the hash stale.
     */
    private static final String s_SQL =
        "UPDATE account SET LOGIN_NAME=?,LOGIN_NAME_HASH=? WHERE ACCOUNT_ID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(account)set login_name=?,login_name_hash=? where account_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    private final String m_loginName;

    private final long m_accountId;

    /**
     * Executes this prepared statement.
     * 
     * @param loginName
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(String loginName, long accountId)
        throws PersistenceException
    {
        UpdateAccountName q = new UpdateAccountName(loginName, accountId);
        // Returns the number of rows updated; zero means no account has this ID.
        return q.executeStatement(false, false);
    }

    /**
     * Executes this prepared statement in an EnterpriseMigrationStatementExecutor.
     * 
     * @param loginName
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(String loginName, long accountId)
        throws PersistenceException
    {
        // The executor is set per thread before the statement runs, so executeStatement picks it
        // up; the finally block below restores the default even if execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountName q = new UpdateAccountName(loginName, accountId);
        int ret;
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
     * Executes this prepared statement.
     * 
     * @param loginName
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(String loginName, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateAccountName q = new UpdateAccountName(loginName, accountId);
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes this prepared statement in an EnterpriseMigrationStatementExecutor.
     * 
     * @param loginName
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(String loginName, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        // Same thread-default swap as the unfiltered variant; the filter is passed through so that
        // the filter decides which SQL errors are handled during the migration run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountName q = new UpdateAccountName(loginName, accountId);
        int ret;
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

    public UpdateAccountName(String loginName, long accountId)
    {
        m_loginName = loginName;
        m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        statement.setString(1, m_loginName);
        // The hash is computed from the same string bound to parameter 1, keeping LOGIN_NAME_HASH
        // consistent with LOGIN_NAME. Changing the hash function would break matching against
        // hashes already stored.
        statement.setLong(2, Murmur2.hash64(m_loginName));
        statement.setLong(3, m_accountId);
    }
}
