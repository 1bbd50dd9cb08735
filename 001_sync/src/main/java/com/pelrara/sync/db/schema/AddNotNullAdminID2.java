/*
 * Makes SETTINGS_ID2 in adminsettings NOT NULL, using each database's own syntax for the change.
 * Static methods build an instance and call the inherited executeStatement, which takes its SQL
 * from getSqlString and has no parameters to bind. The migration variants wrap that call with an
 * EnterpriseMigrationStatementExecutor as the default executer and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddNotNullAdminID2 extends AbstractUpdateStatement
{    

	/**
	 * DB2 and Cloudscape only set the constraint. On any database the change is rejected while
	 * some row still holds NULL in SETTINGS_ID2.
	 */
	private final static String s_SQLDB2 = 	"ALTER TABLE adminsettings ALTER SETTINGS_ID2 SET NOT NULL";
	/**
	 * SQL Server ALTER COLUMN and MySQL MODIFY both restate the whole column type, so BIGINT here
	 * must match the column's real type or the statement also changes it.
	 */
	private final static String s_SQLServer = 	"ALTER TABLE adminsettings ALTER COLUMN SETTINGS_ID2 BIGINT NOT NULL";
	private final static String s_MySQL = 	"ALTER TABLE adminsettings MODIFY SETTINGS_ID2 BIGINT NOT NULL";	
	private final static String s_SQLCloudscape = "ALTER TABLE adminsettings ALTER SETTINGS_ID2 NOT NULL";

    public String getSqlString() {
    	// Any kind not matched as DB2, Cloudscape or MySQL gets the SQL Server form.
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
     * Empty: the statements carry no ? markers.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddNotNullAdminID2 stmt = new AddNotNullAdminID2();
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Must precede executeStatement so the migration executer is in effect during it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullAdminID2 stmt = new AddNotNullAdminID2();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            // Runs in finally so a failing statement does not leave the migration executer
            // installed.
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddNotNullAdminID2 stmt = new AddNotNullAdminID2();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullAdminID2 stmt= new AddNotNullAdminID2();
        
        try {
            // Passes false, true, the same flags as execute(filter); the no-filter migration call
            // passes false, false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
