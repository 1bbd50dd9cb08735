/*
 * Widens the PVALUE column of the logsettings table to VARCHAR(545) with a single ALTER statement
 * whose syntax is chosen for the database in use. getSqlString picks the dialect string,
 * setParameters binds nothing, and each static entry point builds a fresh instance and hands it to
 * the inherited executeStatement. The executeEnterpriseMigration variants make an
 * EnterpriseMigrationStatementExecutor this thread's default for the run. They call
 * resetThreadDefaultStatementExecuter afterwards, whether the statement succeeds or throws.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class LogSettingsIncreaseValueLength extends AbstractUpdateStatement
{
    /**
     * DB2 and Cloudscape use the same SET DATA TYPE form, MySQL uses MODIFY, and SQL Server names
     * the new type directly after ALTER COLUMN.
     */
    private static final String s_SQLDB2 = "ALTER TABLE logsettings ALTER COLUMN PVALUE SET DATA TYPE VARCHAR(545)";

    private static final String s_SQLServer = "ALTER TABLE logsettings ALTER COLUMN PVALUE VARCHAR(545)";

    private static final String s_MySQL = "ALTER TABLE logsettings MODIFY PVALUE VARCHAR(545)";

    private static final String s_SQLCloudscape = "ALTER TABLE logsettings ALTER COLUMN PVALUE SET DATA TYPE VARCHAR(545)";
    
    /**
     * Same change as the DB2 string, plus a CCSID 1208 clause on the widened character column.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE logsettings ALTER COLUMN PVALUE SET DATA TYPE VARCHAR(545)  CCSID 1208 ";

    public String getSqlString()
    {
        // The AS/400 test runs before the plain DB2 test. If isDB2 also holds on such a server,
        // swapping the two would pick the string without the CCSID clause. A database that matches
        // none of the tests gets the SQL Server syntax.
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
     * Left empty because none of the SQL strings contain ? placeholders, so there is nothing to
     * bind.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        LogSettingsIncreaseValueLength stmt  = new LogSettingsIncreaseValueLength();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // The executor is installed before the statement is built and run so that this call, on
        // this thread, goes through it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsIncreaseValueLength stmt  = new LogSettingsIncreaseValueLength();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Runs on success and on exception, so the migration executor does not stay the
            // default for later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        LogSettingsIncreaseValueLength stmt  = new LogSettingsIncreaseValueLength();
        // The filter is passed on to executeStatement, and the two flags match those of the
        // unfiltered execute.
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsIncreaseValueLength stmt  = new LogSettingsIncreaseValueLength();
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
