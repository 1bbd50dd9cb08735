package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * Statement used to update invitee status information.
 */
public final class InviteeStatusUpdate extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "UPDATE invitee_status SET STATUS=?,PURGE_DATE=? WHERE APPT_UNID=?";

	/** Table Name being used in this query */
    private final static String tableName;


	/** status information to build the sql statement with. */
    private final byte m_status[];
	/** purge date information to build the sql statement with. */
    private final long m_noPurgeTime;
	/** Unique appointment ID information to build the sql statement with. */
    private final String m_apptunid;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(INVITEE_STATUS)set STATUS=?,PURGE_DATE=? where APPT_UNID=?");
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
    * Execute the query to update invite status information using production data source.
    * 
	* @param status   the status information to build the sql statement with.
	* @param noPurgeTime  the purge date information to build the sql statement with.
	* @param apptunid  the Unique appointment ID information to build the sql statement with.
    * @exception  PersistenceException
    */
    public static int execute(byte[] status,long noPurgeTime,String apptunid)
        throws PersistenceException
    {
        // This updates both STATUS and PURGE_DATE for the given appointment; if no row matches,
        // the update affects zero rows and no row is inserted.
        InviteeStatusUpdate q = new InviteeStatusUpdate(status,noPurgeTime,apptunid);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to update invite status information using the enterprise 
    * migration tool.
    * 
	* @param status   the status information to build the sql statement with.
	* @param noPurgeTime  the purge date information to build the sql statement with.
	* @param apptunid  the Unique appointment ID information to build the sql statement with.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(byte[] status,long noPurgeTime,String apptunid)
        throws PersistenceException
    {
        // The migration executor is the thread default only for this update.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusUpdate q = new InviteeStatusUpdate(status,noPurgeTime,apptunid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset happens in finally so that an update failure does not leave the migration
            // executor on the thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to update invite status information using production data source.
    * 
	* @param status   the status information to build the sql statement with.
	* @param noPurgeTime  the purge date information to build the sql statement with.
	* @param apptunid  the Unique appointment ID information to build the sql statement with.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int execute(byte[] status,long noPurgeTime,String apptunid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InviteeStatusUpdate q = new InviteeStatusUpdate(status,noPurgeTime,apptunid);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to update invite status information using the enterprise 
    * migration tool.
    * 
	* @param status   the status information to build the sql statement with.
	* @param noPurgeTime  the purge date information to build the sql statement with.
	* @param apptunid  the Unique appointment ID information to build the sql statement with.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(byte[] status,long noPurgeTime,String apptunid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter, with the exceptionFilter
        // applied to the execution.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusUpdate q = new InviteeStatusUpdate(status,noPurgeTime,apptunid);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The thread's default executor is restored whatever the outcome of the execution.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param status   the status information to build the sql statement with.
	* @param noPurgeTime  the purge date information to build the sql statement with.
	* @param apptunid  the Unique appointment ID information to build the sql statement with.
    */
    public InviteeStatusUpdate(byte[] status,long noPurgeTime,String apptunid)
    {
        // The status array is kept by reference, not copied, so it is bound exactly as the
        // caller's array stands at execution time.
        m_status = status;
        m_noPurgeTime = noPurgeTime;
        m_apptunid = apptunid;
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
        // The constructor order (status, purge time, ID) matches the placeholder order: the SET
        // values first, then APPT_UNID in the WHERE clause.
        statement.setBytes(1,m_status);
        statement.setLong(2,m_noPurgeTime);
        statement.setString(3,m_apptunid);
    }

}
