/*
 * Adds a nullable CLIENT_UUID column of VARCHAR(2048) to the push table. Rows already in the table
 * get NULL for it, because no default is given. getSqlString picks the dialect string, and only
 * the AS/400 string differs, by adding a CCSID clause. Each static method runs a fresh instance
 * through executeStatement. The enterprise migration versions set and then reset the thread
 * default executor around that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class PushAddClientUUID extends AbstractUpdateStatement
{
    /**
     * No NOT NULL or DEFAULT is given, so the ALTER works on a populated table.
     */
    private static final String s_SQLDB2 = "ALTER TABLE push ADD CLIENT_UUID VARCHAR(2048)";

    private static final String s_SQLServer = "ALTER TABLE push ADD CLIENT_UUID VARCHAR(2048)";

    private static final String s_MySQL = "ALTER TABLE push ADD CLIENT_UUID VARCHAR(2048)";

    private static final String s_SQLCloudscape = "ALTER TABLE push ADD CLIENT_UUID VARCHAR(2048)";
    
    /**
     * Differs from the shared string only in the CCSID 1208 clause after the type.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE push ADD CLIENT_UUID VARCHAR(2048)  CCSID 1208 ";

    public String getSqlString()
    {
        // AS/400 is tested before DB2, which keeps the CCSID form chosen if isDB2 also matches
        // there. Any other unmatched database falls back to s_SQLServer.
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
     * Nothing to bind because the DDL carries no placeholders.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        PushAddClientUUID stmt  = new PushAddClientUUID();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Setting the thread default before the statement runs routes this execution through the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddClientUUID stmt  = new PushAddClientUUID();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Resets in finally so an exception does not leave the migration executor as this
            // thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        PushAddClientUUID stmt  = new PushAddClientUUID();
        // The supplied filter is handed to executeStatement, and the flags match the plain
        // execute().
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        PushAddClientUUID stmt  = new PushAddClientUUID();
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
