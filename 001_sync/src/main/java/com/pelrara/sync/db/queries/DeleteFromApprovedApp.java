/*
 * Removes approvedapps rows that match an app id, an OS type and an organisation id together. The
 * three values are stored in final fields and bound in placeholder order. Each static method
 * constructs an instance and runs it through executeStatement, directly or with an
 * EnterpriseMigrationStatementExecutor installed as the thread default, and with or without an
 * ISQLExceptionFilter.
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

/**
 * Each instance describes one delete, and the static methods below use it for a single
 * executeStatement call.
 */
public final class DeleteFromApprovedApp extends AbstractUpdateStatement {
	
    /**
     * All three keys are ANDed, so a row with the same app id under another OS type or
     * organisation is not deleted.
     */
    private static final String s_SQL =
        "DELETE FROM approvedapps WHERE APPID=? AND OSTYPE=? AND ORGID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "DELETE FROM @tab(APPROVEDAPPS)"+
        "where appId=? AND osType=? AND orgId=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    private final String m_appId;
    private final String m_osType;
    private final long m_orgId;

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The order must match s_SQL: 1 is APPID, 2 is OSTYPE and 3 is ORGID. ORGID is bound as a
        // long.
        statement.setString(1, m_appId);
        statement.setString(2, m_osType);
        statement.setLong(3, m_orgId);
    }

    public DeleteFromApprovedApp(String appId, String osType, long orgId) {
        m_appId = appId;
        m_osType = osType;
        m_orgId = orgId;
    }

    public static int execute(String appId, String osType, long orgId) throws PersistenceException{
        DeleteFromApprovedApp q = new DeleteFromApprovedApp(appId, osType, orgId);
        // Like DeleteDeviceWithDeviceIdandUsername, this class passes false, true as the
        // executeStatement flags in every overload.
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(String appId, String osType, long orgId) throws PersistenceException{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteFromApprovedApp q = new DeleteFromApprovedApp(appId, osType, orgId);
        try {
            return q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(String appId, String osType, long orgId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteFromApprovedApp q = new DeleteFromApprovedApp(appId, osType, orgId);
        return q.executeStatement(filter,false, true);
    }
    
    public static int executeEnterpriseMigration(String appId, String osType, long orgId, ISQLExceptionFilter filter) throws PersistenceException {
        // Installed before execution and reset in finally, so the migration executor is cleared
        // from the thread whether the delete succeeds or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteFromApprovedApp q = new DeleteFromApprovedApp(appId, osType, orgId);
        try {
            return q.executeStatement(filter,false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
