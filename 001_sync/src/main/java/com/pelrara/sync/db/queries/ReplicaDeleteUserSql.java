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
 * Deletes every replicas row for one account. The delete runs with the second executeStatement
 * flag set to true, while ReplicasDelete runs the same SQL with it false.
 */
public final class ReplicaDeleteUserSql extends AbstractUpdateStatement
{
    
    /**
     * This is the text actually run. tableName is computed from a separate, differently written
     * string, so the two must be kept in step by hand.
     */
    private static final String s_SQL = "DELETE FROM replicas WHERE ACCOUNT_ID=?";
    
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("delete from @tab(replicas)where account_id=?");
    
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * 
     * @param param
     *            the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int execute(long param) throws PersistenceException
    {
        // A new instance for each call keeps the account ID per call, so concurrent callers do not
        // share state.
        ReplicaDeleteUserSql q = new ReplicaDeleteUserSql(param);
        return q.executeStatement(false, true);
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and
     * reset default statement executer to its value on entry.
     * 
     * @param param
     *            the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration(long param)
            throws PersistenceException
    {
        // The executer is switched before the statement is built and put back in finally, so a
        // failing delete still leaves the thread's default as it was on entry.
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ReplicaDeleteUserSql q = new ReplicaDeleteUserSql(param);
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        } finally
        {
            // This runs even when executeStatement throws, so the next statement on this thread
            // never picks up the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * 
     * @param param
     *            the value of the parameter
     * @param filter
     *            the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int execute(long param, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        ReplicaDeleteUserSql q = new ReplicaDeleteUserSql(param);
        return q.executeStatement(filter, false, true);
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and
     * reset default statement executer to its value on entry.
     * 
     * @param param
     *            the value of the parameter
     * @param filter
     *            the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration(long param,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        // Same switch and reset as the method without a filter; only the exception filter passed
        // to executeStatement differs.
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ReplicaDeleteUserSql q = new ReplicaDeleteUserSql(param);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, true);
        } finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    private final long m_accountId;
    
    public ReplicaDeleteUserSql(long accountId)
    {
        super();
        m_accountId = accountId;
    }
    
    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        int col = 1;
        // One bind parameter, so col only ever goes from 1 to 2. The ++ keeps the same pattern as
        // classes with more columns.
        statement.setLong(col++, m_accountId);
    }
}
