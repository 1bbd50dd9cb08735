/*
 * Adds a nullable MANUFACTURER_ADDRESS column of VARCHAR(100) to the push table, where rows
 * already present get NULL. getSqlString chooses the dialect string. The DB2, SQL Server, MySQL
 * and Cloudscape strings are the same, and AS/400 adds a CCSID clause. Each static entry point
 * creates a fresh instance and runs it via executeStatement. The enterprise migration ones make an
 * EnterpriseMigrationStatementExecutor the thread default and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddManufacturerAddress extends AbstractUpdateStatement
{
    /**
     * No NOT NULL constraint and no default, so existing rows simply hold NULL in the new column.
     */
    private static final String s_SQLDB2 = "ALTER TABLE push ADD MANUFACTURER_ADDRESS VARCHAR(100)";

    private static final String s_SQLServer = "ALTER TABLE push ADD MANUFACTURER_ADDRESS VARCHAR(100)";

    private static final String s_MySQL = "ALTER TABLE push ADD MANUFACTURER_ADDRESS VARCHAR(100)";

    private static final String s_SQLCloudscape = "ALTER TABLE push ADD MANUFACTURER_ADDRESS VARCHAR(100)";
    
    /**
     * Same column definition with CCSID 1208 appended to the character type.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE push ADD MANUFACTURER_ADDRESS VARCHAR(100)  CCSID 1208 ";

    public String getSqlString()
    {
       // The AS/400 branch is first, so its CCSID variant wins even if isDB2 would also be true. A
       // database matching none of the checks gets s_SQLServer.
       if ( isAS400DB2() )
        {
            return s_SQLDB2AS400;
        }        
        else if( isDB2() )
            return s_SQLDB2;
        else if( isCloudscape() )
            return s_SQLCloudscape;
        else if ( isMySQL() )
            return s_MySQL;
        else
            return s_SQLServer;    
    }

    /**
     * The DDL has no placeholders, so this stays empty.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        PushAddManufacturerAddress stmt  = new PushAddManufacturerAddress();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Set before the statement is built and run, so execution on this thread goes through the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddManufacturerAddress stmt  = new PushAddManufacturerAddress();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // In finally so the thread default is reset even if the ALTER fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        PushAddManufacturerAddress stmt  = new PushAddManufacturerAddress();
        // Forwards the filter to executeStatement, with flags matching execute().
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddManufacturerAddress stmt  = new PushAddManufacturerAddress();
        try
        {
            return stmt.executeStatement(f, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }


}
