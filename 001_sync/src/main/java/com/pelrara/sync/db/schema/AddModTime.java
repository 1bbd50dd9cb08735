/*
 * Adds a MOD_TIME column to the device table, with the column type chosen per database: timestamp
 * for DB2 and Cloudscape, datetime2 for SQL Server and datetime(6) for MySQL. Static entry points
 * create an instance and run it through the inherited executeStatement. The migration variants
 * install an EnterpriseMigrationStatementExecutor as the default executer only for the duration of
 * that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddModTime extends AbstractUpdateStatement
{    
    private final static String s_SQLDB2 = "ALTER TABLE device ADD MOD_TIME timestamp ";
	private final static String s_SQLServer = 	"ALTER TABLE device ADD MOD_TIME datetime2 ";
	private final static String s_MySQL = "ALTER TABLE device ADD MOD_TIME datetime(6) ";
	private final static String s_SQLCloudscape = "ALTER TABLE device ADD MOD_TIME timestamp ";
	public String getSqlString() {
    	// Tests run in the order DB2, Cloudscape, MySQL; any other kind gets the datetime2 form.
    	// There is no AS/400 test here, unlike AddInternetAddress.
    	if(isDB2())
    		return s_SQLDB2;
    	else if(isCloudscape())
    		return s_SQLCloudscape;
    	else if (isMySQL())
    		return s_MySQL;
    	else
    		return s_SQLServer;
    }

    /**
     * No placeholders appear in the SQL, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddModTime stmt = new AddModTime();
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Installed before executeStatement and undone in the finally block below, even when the
        // statement fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddModTime stmt = new AddModTime();;
        
        try {
            // Flags false, false here, against false, true in the filtered migration call.
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddModTime stmt = new AddModTime();
        // Same flags as execute(); only the filter is added.
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddModTime stmt= new AddModTime();
        
        try {
            // Flags false, true, matching execute(filter) rather than the no-filter migration
            // call.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
