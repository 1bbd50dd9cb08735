package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * Query statement that inserts the invitee status information into the table using 
 * insert statement.
 */
public final class InviteeStatusInsert extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "INSERT INTO invitee_status (APPT_UNID,STATUS,PURGE_DATE)VALUES(?,?,?)";

	/** Table Name being used in this query */
    private final static String tableName;


	/** Unique appointment ID information to build the sql statement with. */
    private final String m_apptunid;
	/** status information to build the sql statement with. */
    private final byte m_status[];
	/** purge date information to build the sql statement with. */
    private final long m_noPurgeTime;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(INVITEE_STATUS)(APPT_UNID,STATUS,PURGE_DATE)VALUES(?,?,?)");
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
    * Execute the query to insert the invitee status information into the table with the
    * production data source.
    * 
	* @param apptunid  the unique apptunid information to insert into table.
	* @param status     the status information to insert into table.
	* @param noPurgeTime the purge date information to insert into table.
    * @exception   PersistenceException
    */
    public static int execute(String apptunid,byte[] status,long noPurgeTime)
        throws PersistenceException
    {
        // Each call builds its own instance holding the appointment ID, status bytes and purge
        // time for that single insert.
        InviteeStatusInsert q = new InviteeStatusInsert(apptunid,status,noPurgeTime);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to insert the invitee status information into the table using the
    * enterprise migration tool.
    * 
	* @param apptunid  the unique apptunid information to insert into table.
	* @param status     the status information to insert into table.
	* @param noPurgeTime the purge date information to insert into table.
    * @exception   PersistenceException
    */
    public static int executeEnterpriseMigration(String apptunid,byte[] status,long noPurgeTime)
        throws PersistenceException
    {
        // The migration executor applies to this thread only until the finally block below resets
        // it.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusInsert q = new InviteeStatusInsert(apptunid,status,noPurgeTime);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset happens in finally so that an insert failure cannot leave the migration
            // executor active on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to insert the invitee status information into the table with the
    * production data source, using the given exception filter.
    * 
	* @param apptunid  the unique apptunid information to insert into table.
	* @param status     the status information to insert into table.
	* @param noPurgeTime the purge date information to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception   PersistenceException
    */
    public static int execute(String apptunid,byte[] status,long noPurgeTime, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InviteeStatusInsert q = new InviteeStatusInsert(apptunid,status,noPurgeTime);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to insert the invitee status information into the table using the
    * enterprise migration tool.
    * 
	* @param apptunid  the unique apptunid information to insert into table.
	* @param status     the status information to insert into table.
	* @param noPurgeTime the purge date information to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception   PersistenceException
    */
    public static int executeEnterpriseMigration(String apptunid,byte[] status,long noPurgeTime, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter, with the exceptionFilter
        // passed through.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InviteeStatusInsert q = new InviteeStatusInsert(apptunid,status,noPurgeTime);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The thread's default executor is restored whether or not the filtered execution
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param apptunid    the unique apptunid information to insert into table.
	* @param status     the status information to insert into table.
	* @param noPurgeTime the purge date information to insert into table.
    */
    public InviteeStatusInsert(String apptunid,byte[] status,long noPurgeTime)
    {
        m_apptunid = apptunid;
        // The status array is stored by reference, not copied, so if the caller changes it before
        // execution, the changed bytes are the ones bound.
        m_status = status;
        m_noPurgeTime = noPurgeTime;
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
        // The bind order follows APPT_UNID, STATUS, PURGE_DATE; the purge date is bound as a plain
        // long rather than a SQL date.
        statement.setString(1,m_apptunid);
        statement.setBytes(2,m_status);
        statement.setLong(3,m_noPurgeTime);
    }

}
