/*
 * Adds a SERVLET_PORT integer column to ts_global, not null with a default of 0, through a single
 * ALTER TABLE text used for every database product. Each static entry point creates a new instance
 * and calls the inherited executeStatement. The two executeEnterpriseMigration methods first
 * install an EnterpriseMigrationStatementExecutor as the thread's default and reset it in a
 * finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TSGlobalAlterServletPortColumnSql extends AbstractUpdateStatement {
    
    /**
     * The statement adds a new column rather than changing an existing one, so running it where
     * SERVLET_PORT already exists makes the ALTER fail. DEFAULT 0 supplies the value that existing
     * rows need to satisfy NOT NULL.
     */
    private static final String s_SQL = 
        "ALTER TABLE ts_global " + 
        "ADD SERVLET_PORT INTEGER NOT NULL DEFAULT 0";    
    
    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    @Override
    public String getSqlString() {
        // The text is the same for every product, with no dialect check.
        return s_SQL;
    }

    /**
     * @see AbstractUpdateStatement#setParameters(PreparedStatement)
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    	// No parameters
    }

    /**
     * Executes the statement.
     *
     * @return the number of rows affected.
     * @throws PersistenceException If execution fails.
     */
    public static int execute() throws PersistenceException {
    	TSGlobalAlterServletPortColumnSql stmt = new TSGlobalAlterServletPortColumnSql();
        return stmt.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration() throws PersistenceException {
    	// Installed before the statement runs and reset in finally, so an exception cannot leave
    	// this thread on the migration executor.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSGlobalAlterServletPortColumnSql stmt = new TSGlobalAlterServletPortColumnSql();
    	int ret = -1;
    	try {
    		// The second flag is false here, while execute() and the filtered variant pass true.
    		ret = stmt.executeStatement(false, false);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;		
    }
    /**
     * Executes the statement.
     *
     * @return the number of rows affected.
     * @throws PersistenceException If execution fails.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	TSGlobalAlterServletPortColumnSql stmt = new TSGlobalAlterServletPortColumnSql();
        return stmt.executeStatement(filter, false, true);
    }       
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	// The same set-and-reset wrapper as above, with the filter passed through to
    	// executeStatement.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSGlobalAlterServletPortColumnSql stmt = new TSGlobalAlterServletPortColumnSql();
    	int ret = -1;
    	try {
    		ret = stmt.executeStatement(filter, false, true);
    	}
    	finally {
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	return ret;
    }
    
}
