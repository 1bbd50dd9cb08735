/*
 * Makes DEVICE_ID in sec_records NOT NULL, picking the ALTER TABLE text by database kind. Static
 * entry points each build an instance and run it through the inherited executeStatement, which
 * reads getSqlString and calls setParameters. The two migration variants set an
 * EnterpriseMigrationStatementExecutor as the default executer before that call and reset it in
 * finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddNotNullToDeviceIdInSecRecords extends AbstractUpdateStatement
{    

	/**
	 * Every form is refused by the database while any sec_records row holds NULL in DEVICE_ID.
	 */
	private final static String s_SQLDB2 = 	"ALTER TABLE sec_records ALTER DEVICE_ID SET NOT NULL";
	/**
	 * ALTER COLUMN restates the type, so VARCHAR(754) must match the column's real type or SQL
	 * Server changes it too.
	 */
	private final static String s_SQLServer = 	"ALTER TABLE sec_records ALTER COLUMN DEVICE_ID VARCHAR(754) NOT NULL";
	/**
	 * The MySQL string is the same text as the Cloudscape one and, unlike the SQL Server form,
	 * carries no column type.
	 */
	private final static String s_MySQL = 	"ALTER TABLE sec_records ALTER DEVICE_ID NOT NULL";	
	private final static String s_SQLCloudscape = "ALTER TABLE sec_records ALTER DEVICE_ID NOT NULL";

    public String getSqlString() {
    	// Tested in the order DB2, Cloudscape, MySQL; any other kind gets the SQL Server form.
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
     * Empty because the statements have no ? parameters.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddNotNullToDeviceIdInSecRecords stmt = new AddNotNullToDeviceIdInSecRecords();
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Set first so executeStatement sees the migration executer as its default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullToDeviceIdInSecRecords stmt = new AddNotNullToDeviceIdInSecRecords();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            // In finally so the default executer is reset even when the ALTER fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddNotNullToDeviceIdInSecRecords stmt = new AddNotNullToDeviceIdInSecRecords();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullToDeviceIdInSecRecords stmt= new AddNotNullToDeviceIdInSecRecords();
        
        try {
            // Passes false, true, the same as execute(filter); the unfiltered migration call uses
            // false, false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
