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
 * adding a primary key to the invitee_status table.
 */
public final class InviteeStatusSqlPK extends AbstractUpdateStatement
{
    /**
     * PCTFREE 10 on DB2 and fillfactor 90 on SQL Server both leave about 10% of each index page
     * free.
     */
    private static final String s_SQLDB2 = "ALTER TABLE invitee_status ADD CONSTRAINT PK_INVITEE_STATUS PRIMARY KEY(APPT_UNID) PCTFREE 10 ";
    private static final String s_SQLServer = "ALTER TABLE invitee_status ADD CONSTRAINT PK_INVITEE_STATUS PRIMARY KEY(APPT_UNID) with fillfactor = 90";
    /**
     * MySQL, Cloudscape and AS/400 take the key without a free-space clause.
     */
    private static final String s_MySQL = "ALTER TABLE invitee_status ADD CONSTRAINT PK_INVITEE_STATUS PRIMARY KEY(APPT_UNID)";
    private static final String s_SQLCloudscape = "ALTER TABLE invitee_status ADD CONSTRAINT PK_INVITEE_STATUS PRIMARY KEY(APPT_UNID)";
    /**
     * The invitee_status table must already exist, so this runs after InviteeStatusCreateSql;
     * APPT_UNID is already NOT NULL there, as a primary key requires.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE invitee_status ADD CONSTRAINT PK_INVITEE_STATUS PRIMARY KEY(APPT_UNID)";

    public String getSqlString()
    {
        // The AS/400 check must come before generic DB2 so that AS/400 gets the text without
        // PCTFREE.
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
     * There are no placeholders in the ALTER statement, so nothing is bound.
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
        InviteeStatusSqlPK stmt = new InviteeStatusSqlPK();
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
        // Routes this thread's statements to the enterprise migration connection until the finally
        // block resets it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InviteeStatusSqlPK stmt = new InviteeStatusSqlPK();
        int ret = 0;
        try
        {
            // This overload passes false as the second flag; the filtered overload passes true.
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // The reset runs on every exit path, so later work on this thread uses the normal
            // executor.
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
        InviteeStatusSqlPK stmt = new InviteeStatusSqlPK();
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
        InviteeStatusSqlPK stmt = new InviteeStatusSqlPK();
        int ret = 0;
        try
        {
            // The supplied filter is passed through to executeStatement for SQL error handling.
            ret = stmt.executeStatement(filter,false,true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

}
