/*
 * Makes USER_ID in sec_records NOT NULL with dialect-specific SQL. Static methods create an
 * instance and pass control to the inherited executeStatement, which takes the text from
 * getSqlString and binds nothing. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the default executer for the call and reset it in a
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

public final class AddNotNullToUserIdInSecRecords extends AbstractUpdateStatement
{    

	/**
	 * Each form fails while some sec_records row still holds NULL in USER_ID.
	 */
	private final static String s_SQLDB2 = 	"ALTER TABLE sec_records ALTER USER_ID SET NOT NULL";
	/**
	 * SQL Server needs the full type in ALTER COLUMN, so NVARCHAR(257) must match the column's
	 * existing type or the column is retyped.
	 */
	private final static String s_SQLServer = 	"ALTER TABLE sec_records ALTER COLUMN USER_ID NVARCHAR(257) NOT NULL";
	/**
	 * Same text as the Cloudscape string, with no column type.
	 */
	private final static String s_MySQL = 	"ALTER TABLE sec_records ALTER USER_ID NOT NULL";	
	private final static String s_SQLCloudscape = "ALTER TABLE sec_records ALTER USER_ID NOT NULL";

    public String getSqlString() {
    	// DB2, then Cloudscape, then MySQL; any other kind gets the SQL Server text.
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
     * No ? markers in the SQL, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddNotNullToUserIdInSecRecords stmt = new AddNotNullToUserIdInSecRecords();
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Installed before executeStatement so the statement runs through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullToUserIdInSecRecords stmt = new AddNotNullToUserIdInSecRecords();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            // Reset in finally, so a thrown PersistenceException does not leave the migration
            // executer as the default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddNotNullToUserIdInSecRecords stmt = new AddNotNullToUserIdInSecRecords();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullToUserIdInSecRecords stmt= new AddNotNullToUserIdInSecRecords();
        
        try {
            // Flags false, true, as in execute(filter); the no-filter migration passes false,
            // false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
