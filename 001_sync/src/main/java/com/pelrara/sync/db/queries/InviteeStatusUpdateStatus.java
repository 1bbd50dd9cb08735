package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * Statement used to update Invitee status.
 */
public final class InviteeStatusUpdateStatus extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "UPDATE invitee_status SET STATUS=? WHERE APPT_UNID=?";

	/** Table Name being used in this query */
    private final static String tableName;


	/** status bytes to build the sql statement with. */
    private final byte m_status[];
	/** String appointment Id information to build the sql statement with. */
    private final String m_apptunid;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(INVITEE_STATUS)set STATUS=? where APPT_UNID=?");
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
	* @param status   the status bytes to build the sql statement with.
	* @param apptunid  the string appointment Id information to build the sql statement with.
    * @exception  PersistenceException
    */
    public static int execute(byte[] status,String apptunid)
        throws PersistenceException
    {
        // Only STATUS is changed and PURGE_DATE is left as it was; use InviteeStatusUpdate when
        // the purge time must move too.
        InviteeStatusUpdateStatus q = new InviteeStatusUpdateStatus(status,apptunid);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to update invite status information using the enterprise 
    * migration tool.
    * 
	* @param status   the status bytes to build the sql statement with.
	* @param apptunid  the string appointment Id information to build the sql statement with.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(byte[] status,String apptunid)
        throws PersistenceException
    {
        // The migration executor is the thread default only while this update runs.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusUpdateStatus q = new InviteeStatusUpdateStatus(status,apptunid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset runs in finally so that a failed update cannot leave the migration
            // executor in place.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to update invite status information using production data source.
    * 
	* @param status   the status bytes to build the sql statement with.
	* @param apptunid  the string appointment Id information to build the sql statement with.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int execute(byte[] status,String apptunid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InviteeStatusUpdateStatus q = new InviteeStatusUpdateStatus(status,apptunid);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to update invite status information using the enterprise 
    * migration tool.
    * 
	* @param status   the status bytes to build the sql statement with.
	* @param apptunid  the string appointment Id information to build the sql statement with.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception  PersistenceException
    */
    public static int executeEnterpriseMigration(byte[] status,String apptunid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter, with the exceptionFilter
        // passed through.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusUpdateStatus q = new InviteeStatusUpdateStatus(status,apptunid);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The thread's default executor is restored even when the filtered execution throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param status   the status bytes to build the sql statement with.
	* @param apptunid  the string appointment Id information to build the sql statement with.
    */
    public InviteeStatusUpdateStatus(byte[] status,String apptunid)
    {
        // The status array is held by reference, not copied, so later changes by the caller show
        // up in the bound value.
        m_status = status;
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
        // Index 1 is the new STATUS and index 2 is the APPT_UNID in the WHERE clause; swapping
        // them would update the wrong column or match no rows.
        statement.setBytes(1,m_status);
        statement.setString(2,m_apptunid);
    }

}
