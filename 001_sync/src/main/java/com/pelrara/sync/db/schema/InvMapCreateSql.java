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
 * creating the inv_map table.
 */
public final class InvMapCreateSql extends AbstractUpdateStatement
{
    /**
     * Only the DB2 variant names a tablespace (TRAVELERTS); the other dialects let the server
     * place the table.
     */
    private static final String s_SQLDB2 = "CREATE TABLE inv_map (TS_ACCOUNT_ID BIGINT NOT NULL,DEVUID VARCHAR(200)NOT NULL,SERVERUID VARCHAR(200)) IN TRAVELERTS ";
    private static final String s_SQLServer = "CREATE TABLE inv_map (TS_ACCOUNT_ID BIGINT NOT NULL,DEVUID VARCHAR(200)NOT NULL,SERVERUID VARCHAR(200))";
    private static final String s_MySQL = "CREATE TABLE inv_map (TS_ACCOUNT_ID BIGINT NOT NULL,DEVUID VARCHAR(200)NOT NULL,SERVERUID VARCHAR(200))";
    private static final String s_SQLCloudscape = "CREATE TABLE inv_map (TS_ACCOUNT_ID BIGINT NOT NULL,DEVUID VARCHAR(200)NOT NULL,SERVERUID VARCHAR(200))";
    /**
     * On AS/400 DB2 the text columns carry CCSID 1208 so they are stored as UTF-8 rather than in
     * the job's default code page.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE inv_map (TS_ACCOUNT_ID BIGINT NOT NULL,DEVUID VARCHAR(200)  CCSID 1208 NOT NULL,SERVERUID VARCHAR(200)  CCSID 1208 )";

    public String getSqlString()
    {
        // AS/400 is tested before generic DB2, so an AS/400 server gets its own variant even if it
        // would also match the DB2 check; any dialect not matched falls through to the SQL Server
        // text.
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
     * The DDL has no placeholders, so there are no parameters to bind.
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
        InvMapCreateSql stmt = new InvMapCreateSql();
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
        // The executor is set per thread, so only statements run on this thread use the enterprise
        // migration connection until the reset below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InvMapCreateSql stmt = new InvMapCreateSql();
        int ret = 0;
        try
        {
            // This overload passes false as its second flag, while the filtered migration overload
            // passes true.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Resetting in finally means a failed statement does not leave this thread bound to
            // the migration executor.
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
        InvMapCreateSql stmt = new InvMapCreateSql();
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
        InvMapCreateSql stmt = new InvMapCreateSql();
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
