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
 * creating the invitee_status table.
 */
public final class InviteeStatusCreateSql extends AbstractUpdateStatement
{
    /**
     * STATUS is a binary column capped at 5242880 bytes (5 x 1024 x 1024) on DB2, MySQL and
     * Cloudscape.
     */
    private static final String s_SQLDB2 = "CREATE TABLE invitee_status (APPT_UNID VARCHAR(32)NOT NULL,STATUS BLOB(5242880)NOT NULL,PURGE_DATE BIGINT NOT NULL) IN TRAVELERTS ";
    /**
     * SQL Server uses varbinary(MAX) instead of BLOB for the same STATUS column.
     */
    private static final String s_SQLServer = "CREATE TABLE invitee_status (APPT_UNID VARCHAR(32)NOT NULL,STATUS varbinary(MAX)NOT NULL,PURGE_DATE BIGINT NOT NULL)";
    private static final String s_MySQL = "CREATE TABLE invitee_status (APPT_UNID VARCHAR(32)NOT NULL,STATUS BLOB(5242880)NOT NULL,PURGE_DATE BIGINT NOT NULL)";
    private static final String s_SQLCloudscape = "CREATE TABLE invitee_status (APPT_UNID VARCHAR(32)NOT NULL,STATUS BLOB(5242880)NOT NULL,PURGE_DATE BIGINT NOT NULL)";
    /**
     * Only APPT_UNID gets CCSID 1208 on AS/400; STATUS is binary, so it has no character encoding.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE invitee_status (APPT_UNID VARCHAR(32)  CCSID 1208 NOT NULL,STATUS BLOB(5242880)NOT NULL,PURGE_DATE BIGINT NOT NULL)";

    public String getSqlString()
    {
        // AS/400 is tested before generic DB2, and any dialect not matched falls through to the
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
     * The statement has no placeholders, so there is nothing to bind.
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
        InviteeStatusCreateSql stmt = new InviteeStatusCreateSql();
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
        // Sets a thread-local default executor, so the statement below runs on the enterprise
        // migration connection.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InviteeStatusCreateSql stmt = new InviteeStatusCreateSql();
        int ret = 0;
        try
        {
            // Unlike the filtered overload, this call passes false as the second flag.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Always restores the thread default, even when the statement throws.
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
        InviteeStatusCreateSql stmt = new InviteeStatusCreateSql();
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
        InviteeStatusCreateSql stmt = new InviteeStatusCreateSql();
        int ret = 0;
        try
        {
            // The filter is handed to executeStatement, which decides which SQL errors it handles.
            ret = stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

}
