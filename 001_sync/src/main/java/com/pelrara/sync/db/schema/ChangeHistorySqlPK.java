/*
 * Adds the PK_CHANGE_HISTORY primary key on (TS_ACCOUNT_ID, TS_DEVICE_NAME, TIME) to an existing
 * change_history table, so ChangeHistoryCreateSql must run first. All three columns are declared
 * NOT NULL there, which a primary key requires. getSqlString chooses the dialect text and nothing
 * is bound. The static methods run a fresh instance, and the migration variants swap the thread's
 * default executor for the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ChangeHistorySqlPK extends AbstractUpdateStatement {
    
    /**
     * If the table already holds two rows with the same account, device name and time, the ALTER
     * fails. DB2 and SQL Server also reserve about ten percent free space in the key's index
     * pages.
     */
    private static final String s_SQLDB2 = "ALTER TABLE change_history ADD CONSTRAINT PK_CHANGE_HISTORY PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_NAME,TIME) PCTFREE 10 ";
    private static final String s_SQLServer = "ALTER TABLE change_history ADD CONSTRAINT PK_CHANGE_HISTORY PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_NAME,TIME) with fillfactor = 90";
    private static final String s_MySQL = "ALTER TABLE change_history ADD CONSTRAINT PK_CHANGE_HISTORY PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_NAME,TIME)";
    private static final String s_SQLCloudscape = "ALTER TABLE change_history ADD CONSTRAINT PK_CHANGE_HISTORY PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_NAME,TIME)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE change_history ADD CONSTRAINT PK_CHANGE_HISTORY PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_NAME,TIME)";
    
	@Override
    public String getSqlString() {
		// Any database matching none of the four tests gets the SQL Server text with its
		// fillfactor clause.
		if (isAS400DB2())
			return s_SQLDB2AS400;
		else if (isDB2())
			return s_SQLDB2;
		else if(isCloudscape())
			return s_SQLCloudscape;
		else if(isMySQL())
			return s_MySQL;
        else
            return s_SQLServer;
	}
    
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException {
    //empty
       
    }
    
    


    public static int execute() throws PersistenceException {final ChangeHistorySqlPK stmt = new ChangeHistorySqlPK();
                                                            return stmt.executeStatement(false, true); }
    
    /*
     * Runs the statement with the enterprise migration executor installed for this thread.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
     	// The executor is installed before the try and removed in finally, so a failed ALTER does
     	// not leave the migration executor as this thread's default.
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistorySqlPK stmt = new ChangeHistorySqlPK();
        try {
	    	return stmt.executeStatement(false, false);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {
    	final ChangeHistorySqlPK stmt = new ChangeHistorySqlPK();
    	return stmt.executeStatement(filter, false, true);
    }
    
   
    /**
     * Forwards the filter and passes the same flags as execute(filter), not those of the no-filter
     * migration variant.
     */
    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistorySqlPK stmt = new ChangeHistorySqlPK();
        
        try {
        	return stmt.executeStatement(filter, false, true);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
 

}
