package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Updates just the replica ID for an account with the given ID
 */
public final class UpdateAccountReplicaId extends AbstractUpdateStatement
{
    /**
     * Only REPLICA_ID changes; the login name and its hash are left untouched.
     */
    private static final String s_SQL =
        "UPDATE account SET REPLICA_ID=? WHERE ACCOUNT_ID=?";

    /**
     * Template kept in step with s_SQL so the derived table name matches the updated table.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(account)set replica_id=? where account_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    private final String m_replicaId;

    private final long m_accountId;

    /**
     * @param replicaId  
     * @param accountId 
     * @return rows affected
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(String replicaId, long accountId)
        throws PersistenceException
    {
        UpdateAccountReplicaId q = new UpdateAccountReplicaId(replicaId, accountId);
        // Returns rows affected; zero means the account ID did not match any row.
        return q.executeStatement(false, false);
    }

    /**
     * @param replicaId
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(String replicaId, long accountId)
        throws PersistenceException
    {
        // The migration executor applies only to this thread and only for this one call; it is
        // always reset in finally, so later statements on the thread use the default again.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountReplicaId q = new UpdateAccountReplicaId(replicaId, accountId);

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
     * @param replicaId  
     * @param accountId 
     * @return rows affected
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(String replicaId, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateAccountReplicaId q = new UpdateAccountReplicaId(replicaId, accountId);
        return q.executeStatement(filter, false, false);
    }

    /**
     * @param replicaId
     * @param accountId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(String replicaId, long accountId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        // Same pattern with a filter: set the thread executor, run, then always reset, even when
        // the statement fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAccountReplicaId q = new UpdateAccountReplicaId(replicaId, accountId);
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

    public UpdateAccountReplicaId(String replicaId, long accountId)
    {
        m_replicaId = replicaId;
        m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        // Parameter order must follow the placeholders in s_SQL: replica ID first, then account
        // ID.
        statement.setString(1, m_replicaId);
        statement.setLong(2, m_accountId);
    }
}
