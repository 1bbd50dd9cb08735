/*
 * Drops the primary-key constraint PK_USERS from the users table. Callers pick one of four static
 * entry points, each of which creates a fresh instance and calls the inherited executeStatement;
 * getSqlString supplies the DDL and setParameters binds nothing. The enterprise-migration variants
 * set an EnterpriseMigrationStatementExecutor as the default executer for the current thread
 * before the call and reset it in finally, so no later statement on that thread inherits it. The
 * filter variants pass their ISQLExceptionFilter along to executeStatement.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropUserPKConstraint extends AbstractUpdateStatement {

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The trailing space is kept in the constant that getSqlString returns.
     */
    private static final String s_SQL = "ALTER TABLE users DROP CONSTRAINT PK_USERS ";
    
    /**
     * Execute the update
     * @return number of records updated
     */
    
    public static int execute() throws PersistenceException {
        DropUserPKConstraint stmt = new DropUserPKConstraint();
        
        int shouldBeOne = stmt.executeStatement(false, true);
        return shouldBeOne;
    }
   
    public static int executeEnterpriseMigration() throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserPKConstraint stmt = new DropUserPKConstraint();
        // Returned only on normal completion; when executeStatement throws, finally resets the
        // executer and the exception propagates.
        int ret = 0;
        try {
            // False, false here; the migration overload that takes a filter passes false, true.
            ret = stmt.executeStatement(false, false);
        } finally {
            // reset the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Execute the update
     * @return number of records updated
     */
    
    public static int execute(ISQLExceptionFilter sqlFiter) throws PersistenceException {
        
        DropUserPKConstraint stmt = new DropUserPKConstraint();
        
        // Same flags as execute(); only the filter argument is added.
        int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
        return shouldBeOne;
    }
    
    public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter) throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserPKConstraint stmt = new DropUserPKConstraint();
        int ret = 0;
        try {
            ret = stmt.executeStatement(sqlFiter, false, true);
        } finally {
            // reset the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {

    }
}
