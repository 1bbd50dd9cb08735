/*
 * Creates the IDX_CHANGE_HISTORY_1 index on change_history over (TIME, TS_ACCOUNT_ID).
 * getSqlString selects the per-dialect text, and the static entry points run it through
 * executeStatement. The table must already exist, so ChangeHistoryCreateSql has to run first. The
 * migration variants set the thread's default executor for the call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ChangeHistoryIdxSql1 extends AbstractUpdateStatement {
    
    /**
     * PCTFREE 10 on DB2 and fillfactor 90 on SQL Server both leave about ten percent of each index
     * page free. The other three dialects use their defaults.
     */
    private static final String s_SQLDB2 = "CREATE INDEX IDX_CHANGE_HISTORY_1 ON change_history (TIME,TS_ACCOUNT_ID) PCTFREE 10 ";
    private static final String s_SQLServer = "CREATE INDEX IDX_CHANGE_HISTORY_1 ON change_history (TIME,TS_ACCOUNT_ID) with fillfactor = 90";
    /**
     * TIME leads the key, so the index serves lookups by time or time range, narrowed by account.
     * A lookup by account alone cannot use the leading column.
     */
    private static final String s_MySQL = "CREATE INDEX IDX_CHANGE_HISTORY_1 ON change_history (TIME,TS_ACCOUNT_ID)";
    private static final String s_SQLCloudscape = "CREATE INDEX IDX_CHANGE_HISTORY_1 ON change_history (TIME,TS_ACCOUNT_ID)";
    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_CHANGE_HISTORY_1 ON change_history (TIME,TS_ACCOUNT_ID)";
    
	@Override
    public String getSqlString() {
		// AS/400 is tested before DB2, and the SQL Server text with fillfactor is the fallback
		// when no test matches.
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
    
    


    public static int execute() throws PersistenceException {final ChangeHistoryIdxSql1 stmt = new ChangeHistoryIdxSql1();
                                                            return stmt.executeStatement(false, true); }
    
    /*
     * Runs the statement with the enterprise migration executor installed for this thread.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
     	// The finally restores the thread's executor even when creating the index throws.
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistoryIdxSql1 stmt = new ChangeHistoryIdxSql1();
        try {
	    	return stmt.executeStatement(false, false);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {
    	final ChangeHistoryIdxSql1 stmt = new ChangeHistoryIdxSql1();
    	return stmt.executeStatement(filter, false, true);
    }
    
   
    /**
     * Passes the filter with the same flags as execute(filter).
     */
    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistoryIdxSql1 stmt = new ChangeHistoryIdxSql1();
        
        try {
        	return stmt.executeStatement(filter, false, true);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
 

}
