package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Update statement for a shutdown: it sets HEART_BEAT back to a fixed past timestamp and
 * START_UP_TIME to now, for the ts_global row whose LID is bound to the single parameter marker.
 */
public final class UpdateTsGlobalSetShutdown extends AbstractUpdateStatement
{

////////////////////////////////////////////////////////////////////////////////
//
// Database specific queries.
//

    private static final String s_SQLDB2 = "UPDATE ts_global SET HEART_BEAT=TIMESTAMP('1980-01-01 10:00:00.000'),START_UP_TIME=current timestamp " +
            " WHERE LID =?";
    /**
     * The SQL Server form leaves out the TIMESTAMP() function and gives a plain literal, and it
     * uses current_timestamp with an underscore. All four variants must keep exactly one marker,
     * for LID.
     */
    private static final String s_SQLServer = "UPDATE ts_global SET HEART_BEAT=('1980-01-01 10:00:00.000'),START_UP_TIME=current_timestamp " +
            " WHERE LID =?";
    private static final String s_SQLCloudscape = "UPDATE ts_global SET HEART_BEAT=TIMESTAMP('1980-01-01 10:00:00.000'),START_UP_TIME=current timestamp " +
            " WHERE LID =?";
    private static final String s_MySQL = "UPDATE ts_global SET HEART_BEAT=TIMESTAMP('1980-01-01 10:00:00.000'),START_UP_TIME=current_timestamp " +
            " WHERE LID =?";



    // Symbolic SQL string
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"update @tab(ts_global)set heart_beat=@SETTIMESTAMP('1980-01-01 10:00:00.000')," +
    		"START_UP_TIME=@sysdate where LID =?");


////////////////////////////////////////////////////////////////////////////////
//
// Member fields.
//

    private final long m_lid;

////////////////////////////////////////////////////////////////////////////////
//
// Query string based on the database type.
//

  /**
  * This method gets the type specific sql, based on the db vendor type.
  * @return SQL String
  */
    public String getSqlString()
    {
        // The checks run in this order: SQL Server, then MySQL, then Cloudscape. Any other vendor
        // falls through to the DB2 text, so a new vendor gets DB2 syntax unless a branch is added
        // for it.
        if (isSQLServer())
        {
            return s_SQLServer;
        }
        else if (isMySQL())
        {
          return s_MySQL;
        }
        else
        {
            if (isCloudscape())
            {
                return s_SQLCloudscape;
            }
            else
            {
                return s_SQLDB2;
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
//
// Static methods.
//

    /**
    * This is a static utility method to execute this query.
    * @param lid user lid
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int execute(long lid)
        throws PersistenceException
    {
        // Both flags are false here. Every execute variant in this class passes the same pair, so
        // behaviour is the same whichever executer runs it.
        UpdateTsGlobalSetShutdown q = new UpdateTsGlobalSetShutdown(lid);
        return q.executeStatement(false, false);
    }


    /**
    * This is a static utility method to execute this query with the enterprise migration statement executer.
    * @param lid user lid
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeEnterpriseMigration(long lid)
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        // The executer is set on the thread before the statement is built and run. The finally
        // block resets it even when executeStatement throws, so later queries on this thread do
        // not keep using the migration executer.
        int ret;

        UpdateTsGlobalSetShutdown q = new UpdateTsGlobalSetShutdown(lid);

        try {
            ret = q.executeStatement(false, false);
        } finally {
            // If this reset is skipped, the executer set above stays in force on this thread for
            // unrelated statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


	/**
	 * This is a static utility method to execute this query.
	 * 
	 * @param lid
	 * @param filter
	 *             ISQLExceptionFilter
	 * @return numberOfRowAffected - int
	 * @throws PersistenceException
	 *             whenever there is an error
	 */
    public static int execute(long lid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateTsGlobalSetShutdown q = new UpdateTsGlobalSetShutdown(lid);
        // The filter goes to executeStatement, which decides which SQLExceptions it handles. The
        // row count is returned without change.
        return q.executeStatement(filter, false, false);
    }


    /**
    * This is a static utility method to execute this query with the enterprise migration statement executer.
    * @param lid user lid
    * @param filter filter
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeEnterpriseMigration(long lid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateTsGlobalSetShutdown q = new UpdateTsGlobalSetShutdown(lid);

        try {
            // This uses the same set-then-reset-in-finally pattern as the overload without a
            // filter. The filter is passed through.
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Constructor and initializers.
//


	/**
	 * Constructor for UpdateTsGlobalSetShutdown.
	 * 
	 * @param lid
	 */
    public UpdateTsGlobalSetShutdown(long lid)
    {
        // The lid is fixed at construction. Each call builds a new instance, so the field is only
        // read by setParameters.
        m_lid = lid;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Parameter marker sets.
//

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Marker 1 is the LID in the WHERE clause, the only marker in every vendor variant.
        statement.setLong(1, m_lid);
    }
}
