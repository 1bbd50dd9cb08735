/*
 * Drops the dom_change_history table. The statement object carries only its SQL. The static
 * methods construct it and call the inherited executeStatement, and the two migration variants
 * wrap that call between setting and resetting a thread-wide default executer.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropDominoChangeHistroy extends AbstractUpdateStatement {
   
    /**
     * Constant text shared by every instance; getSqlString returns it as is.
     */
    private final static String s_SQL = "DROP TABLE dom_change_history " ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Runs with whatever statement executer is already current on this thread.
     */
    public static int execute() throws PersistenceException {
        DropDominoChangeHistroy stmt = new DropDominoChangeHistroy();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The setter is a static, thread-scoped call, so the finally below resets it before this
        // method returns or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropDominoChangeHistroy stmt = new DropDominoChangeHistroy();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    /**
     * The filter goes to the base class together with false and true.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropDominoChangeHistroy stmt = new DropDominoChangeHistroy();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropDominoChangeHistroy stmt = new DropDominoChangeHistroy();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty override, because the SQL has nothing to bind.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
