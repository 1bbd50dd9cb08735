/*
 * Drops the FAKE column from TS_SYNC_TIMESTAMP using a constant ALTER TABLE statement. Static
 * entry points build a new instance and let the inherited executeStatement run it. The migration
 * forms set a thread-default executer before the run and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropFakeColumn extends AbstractUpdateStatement {
   
    /**
     * The column is named directly, so the database rejects the statement if TS_SYNC_TIMESTAMP has
     * no FAKE column.
     */
    private final static String s_SQL = "ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN FAKE" ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Runs with the executer already current and no filter.
     */
    public static int execute() throws PersistenceException {
        DropFakeColumn stmt = new DropFakeColumn();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Thread-scoped setting installed before the statement object is created.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropFakeColumn stmt = new DropFakeColumn();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    /**
     * Hands the filter to the base class with flags false and true.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropFakeColumn stmt = new DropFakeColumn();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropFakeColumn stmt = new DropFakeColumn();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty; the statement takes no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
