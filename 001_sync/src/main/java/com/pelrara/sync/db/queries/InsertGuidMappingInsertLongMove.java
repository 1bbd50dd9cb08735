/*
 * Writes one row into the guidmap table, binding a long identifier, a string identifier, a type
 * code, an account id and a folder to five placeholders. Each static execute method builds an
 * instance and runs it through the inherited executeStatement, which calls back into getSqlString
 * and setParameters. The executeMoveManager and executeEnterpriseMigration variants first make a
 * different executer the thread default through StatementExecuter. They restore the default in a
 * finally block, so later statements on the same thread are not routed through it, even when the
 * insert throws. Overloads that take an ISQLExceptionFilter pass it on to executeStatement.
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
 * Inserts a new record into GUIDMAP.
 */
public final class InsertGuidMappingInsertLongMove extends AbstractUpdateStatement {

    /**
     * The five placeholders map in order to CAF_GUID, BACKEND_GUID, TYPE, TS_ACCOUNT_ID and
     * FOLDER. setParameters must bind indexes 1 to 5 in exactly this order, so reordering the
     * column list means reordering those binds too.
     */
    private static final String s_SQL = "INSERT INTO guidmap (CAF_GUID,BACKEND_GUID,TYPE,TS_ACCOUNT_ID,FOLDER)" +
                                        "VALUES(?,?,?,?,?)";
    private final long m_lguid;
    private final String m_guid;
    private final int m_infoType;
    private final long m_tsAccountID;
    private final String m_folder;

    protected String getSqlString() {
        return s_SQL;
    }

    public static int execute(long lguid, String guid, int infoType, long tsAccountID,
            String folder) throws PersistenceException {
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        // Returns the count that executeStatement yields. Both flags are false here, as in every
        // other entry point of this class.
        return q.executeStatement(false, false);
    }
    
    public static int execute(long lguid, String guid, int infoType, long tsAccountID,
            String folder, ISQLExceptionFilter filter) throws PersistenceException {
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeMoveManager(long lguid, String guid, int infoType, long tsAccountID,
            String folder) throws PersistenceException {
        // The executer is set before the try. Once it is in place, the finally below always undoes
        // it, whether executeStatement returns or throws PersistenceException.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    public static int executeMoveManager(long lguid, String guid, int infoType, long tsAccountID,
            String folder, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }    
    
    
    public static int executeEnterpriseMigration(long lguid, String guid, int infoType, long tsAccountID,
            String folder) throws PersistenceException {
        // A new EnterpriseMigrationStatementExecutor is created for each call. The move-manager
        // path instead asks MoveManagerStatementExecuter.getExecuter() for its executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    public static int executeEnterpriseMigration(long lguid, String guid, int infoType, long tsAccountID,
            String folder, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertGuidMappingInsertLongMove q =
                new InsertGuidMappingInsertLongMove(lguid, guid, infoType, tsAccountID, folder);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }    

    
    public InsertGuidMappingInsertLongMove(long lguid, String guid, int infoType, long tsAccountID, String folder) {
        m_lguid = lguid;
        m_guid = guid;
        m_infoType = infoType;
        m_tsAccountID = tsAccountID;
        m_folder = folder;
    }

    /**
     * Binds the fields in column order: the long identifier to CAF_GUID at index 1 and the string
     * guid to BACKEND_GUID at index 2. A null guid or folder is passed straight to setString.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_lguid);
        statement.setString(2, m_guid);
        statement.setInt(3, m_infoType);
        statement.setLong(4, m_tsAccountID);
        statement.setString(5, m_folder);
    }
}
