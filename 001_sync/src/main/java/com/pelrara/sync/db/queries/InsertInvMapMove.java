/*
 * Inserts the same three-column inv_map row as InsertInvMap, with separate entry points for plain,
 * move-manager and enterprise-migration runs. Each entry point builds an instance whose
 * setParameters binds account id, devuid and serveruid. It then calls the inherited
 * executeStatement with or without an ISQLExceptionFilter. The move-manager and migration paths
 * swap in a thread default executer before the insert and call resetThreadDefaultStatementExecuter
 * in finally. Callers on the same thread should therefore not expect the swapped executer to
 * remain afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts a new record into inv_map.  The copy used for moveuser statements.
 * 
 * @see AbstractUpdateStatement
 */
public final class InsertInvMapMove extends AbstractUpdateStatement {

    /**
     * Same statement text as InsertInvMap. The parameter order TS_ACCOUNT_ID, DEVUID, SERVERUID
     * must stay matched with the binds in setParameters.
     */
    private static final String s_SQL = "INSERT INTO inv_map (TS_ACCOUNT_ID,DEVUID,SERVERUID)" +
                                        "VALUES(?,?,?)";
    private final long m_accountId;
    private final String m_devuid;
    private final String m_serveruid;

    protected String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, String devuid, String serveruid) throws PersistenceException {
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        // Runs with whatever executer is already the thread default; no swap happens on this path.
        return q.executeStatement(false, false);
    }
    
    public static int execute(long accountId, String devuid, String serveruid, ISQLExceptionFilter filter) 
            throws PersistenceException {
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        return q.executeStatement(filter, false, false);
    }        

    public static int executeMoveManager(long accountId, String devuid, String serveruid) 
            throws PersistenceException {
        // The move-manager executer comes from MoveManagerStatementExecuter.getExecuter() rather
        // than a constructor. The migration variants below create a new executor on every call.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally {
            // Resetting in finally keeps a failed insert from leaving the move-manager executer as
            // the thread default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }
    
    public static int executeMoveManager(long accountId, String devuid, String serveruid, ISQLExceptionFilter filter) 
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }      
    
    public static int executeEnterpriseMigration(long accountId, String devuid, String serveruid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }    
    
    public static int executeEnterpriseMigration(long accountId, String devuid, String serveruid, ISQLExceptionFilter filter) 
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertInvMapMove q = new InsertInvMapMove(accountId, devuid, serveruid);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }    
    
    public InsertInvMapMove(long accountId, String devuid, String serveruid) {
        m_accountId = accountId;
        m_devuid = devuid;
        m_serveruid = serveruid;
    }

    /**
     * Index 1 takes a long, and indexes 2 and 3 take strings. Null uids are handed straight to
     * setString.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_accountId);
        statement.setString(2, m_devuid);
        statement.setString(3, m_serveruid);
    }
}
