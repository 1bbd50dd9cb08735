/*
 * Makes ORGID in adminsettings NOT NULL, with dialect-specific SQL picked by getSqlString. Each
 * static method creates an instance and hands it to the inherited executeStatement. The migration
 * variants put an EnterpriseMigrationStatementExecutor in place as the default executer for that
 * one call and reset it afterwards, whether the call succeeds or throws.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddNotNullAdminOrgid extends AbstractUpdateStatement
{    

	/**
	 * The DB2 and Cloudscape forms name no type and only add the constraint; every form fails
	 * while a row has NULL in ORGID.
	 */
	private final static String s_SQLDB2 = 	"ALTER TABLE adminsettings ALTER ORGID SET NOT NULL";
	/**
	 * SQL Server and MySQL redefine the column here, so VARCHAR(128) must equal the column's
	 * current type or the length changes as well.
	 */
	private final static String s_SQLServer = 	"ALTER TABLE adminsettings ALTER COLUMN ORGID VARCHAR(128) NOT NULL";
	private final static String s_MySQL = 	"ALTER TABLE adminsettings MODIFY ORGID VARCHAR(128) NOT NULL";	
	private final static String s_SQLCloudscape = "ALTER TABLE adminsettings ALTER ORGID NOT NULL";

    public String getSqlString() {
    	// Order is DB2, Cloudscape, MySQL; anything else falls to the SQL Server text.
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
     * Nothing to bind, as the SQL holds no placeholders.
     */
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    }
    
    static public int execute() throws PersistenceException {
    	AddNotNullAdminOrgid stmt = new AddNotNullAdminOrgid();
        return stmt.executeStatement(false, true);
    }

    static public int executeEnterpriseMigration()
        throws PersistenceException
    {
        // Installed before executeStatement so that call runs through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullAdminOrgid stmt = new AddNotNullAdminOrgid();;
        
        try {
            ret = stmt.executeStatement(false, false); 
        }finally  {
        	
            // Reset in finally so the default is restored on both success and
            // PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
    
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AddNotNullAdminOrgid stmt = new AddNotNullAdminOrgid();
        return stmt.executeStatement(filter, false, true);
    }

    static public int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret;
        AddNotNullAdminOrgid stmt= new AddNotNullAdminOrgid();
        
        try {
            // Flags false, true, the same as execute(filter), while the unfiltered migration
            // passes false, false.
            ret = stmt.executeStatement(filter, false, true); 
        }finally  {
        	
            StatementExecuter.resetThreadDefaultStatementExecuter();
          
        }
        
        return ret;
    }
}
