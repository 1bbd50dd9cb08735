/*
 * Drops the index IDX_GRADUATED_SYNC_1 using a fixed DROP INDEX statement. Execution is delegated
 * to the inherited executeStatement from four static methods. Two of them pass a caller's
 * exception filter, and two run while an EnterpriseMigrationStatementExecutor is the thread
 * default.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropGraduatedSyncIDXSql1 extends AbstractUpdateStatement {
   
    /**
     * The index is named without a table qualifier, and the text has no placeholders.
     */
    private final static String s_SQL = "DROP INDEX IDX_GRADUATED_SYNC_1 " ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Runs under whichever executer the thread already has.
     */
    public static int execute() throws PersistenceException {
        DropGraduatedSyncIDXSql1 stmt = new DropGraduatedSyncIDXSql1();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Installed just for this call; the finally below resets it.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropGraduatedSyncIDXSql1 stmt = new DropGraduatedSyncIDXSql1();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGraduatedSyncIDXSql1 stmt = new DropGraduatedSyncIDXSql1();
        return stmt.executeStatement(filter, false, true);
    }
     
    /**
     * Same bracketing as the unfiltered migration method, but with the filter and flags false and
     * true passed on.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropGraduatedSyncIDXSql1 stmt = new DropGraduatedSyncIDXSql1();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty override; no values are bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
