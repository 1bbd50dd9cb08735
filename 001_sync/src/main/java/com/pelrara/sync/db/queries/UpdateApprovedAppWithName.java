/*
 * Sets the NAME column of approvedapps rows that match an app ID, OS type and organization ID. The
 * static entry points build an instance holding the four values and call the inherited
 * executeStatement, which binds them through setParameters. The migration variants wrap that call
 * in a thread-default EnterpriseMigrationStatementExecutor that is reset in a finally block.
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

public final class UpdateApprovedAppWithName extends AbstractUpdateStatement
{
    /**
     * The new name is the first placeholder and the three WHERE keys follow; every row matching
     * all three keys is renamed, and a combination that matches nothing changes no rows.
     */
    private static final String s_SQL =
        "UPDATE approvedapps SET NAME=? WHERE APPID=? AND OSTYPE=? AND ORGID=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "UPDATE @tab(APPROVEDAPPS)SET name=? where appId=? AND osType=? AND orgId=?");
            
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * m_name is the value written; the other three fields only select which rows are updated.
     */
    private final String m_name;
    private final String m_appId;
    private final String m_osType;
    private final long m_orgId;
    
    
    public static int execute(String name, String appId, String osType, long orgId)
    throws PersistenceException
    {
        UpdateApprovedAppWithName q = new UpdateApprovedAppWithName(name, appId, osType, orgId);
        return q.executeStatement(false, true);
    }
    
    /**
     * Makes an EnterpriseMigrationStatementExecutor this thread's default for the duration of this
     * single statement.
     */
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration(String name, String appId, String osType, long orgId)
        throws PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateApprovedAppWithName q = new UpdateApprovedAppWithName(name, appId, osType, orgId);
            int ret;
            try
            {
                ret = q.executeStatement(false, true);
            }
            finally
            {
                // Runs in finally so the thread default is restored even when the update throws.
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return ret;
        }
    
    
    
    /**
     * Passes the caller's filter through to executeStatement; otherwise identical to the
     * four-argument execute.
     */
    public static int execute(String name, String appId, String osType, long orgId, ISQLExceptionFilter filter)
        throws PersistenceException
        {
            UpdateApprovedAppWithName q = new UpdateApprovedAppWithName(name, appId, osType, orgId);
            return q.executeStatement(filter, false, true);
        }
    
    
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration(String name, String appId, String osType, long orgId, ISQLExceptionFilter filter)
        throws PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateApprovedAppWithName q = new UpdateApprovedAppWithName(name, appId, osType, orgId);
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
    
    
    public UpdateApprovedAppWithName(String name, String appId, String osType, long orgId)
    {
        m_name = name;
        m_appId = appId;
        m_osType = osType;
        m_orgId = orgId;
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
    protected void setParameters(PreparedStatement statement)
    throws SQLException
    {
        // Order must match s_SQL: the SET value at index 1, then appId, osType and orgId at 2 to
        // 4, with orgId bound as a long.
        statement.setString(1, m_name);
        statement.setString(2, m_appId);
        statement.setString(3, m_osType);
        statement.setLong(4, m_orgId);
    }
}
