/*
 * Creates the move_user table with a BIGINT ACCOUNT_ID, a 256-character DOMNAME and a BIGINT FLAGS
 * column. All three columns are NOT NULL, and FLAGS defaults to 0. The table has no key here;
 * MoveUserConstraintSql adds the ACCOUNT_ID primary key as a separate step. getSqlString selects
 * the dialect, setParameters binds nothing, and each static method runs a fresh instance. The
 * enterprise migration variants set the thread's default executor around the run and reset it in a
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

public final class MoveUserCreateSql extends AbstractUpdateStatement
{
    /**
     * On DB2 the table is placed in the TRAVELERTS tablespace, and the other dialects give no
     * placement.
     */
    private static final String s_SQLDB2 = "CREATE TABLE move_user (ACCOUNT_ID BIGINT NOT NULL,DOMNAME VARCHAR(256)NOT NULL,FLAGS BIGINT NOT NULL DEFAULT 0) IN TRAVELERTS ";

    /**
     * SQL Server declares DOMNAME as NVARCHAR, while the other dialects use VARCHAR of the same
     * length.
     */
    private static final String s_SQLServer = "CREATE TABLE move_user (ACCOUNT_ID BIGINT NOT NULL,DOMNAME NVARCHAR(256)NOT NULL,FLAGS BIGINT NOT NULL DEFAULT 0)";

    private static final String s_MySQL = "CREATE TABLE move_user (ACCOUNT_ID BIGINT NOT NULL,DOMNAME VARCHAR(256)NOT NULL,FLAGS BIGINT NOT NULL DEFAULT 0)";

    private static final String s_SQLCloudscape = "CREATE TABLE move_user (ACCOUNT_ID BIGINT NOT NULL,DOMNAME VARCHAR(256)NOT NULL,FLAGS BIGINT NOT NULL DEFAULT 0)";
    
    /**
     * On AS/400 the CCSID 1208 clause sits between the VARCHAR length and NOT NULL.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE move_user (ACCOUNT_ID BIGINT NOT NULL,DOMNAME VARCHAR(256)  CCSID 1208 NOT NULL,FLAGS BIGINT NOT NULL DEFAULT 0)";

    public String getSqlString()
    {
        // The AS/400 check precedes the DB2 check, so the CCSID form wins if both would match.
        // Anything unmatched receives the SQL Server DDL.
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
     * Intentionally empty: the CREATE TABLE text has no parameters.
     */
    protected void setParameters( PreparedStatement statement )
            throws SQLException
    {}
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute() throws PersistenceException
    {
        MoveUserCreateSql stmt  = new MoveUserCreateSql();
        return stmt.executeStatement(false, true);
    }


    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration() throws PersistenceException
    {
        // Installed before building and executing the statement so that the run on this thread
        // goes through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveUserCreateSql stmt  = new MoveUserCreateSql();
        try
        {
            return stmt.executeStatement(false, false);
        }
        finally
        {
            // Resets even on failure, so later work on the thread is not left on the migration
            // executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Execute this instance of the statement.
     */
    public static int execute(ISQLExceptionFilter f) throws PersistenceException
    {
        MoveUserCreateSql stmt  = new MoveUserCreateSql();
        // The caller's filter is forwarded unchanged, and the flags are the same as in execute().
        return stmt.executeStatement(f, false, true);
    }

    // Runs with the enterprise migration executor as this thread's default.
    public static int executeEnterpriseMigration(ISQLExceptionFilter f) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveUserCreateSql stmt  = new MoveUserCreateSql();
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
