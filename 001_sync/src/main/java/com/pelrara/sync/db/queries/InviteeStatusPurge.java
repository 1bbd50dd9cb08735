package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * SQL statement used to purge Invitee Status information. 
 */
public final class InviteeStatusPurge extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "DELETE FROM invitee_status WHERE PURGE_DATE<?";

	/** Table Name being used in this query */
    private final static String tableName;


	/** rows with a purge date before this time are deleted. */
    private final long m_currentTimeWithBuffer;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(INVITEE_STATUS)where PURGE_DATE<?");
        tableName = tempName;
    }

    /** 
     * Gets the SQL string executed by this query.
     * 
     * @return String SQL query string
     */
     public String getSqlString()
    {
        return s_SQL;
    }


   /** 
    * Execute the query to purge invite status information using production data source.
    * 
	* @param currentTimeWithBuffer   rows with a purge date before this time are deleted.
    * @exception  PersistenceException
    */
    public static int execute(long currentTimeWithBuffer)
        throws PersistenceException
    {
        // Rows whose PURGE_DATE is strictly less than the given value are deleted; a row equal to
        // it is kept. For example, with 1000, a row at 999 is removed and a row at 1000 stays.
        InviteeStatusPurge q = new InviteeStatusPurge(currentTimeWithBuffer);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to purge invite status information using the enterprise 
    * migration tool.
    * 
	* @param currentTimeWithBuffer   rows with a purge date before this time are deleted.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(long currentTimeWithBuffer)
        throws PersistenceException
    {
        // The migration executor is the thread default only while this purge runs.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusPurge q = new InviteeStatusPurge(currentTimeWithBuffer);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset runs in finally so that a failed purge cannot leave the migration executor
            // on the thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to purge invite status information using production data source.
    * 
	* @param currentTimeWithBuffer   rows with a purge date before this time are deleted.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int execute(long currentTimeWithBuffer, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InviteeStatusPurge q = new InviteeStatusPurge(currentTimeWithBuffer);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to purge invite status information using the enterprise 
    * migration tool.
    * 
	* @param currentTimeWithBuffer   rows with a purge date before this time are deleted.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(long currentTimeWithBuffer, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter; only the exception handling
        // differs.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusPurge q = new InviteeStatusPurge(currentTimeWithBuffer);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The thread's default executor is always restored, even if the filtered execution
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param currentTimeWithBuffer   rows with a purge date before this time are deleted.
    */
    public InviteeStatusPurge(long currentTimeWithBuffer)
    {
        m_currentTimeWithBuffer = currentTimeWithBuffer;
    }


   /** 
    * method to set query parameters
    * 
	* @param 			statement object pointer that will be used on setting
    *                   the query parameters.
	* @exception 		SQLException
    */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        // The value must use the same long units as the PURGE_DATE values written by
        // InviteeStatusInsert and InviteeStatusUpdate, or the comparison is meaningless.
        statement.setLong(1,m_currentTimeWithBuffer);
    }

}
