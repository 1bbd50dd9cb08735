/*
 * Creates the change_history table in the dialect of the connected database. getSqlString picks
 * the text, setParameters binds nothing, and the static methods build an instance and run it
 * through executeStatement. The migration variants install an EnterpriseMigrationStatementExecutor
 * as the thread default for the call only.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class ChangeHistoryCreateSql extends AbstractUpdateStatement {
    
    /**
     * DATA is the only nullable column. The other three are NOT NULL, which ChangeHistorySqlPK
     * depends on, because all three become primary key columns.
     */
    private static final String s_SQLDB2 = "CREATE TABLE change_history (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_NAME VARCHAR(754)NOT NULL,TIME timestamp NOT NULL,DATA BLOB(16777216)) IN TRAVELERTS ";
    /**
     * On SQL Server and MySQL, TIME is declared with fractional seconds (datetime2, datetime(6)).
     * This matters because TIME is part of the primary key, so two rows for one account and device
     * differ only by this value.
     */
    private static final String s_SQLServer = "CREATE TABLE change_history (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_NAME VARCHAR(754)NOT NULL,TIME datetime2 NOT NULL,DATA varbinary(MAX))";
    private static final String s_MySQL = "CREATE TABLE change_history (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_NAME VARCHAR(754)NOT NULL,TIME datetime(6) NOT NULL,DATA BLOB(16777216))";
    private static final String s_SQLCloudscape = "CREATE TABLE change_history (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_NAME VARCHAR(754)NOT NULL,TIME timestamp NOT NULL,DATA BLOB(16777216))";
    /**
     * TS_DEVICE_NAME is the only character column, so it alone gets the AS/400 CCSID clause.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE change_history (TS_ACCOUNT_ID BIGINT NOT NULL,TS_DEVICE_NAME VARCHAR(754)  CCSID 1208 NOT NULL,TIME timestamp NOT NULL,DATA BLOB(16777216))";
    
	@Override
    public String getSqlString() {
		// AS/400 is checked before plain DB2. Anything matching none of the four tests falls
		// through to the SQL Server text.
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
    
    


    public static int execute() throws PersistenceException {final ChangeHistoryCreateSql stmt = new ChangeHistoryCreateSql();
                                                            return stmt.executeStatement(false, true); }
    
    /*
     * Runs the statement with the enterprise migration executor installed for this thread.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
     	// The reset in finally stops the migration executor from staying installed on this thread
     	// after a failure.
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistoryCreateSql stmt = new ChangeHistoryCreateSql();
        try {
	    	return stmt.executeStatement(false, false);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {
    	final ChangeHistoryCreateSql stmt = new ChangeHistoryCreateSql();
    	return stmt.executeStatement(filter, false, true);
    }
    
   
    /**
     * Forwards the filter with the same flags as execute(filter). The executor is installed before
     * the try and removed in finally.
     */
    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
     	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistoryCreateSql stmt = new ChangeHistoryCreateSql();
        
        try {
        	return stmt.executeStatement(filter, false, true);
	    } finally {
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
    }
    
 

}
