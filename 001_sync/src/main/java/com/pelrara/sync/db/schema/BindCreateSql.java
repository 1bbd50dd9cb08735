package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates the bind table, choosing the DDL dialect for the connected database at run time. Every
 * column is NOT NULL, so an insert must supply the three ids and LOCKED; LOCK_TYPE and
 * SERVER_VERSION fall back to 0.
 */
public final class BindCreateSql
    extends AbstractUpdateStatement {
    
    /**
     * DB2 places the table in the TRAVELERTS tablespace, which must already exist or the CREATE
     * fails.
     */
    private static final String s_SQLDB2 =
        "CREATE TABLE bind (ACCOUNT_ID BIGINT NOT NULL,DEVICE_ID BIGINT NOT NULL,SERVER_ID BIGINT NOT NULL,LOCKED timestamp NOT NULL,LOCK_TYPE INTEGER NOT NULL DEFAULT 0,SERVER_VERSION BIGINT NOT NULL DEFAULT 0) IN TRAVELERTS ";

    /**
     * LOCKED uses datetime2 here, while DB2 and Cloudscape use timestamp and MySQL uses
     * datetime(6).
     */
    private static final String s_SQLServer =
        "CREATE TABLE bind (ACCOUNT_ID BIGINT NOT NULL,DEVICE_ID BIGINT NOT NULL,SERVER_ID BIGINT NOT NULL,LOCKED datetime2 NOT NULL,LOCK_TYPE INTEGER NOT NULL DEFAULT 0,SERVER_VERSION BIGINT NOT NULL DEFAULT 0)";

    private static final String s_MySQL =
        "CREATE TABLE bind (ACCOUNT_ID BIGINT NOT NULL,DEVICE_ID BIGINT NOT NULL,SERVER_ID BIGINT NOT NULL,LOCKED datetime(6) NOT NULL,LOCK_TYPE INTEGER NOT NULL DEFAULT 0,SERVER_VERSION BIGINT NOT NULL DEFAULT 0)";

    private static final String s_SQLCloudscape =
        "CREATE TABLE bind (ACCOUNT_ID BIGINT NOT NULL,DEVICE_ID BIGINT NOT NULL,SERVER_ID BIGINT NOT NULL,LOCKED timestamp NOT NULL,LOCK_TYPE INTEGER NOT NULL DEFAULT 0,SERVER_VERSION BIGINT NOT NULL DEFAULT 0)";

    private static final String s_SQLDB2AS400 =
        "CREATE TABLE bind (ACCOUNT_ID BIGINT NOT NULL,DEVICE_ID BIGINT NOT NULL,SERVER_ID BIGINT NOT NULL,LOCKED timestamp NOT NULL,LOCK_TYPE INTEGER NOT NULL DEFAULT 0,SERVER_VERSION BIGINT NOT NULL DEFAULT 0)";



    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // AS400 is tested before plain DB2 because the AS400 variant is a DB2 flavour too; if the
        // order were swapped, an AS400 system could get the DB2 text with its IN TRAVELERTS
        // clause.
        if (isAS400DB2())
        {
            return s_SQLDB2AS400;
        }

        if (isDB2())
        {
            return s_SQLDB2;
        }

        if (isCloudscape())
        {
            return s_SQLCloudscape;
        }

        if (isMySQL())
        {
            return s_MySQL;
        }

        // Any database not matched above gets the SQL Server text, so a newly supported vendor
        // needs its own branch ahead of this line.
        return s_SQLServer;
    }


    /**
     * Execute the statement.
     * 
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int execute()
        throws PersistenceException
    {
        BindCreateSql stmt = new BindCreateSql();
        // The second flag differs from the plain Enterprise Migration call without a filter, which
        // passes false; keep the pairs in step if the meaning of either flag changes.
        return stmt.executeStatement(false,true);
    }

    /**
     * Execute the statement using the StatementExecutor for Enterprise Migration.
     *
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int executeEnterpriseMigration()
        throws PersistenceException
    {
        // The executor is installed per thread, so it affects only statements run on this thread
        // until the reset in the finally block.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret;
        BindCreateSql stmt = new BindCreateSql();

        try
        {
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Resetting in finally keeps a failed statement from leaving the migration executor as
            // the default for later work on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Execute the statement, optionally filtering some persistence exceptions based on the specified filter.
     * 
     * @param filter - persistence exception filter
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int execute(ISQLExceptionFilter filter)
        throws PersistenceException
    {
        BindCreateSql stmt = new BindCreateSql();
        return stmt.executeStatement(filter,false,true);
    }

    /**
     * Execute the statement, optionally filtering some persistence exceptions based on the specified filter.
     * Using the StatementExecutor for Enterprise Migration.
     *
     * @param filter - persistence exception filter
     * @exception PersistenceException - thrown if database exception occurs.
     * @return int - number of records modified during execution.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
        throws PersistenceException
    {
         StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
         int ret;
         BindCreateSql stmt = new BindCreateSql();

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

    
    /**
     * The DDL has no placeholders, so there are no parameters to bind.
     */
    protected void setParameters(PreparedStatement ps)
        throws SQLException
    {
    }

}
