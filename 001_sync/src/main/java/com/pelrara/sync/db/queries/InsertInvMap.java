/*
 * Writes one row linking an account id to the devuid and serveruid strings in the inv_map table.
 * Static execute methods construct an instance and hand it to the inherited executeStatement,
 * which uses getSqlString and setParameters. The executeEnterpriseMigration variants run the same
 * insert with a fresh EnterpriseMigrationStatementExecutor made the thread default, then reset
 * that default in finally. Unlike InsertInvMapMove, this class has no move-manager variant.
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
 * Inserts a new record into inv_map.
 */
public final class InsertInvMap extends AbstractUpdateStatement {

    /**
     * Three placeholders for account id, devuid and serveruid, bound at indexes 1 to 3 by
     * setParameters.
     */
    private static final String s_SQL = "INSERT INTO inv_map (TS_ACCOUNT_ID,DEVUID,SERVERUID)" +
                                        "VALUES(?,?,?)";     
    private static final String tableName=SqlCalendarUtils.getTableNameFromSQL("insert " +
            "into @tab(inv_map)(ts_account_id,DEVUID,SERVERUID)VALUES(?,?,?)");
    
    private final long m_accountId;
    private final String m_devuid;
    private final String m_serveruid;
    
    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, String devuid, String serveruid) throws PersistenceException {
        InsertInvMap q = new InsertInvMap(accountId, devuid, serveruid);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, String devuid, String serveruid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertInvMap q = new InsertInvMap(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally {
            // Runs even when executeStatement throws, so the migration executer does not stay the
            // thread default for later statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }    
    
    public static int execute(long accountId, String devuid, String serveruid, ISQLExceptionFilter filter) 
        throws PersistenceException
    {
        InsertInvMap q = new InsertInvMap(accountId, devuid, serveruid);
        // The filter is passed through to executeStatement, and both boolean flags stay false as
        // in the unfiltered call.
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, String devuid, String serveruid, ISQLExceptionFilter filter) 
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertInvMap q = new InsertInvMap(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }    
    
    public InsertInvMap(long accountId, String devuid, String serveruid) {
        m_accountId = accountId;
        m_devuid = devuid;
        m_serveruid = serveruid;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_accountId);
        statement.setString(2, m_devuid);
        statement.setString(3, m_serveruid);
    }
}
