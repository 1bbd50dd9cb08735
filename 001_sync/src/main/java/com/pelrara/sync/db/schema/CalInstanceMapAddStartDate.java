package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds START_DATE as a BIGINT defaulting to 0, so rows that exist before the change read 0 until
 * they are updated.
 */
public final class CalInstanceMapAddStartDate
    extends AbstractUpdateStatement {
    
    /**
     * The same text runs on every supported database, so getSqlString does not branch.
     */
    private static final String s_SQL =
        "ALTER TABLE cal_instance_map ADD START_DATE BIGINT NOT NULL DEFAULT 0";



    /**
     * @see AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        return s_SQL;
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
        CalInstanceMapAddStartDate stmt = new CalInstanceMapAddStartDate();
        // The returned value is the driver's update count for a DDL statement, not a count of
        // changed rows.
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
        // Scopes the migration executor to this thread; the reset happens in finally.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret;
        CalInstanceMapAddStartDate stmt = new CalInstanceMapAddStartDate();

        try
        {
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Always restores the thread default, whether the ALTER succeeds or throws.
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
        CalInstanceMapAddStartDate stmt = new CalInstanceMapAddStartDate();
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
         CalInstanceMapAddStartDate stmt = new CalInstanceMapAddStartDate();

         try
         {
             // The second flag is true here, while the unfiltered migration overload passes false.
             ret = stmt.executeStatement(filter,false,true);
         }
         finally
         {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }

         return ret;
    }

    
    /**
     * No parameters to bind for this fixed DDL.
     */
    protected void setParameters(PreparedStatement ps)
        throws SQLException
    {
    }

}
