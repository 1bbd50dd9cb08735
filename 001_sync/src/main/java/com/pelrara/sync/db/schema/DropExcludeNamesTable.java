/*
 * Drops the excludenames table through the shared update-statement base class. The class
 * contributes only its SQL and an empty binder. Its four static methods differ in whether a filter
 * is passed and whether a migration executer is installed on the thread for the duration of the
 * run.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropExcludeNamesTable extends AbstractUpdateStatement {
   
    /**
     * Fixed DDL; getSqlString hands it to the base class unchanged.
     */
    private final static String s_SQL = "DROP TABLE excludenames " ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Does not touch the thread's default executer.
     */
    public static int execute() throws PersistenceException {
        DropExcludeNamesTable stmt = new DropExcludeNamesTable();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Reset in the finally block, so an exception from the run still clears the thread
        // setting.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropExcludeNamesTable stmt = new DropExcludeNamesTable();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    /**
     * Filtered form of execute(); the flags stay false then true.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropExcludeNamesTable stmt = new DropExcludeNamesTable();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropExcludeNamesTable stmt = new DropExcludeNamesTable();
        int ret;
        try {
            // Passes true as the second flag, whereas the unfiltered migration variant passes
            // false.
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * No parameters exist in the SQL, so nothing is set.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
