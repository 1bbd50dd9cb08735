/*
 * Adds a nullable 250-character EMAIL_INTERNET column to the device table as a one-off schema
 * change. getSqlString picks the ALTER TABLE text by database kind. The static entry points each
 * build a fresh instance and hand it to the inherited executeStatement, which uses getSqlString
 * and setParameters. The two executeEnterpriseMigration variants install an
 * EnterpriseMigrationStatementExecutor as the default statement executer around that call and
 * reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddInternetAddress extends AbstractUpdateStatement
{    

	/**
	 * These four dialect strings are identical, so only the AS/400 branch yields different SQL.
	 */
	private final static String s_SQLDB2 = 	"ALTER TABLE device ADD EMAIL_INTERNET VARCHAR(250)";
	private final static String s_SQLServer = 	"ALTER TABLE device ADD EMAIL_INTERNET VARCHAR(250)";
	private final static String s_MySQL = 	"ALTER TABLE device ADD EMAIL_INTERNET VARCHAR(250)";	
	private final static String s_SQLCloudscape = 	"ALTER TABLE device ADD EMAIL_INTERNET VARCHAR(250)";
		//UTF-8
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD EMAIL_INTERNET VARCHAR(250) "+
    		" CCSID 1208 ";

    public String getSqlString() {
    	// Tested before isDB2, so when both tests hold, the AS/400 text with its CCSID clause
    	// wins; a kind that matches no test falls through to the SQL Server string.
    	if(isAS400DB2())
    		return s_SQLDB2AS400;
    	if(isDB2())
    		return s_SQLDB2;
    	else if(isCloudscape())
    		return s_SQLCloudscape;
    	else if(isMySQL())
    		return s_MySQL;
    	else
    		return s_SQLServer;
    }

    /**
     * Empty because none of the SQL strings contains a ? placeholder, so there is nothing to bind.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddInternetAddress stmt = new AddInternetAddress();
        // Returns whatever executeStatement returns, called with false and true and no exception
        // filter.
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Set before executeStatement runs so the call sees the migration executor as its default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddInternetAddress stmt = new AddInternetAddress();;
        
        try {
            // This passes false, false, while the filtered migration variant below passes false,
            // true.
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            // Inside finally so the default executer is reset even when executeStatement throws
            // PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddInternetAddress stmt = new AddInternetAddress();
        // The filter is handed to executeStatement along with the same false, true flags that
        // execute() uses.
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddInternetAddress stmt= new AddInternetAddress();
        
        try {
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
