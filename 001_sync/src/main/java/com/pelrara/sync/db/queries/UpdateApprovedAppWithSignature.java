/*
 * Stores a new SIGNATURE value on approvedapps rows keyed by app ID, OS type and organization ID.
 * Each static method wraps its arguments in a fresh instance and runs it via the inherited
 * executeStatement, which fills the statement through setParameters. The enterprise-migration
 * forms route the call through an EnterpriseMigrationStatementExecutor set as the thread default
 * and reset afterwards in finally.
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

public final class UpdateApprovedAppWithSignature extends AbstractUpdateStatement
{
    /**
     * Only SIGNATURE changes; NAME, which UpdateApprovedAppWithName writes, is left alone, and a
     * row is updated only when appId, osType and orgId all match.
     */
    private static final String s_SQL =
        "UPDATE approvedapps SET SIGNATURE=? WHERE APPID=? AND OSTYPE=? AND ORGID=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "UPDATE @tab(APPROVEDAPPS)SET signature=? where appId=? AND osType=? AND orgId=?");
    
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * m_signature is the value written; appId, osType and orgId only pick the rows.
     */
    private final String m_signature;
    private final String m_appId;
    private final String m_osType;
    private final long m_orgId;
    
    
    public static int execute(String signature, String appId, String osType, long orgId)
    throws PersistenceException
    {
        UpdateApprovedAppWithSignature q = new UpdateApprovedAppWithSignature(signature, appId, osType, orgId);
        return q.executeStatement(false, true);
    }
    
    /**
     * Installs the migration executer as the thread default before building and running the
     * statement, so this update goes through it.
     */
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration(String signature, String appId, String osType, long orgId)
        throws PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateApprovedAppWithSignature q = new UpdateApprovedAppWithSignature(signature, appId, osType, orgId);
            int ret;
            try
            {
                ret = q.executeStatement(false, true);
            }
            finally
            {
                // In finally so that a failing update still resets the thread default for later
                // statements on the same thread.
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return ret;
        }
    
    
    /**
     * Hands the caller's filter to executeStatement with the same flags as the four-argument
     * execute.
     */
    public static int execute(String signature, String appId, String osType, long orgId, ISQLExceptionFilter filter)
        throws PersistenceException
        {
            UpdateApprovedAppWithSignature q = new UpdateApprovedAppWithSignature(signature, appId, osType, orgId);
            return q.executeStatement(filter, false, true);
        }
    
    @SuppressWarnings("ucd")
    public static int executeEnterpriseMigration(String signature, String appId, String osType, long orgId, ISQLExceptionFilter filter)
        throws PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            UpdateApprovedAppWithSignature q = new UpdateApprovedAppWithSignature(signature, appId, osType, orgId);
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
    
    /**
     * Only stores the four values; nothing touches the database until executeStatement calls
     * setParameters.
     */
    public UpdateApprovedAppWithSignature(String signature, String appId, String osType, long orgId)
    {
        m_signature =signature;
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
        // The signature fills the single SET placeholder at index 1; indices 2 to 4 bind the WHERE
        // keys in the order appId, osType, orgId.
        statement.setString(1, m_signature);
        statement.setString(2, m_appId);
        statement.setString(3, m_osType);
        statement.setLong(4, m_orgId);
    }
}
