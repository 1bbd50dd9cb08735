/*
 * Adds NUM_DEVICES to ts_global, a BIGINT that may not be null and defaults to 0, using one SQL
 * text for every database product. execute() and execute(filter) run it on a new instance through
 * the inherited executeStatement. The executeEnterpriseMigration variants wrap that call between
 * installing an EnterpriseMigrationStatementExecutor as the thread default and resetting it in a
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

public final class TSGlobalAddNumDevices extends AbstractUpdateStatement {
    
    /**
     * NOT NULL together with DEFAULT 0 lets the column be added to a table that already has rows,
     * because each existing row receives 0 instead of a null the constraint would reject.
     */
    private static final String s_SQL = 
        "ALTER TABLE ts_global " + 
        "ADD NUM_DEVICES BIGINT NOT NULL DEFAULT 0";    
    
    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    @Override
    public String getSqlString() {
        // There is no dialect branch here, so the same text is sent to every database.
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
    	TSGlobalAddNumDevices stmt = new TSGlobalAddNumDevices();
        return stmt.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration() throws PersistenceException {
    	// The reset in the finally block runs even when executeStatement throws, so the thread
    	// does not keep the migration executor for later statements.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSGlobalAddNumDevices stmt = new TSGlobalAddNumDevices();
    	int ret = -1;
    	try {
    		// The second flag is false here but true in the filtered migration variant below.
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
    	TSGlobalAddNumDevices stmt = new TSGlobalAddNumDevices();
        return stmt.executeStatement(filter, false, true);
    }       
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	TSGlobalAddNumDevices stmt = new TSGlobalAddNumDevices();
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
