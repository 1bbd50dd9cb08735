package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL statement class used to initialize the database by
 * creating the logsettings table.
 */
public final class LogSettingsCreateSql extends AbstractUpdateStatement
{
    /**
     * The DB2 variant places logsettings in the TRAVELERADMINTS tablespace, not the TRAVELERTS
     * tablespace used by the other tables here.
     */
    private static final String s_SQLDB2 = "CREATE TABLE logsettings (PNAME VARCHAR(545)NOT NULL,PVALUE VARCHAR(545)) IN TRAVELERADMINTS ";
    private static final String s_SQLServer = "CREATE TABLE logsettings (PNAME VARCHAR(545)NOT NULL,PVALUE VARCHAR(545))";
    private static final String s_MySQL = "CREATE TABLE logsettings (PNAME VARCHAR(545)NOT NULL,PVALUE VARCHAR(545))";
    private static final String s_SQLCloudscape = "CREATE TABLE logsettings (PNAME VARCHAR(545)NOT NULL,PVALUE VARCHAR(545))";
    /**
     * CCSID 1208 stores both columns as UTF-8 on AS/400; PNAME must stay NOT NULL because it
     * becomes the primary key.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE logsettings (PNAME VARCHAR(545)  CCSID 1208 NOT NULL,PVALUE VARCHAR(545)  CCSID 1208 )";

    public String getSqlString()
    {
        // The AS/400 test must precede the DB2 test; any dialect not matched falls through to the
        // SQL Server text.
        if (isAS400DB2())
            return s_SQLDB2AS400;
        else if (isDB2())
            return s_SQLDB2;
        else if (isCloudscape())
            return s_SQLCloudscape;
        else if (isMySQL())
            return s_MySQL;
        else 
            return s_SQLServer;
    }

    /**
     * The CREATE statement takes no bind parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

   /**
    * Execute the SQL string.
    *
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int execute() throws PersistenceException
    {
        LogSettingsCreateSql stmt = new LogSettingsCreateSql();
        return stmt.executeStatement(false,true);
    }

   /**
    * Execute the SQL string with an enterprise migration connection object.
    *
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Binds this thread to the migration executor until the finally block resets it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsCreateSql stmt = new LogSettingsCreateSql();
        int ret = 0;
        try
        {
            // Passes false as the second flag, while the filtered overload passes true.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Always resets, so an exception does not leave the migration executor in place.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /**
    * Execute the SQL string.
    *
    * @param filter custom exception filter
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int execute( ISQLExceptionFilter filter ) throws PersistenceException
    {
        LogSettingsCreateSql stmt = new LogSettingsCreateSql();
        return stmt.executeStatement(filter,false,true);
    }

   /**
    * Execute the SQL string with an enterprise migration connection object.
    *
    * @param filter custom exception filter
    * @return the number of rows updated.
    * @throws PersistenceException
    */
    public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        LogSettingsCreateSql stmt = new LogSettingsCreateSql();
        int ret = 0;
        try
        {
            ret = stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

}
