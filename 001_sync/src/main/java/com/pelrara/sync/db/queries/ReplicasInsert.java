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
 * Inserts one replicas row mapping an account to a mail server and mail file.
 */
public final class ReplicasInsert extends AbstractUpdateStatement
{
    
    /**
     * Column order here fixes the bind order: account ID, then server name, then mail file.
     * setParameters must follow it.
     */
    private static final String s_SQL = "INSERT INTO replicas (ACCOUNT_ID,FMAILSERVER,FMAILFILE)"
            + "VALUES(?,?,?)";
    
    private static final String tableName = SqlCalendarUtils
    .getTableNameFromSQL("INSERT INTO @tab(Replicas)(ACCOUNT_ID,fmailserver,fmailfile)VALUES(?,?,?)");
    
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * 
     * @param param1
     *            the value of the parameter
     * @param param2
     *            the value of the parameter
     * @param param3
     *            the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int execute(long param1, String param2, String param3)
            throws PersistenceException
    {
        // param2 and param3 go to FMAILSERVER and FMAILFILE in that order; swapping them stores
        // the values in the wrong columns without an error.
        ReplicasInsert q = new ReplicasInsert(param1, param2, param3);
        return q.executeStatement(false, false);
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and
     * reset default statement executer to its value on entry.
     * 
     * @param param1
     *            the value of the parameter
     * @param param2
     *            the value of the parameter
     * @param param3
     *            the value of the parameter
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration(long param1, String param2,
            String param3) throws PersistenceException
    {
        // The migration executer is set before construction and always reset in finally, even if
        // the insert fails, for example on a duplicate key.
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ReplicasInsert q = new ReplicasInsert(param1, param2, param3);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Execute the statement in the thread default statement executer.
     * 
     * @param param1
     *            the value of the parameter
     * @param param2
     *            the value of the parameter
     * @param param3
     *            the value of the parameter
     * @param filter
     *            the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int execute(long param1, String param2, String param3,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        ReplicasInsert q = new ReplicasInsert(param1, param2, param3);
        return q.executeStatement(filter, false, false);
    }
    
    /**
     * Execute the statement in an enterprise migration statement executer, and
     * reset default statement executer to its value on entry.
     * 
     * @param param1
     *            the value of the parameter
     * @param param2
     *            the value of the parameter
     * @param param3
     *            the value of the parameter
     * @param filter
     *            the exception filter to use for this execution
     * @return the number of rows updated
     * @exception PersistenceException
     *                thrown if the statement fails to execute.
     */
    public static int executeEnterpriseMigration(long param1, String param2,
            String param3, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        // Same set and reset as the other migration method, with the filter passed through to
        // executeStatement.
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ReplicasInsert q = new ReplicasInsert(param1, param2, param3);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    private final long m_accountId;
    
    private final String m_serverName;
    
    private final String m_mailFile;
    
    /**
     * Strings are stored as given, with no null or empty check here; whatever is passed is bound
     * as is.
     */
    public ReplicasInsert(long accountId, String serverName, String mailFile)
    {
        super();
        m_accountId = accountId;
        m_serverName = serverName;
        m_mailFile = mailFile;
    }
    
    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        // Binds in the order of the VALUES list: 1 is the account ID, 2 the server name, 3 the
        // mail file.
        int col = 1;
        statement.setLong(col++, m_accountId);
        statement.setString(col++, m_serverName);
        statement.setString(col++, m_mailFile);
    }
}
