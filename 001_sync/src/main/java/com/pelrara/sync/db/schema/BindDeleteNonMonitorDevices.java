package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Clears bind rows for every device except DEVICE_ID 1, which this statement always keeps.
 */
public final class BindDeleteNonMonitorDevices
    extends AbstractUpdateStatement {
    
    /**
     * The statement takes no parameters, so a single text serves every database.
     */
    private static final String s_SQL =
        "DELETE FROM bind WHERE DEVICE_ID<>1";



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
        BindDeleteNonMonitorDevices stmt = new BindDeleteNonMonitorDevices();
        // Returns the number of rows deleted; it is 0 when only DEVICE_ID 1 rows exist or the
        // table is empty.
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
        // Installs the Enterprise Migration executor as the default for this thread only.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        int ret;
        BindDeleteNonMonitorDevices stmt = new BindDeleteNonMonitorDevices();

        try
        {
            ret = stmt.executeStatement(false,false);
        }
        finally
        {
            // Reset runs in finally so the thread default is restored even when the delete throws.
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
        BindDeleteNonMonitorDevices stmt = new BindDeleteNonMonitorDevices();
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
         BindDeleteNonMonitorDevices stmt = new BindDeleteNonMonitorDevices();

         try
         {
             // Unlike the overload without a filter, this call passes true as the second flag.
             ret = stmt.executeStatement(filter,false,true);
         }
         finally
         {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }

         return ret;
    }

    
    /**
     * Nothing to bind, because the DELETE has no placeholders.
     */
    protected void setParameters(PreparedStatement ps)
        throws SQLException
    {
    }

}
