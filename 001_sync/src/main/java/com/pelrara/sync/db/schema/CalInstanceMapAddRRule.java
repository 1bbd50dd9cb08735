package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the RRULE column to cal_instance_map. NOT NULL with a DEFAULT of the empty string lets the
 * column be added while existing rows are present.
 */
public final class CalInstanceMapAddRRule
    extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 =
        "ALTER TABLE cal_instance_map ADD RRULE VARCHAR(257)NOT NULL DEFAULT''";

    private static final String s_SQLServer =
        "ALTER TABLE cal_instance_map ADD RRULE VARCHAR(257)NOT NULL DEFAULT''";

    private static final String s_MySQL =
        "ALTER TABLE cal_instance_map ADD RRULE VARCHAR(257)NOT NULL DEFAULT''";

    private static final String s_SQLCloudscape =
        "ALTER TABLE cal_instance_map ADD RRULE VARCHAR(257)NOT NULL DEFAULT''";

    /**
     * Only the AS400 variant adds CCSID 1208, which fixes the column's character encoding; the
     * other databases use the same text.
     */
    private static final String s_SQLDB2AS400 =
        "ALTER TABLE cal_instance_map ADD RRULE VARCHAR(257)  CCSID 1208 NOT NULL DEFAULT''";



    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // AS400 must be checked before DB2 so it receives its CCSID variant rather than the plain
        // DB2 text.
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

        // Any database not matched above falls through to the SQL Server text.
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
        CalInstanceMapAddRRule stmt = new CalInstanceMapAddRRule();
        // For DDL the returned count is whatever the driver reports for an update that changes no
        // rows, not a count of altered rows.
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
        // Sets the migration executor for this thread only; the finally block below restores the
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret;
        CalInstanceMapAddRRule stmt = new CalInstanceMapAddRRule();

        try
        {
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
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
        CalInstanceMapAddRRule stmt = new CalInstanceMapAddRRule();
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
         CalInstanceMapAddRRule stmt = new CalInstanceMapAddRRule();

         try
         {
             // Passes true as the second flag, unlike the unfiltered migration overload, which
             // passes false.
             ret = stmt.executeStatement(filter,false,true);
         }
         finally
         {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }

         return ret;
    }

    
    /**
     * ALTER TABLE has no placeholders, so there is nothing to set.
     */
    protected void setParameters(PreparedStatement ps)
        throws SQLException
    {
    }

}
