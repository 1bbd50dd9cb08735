/*
 * Adds an APPSTOSYNC column, VARCHAR(10), NOT NULL with an empty-string default, to the PUSH
 * table. Only the AS/400 string differs, by a CCSID clause, yet getSqlString still branches on all
 * the dialects. Each static method creates a new instance and runs it through executeStatement.
 * The migration entry points install an EnterpriseMigrationStatementExecutor as the thread default
 * and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddAppsToSync extends AbstractUpdateStatement
{
    /**
     * The DEFAULT clause lets a NOT NULL column be added while PUSH already holds rows, since
     * those rows take the default. The DB2, SQL Server, MySQL and Cloudscape strings are
     * identical.
     */
    private static final String s_SQLDB2 = "ALTER TABLE PUSH ADD APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT''";

    private static final String s_SQLServer = "ALTER TABLE PUSH ADD APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT''";

    private static final String s_MySQL = "ALTER TABLE PUSH ADD APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT''";

    private static final String s_SQLCloudscape = "ALTER TABLE PUSH ADD APPSTOSYNC VARCHAR(10)NOT NULL DEFAULT''";
    
    /**
     * Identical to the others apart from CCSID 1208, which comes before NOT NULL.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE PUSH ADD APPSTOSYNC VARCHAR(10)  CCSID 1208 NOT NULL DEFAULT''";
    
    public String getSqlString()
    {
        // The AS/400 check comes first so that its CCSID variant is chosen even if isDB2 would
        // also be true. An unrecognised database uses s_SQLServer, which here is the same text as
        // most other branches.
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
     * The ALTER has no ? markers, so binding is a no-op.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        PushAddAppsToSync stmt  = new PushAddAppsToSync();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Must precede executeStatement so that the statement runs through the migration executor
        // on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddAppsToSync stmt  = new PushAddAppsToSync();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // The finally block guarantees the reset even when the ALTER throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        PushAddAppsToSync stmt  = new PushAddAppsToSync();
        // The filter passes straight through to executeStatement, with the same flags as
        // execute().
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddAppsToSync stmt  = new PushAddAppsToSync();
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
