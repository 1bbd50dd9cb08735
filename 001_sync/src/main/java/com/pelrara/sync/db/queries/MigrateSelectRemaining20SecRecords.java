/*
 * Reads up to 20 rows of sec_records with all fourteen columns, user id included, and turns each
 * into a ResultRow through buildResultRowObject, which depends on the column order of s_SQL. Each
 * static helper builds a fresh query, runs executeStatement with the auto-commit flag from
 * Configuration, and then returns either the whole result list or only the first row from nextRow.
 * The EnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the thread
 * default, but only while execution runs.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

// Selects at most 20 security records for migration
public final class MigrateSelectRemaining20SecRecords extends AbstractListSelectStatement<MigrateSelectRemaining20SecRecords.ResultRow>
{
    /**
     * Mutable holder for one fetched row, with public fields that buildResultRowObject fills by
     * column position.
     */
    public static final class ResultRow implements Cloneable
    {
		public String userId;
		public String deviceId;
		public String smsAddress;
		public String nonce;
		public short securityAppFlag;
		public long creationTime;
		public long requestTime;
		public long executionTime;
		public short securityAppFailed;
		public short securityReason;
		public String requester;
		public short approvalFlag;
		public String approver;
		public long approvalTime;

        /**
         * Prints one name=value pair per line with no trailing newline; a null string prints as
         * null.
         */
        public String toString()
        {
        	return "userId=" + userId + "\n" +
        		"deviceId=" + deviceId + "\n" +
        		"smsAddress=" + smsAddress + "\n" +
        		"nonce=" + nonce + "\n" +
        		"securityAppFlag=" + securityAppFlag + "\n" +
        		"creationTime=" + creationTime + "\n" +
        		"requestTime=" + requestTime + "\n" +
        		"executionTime=" + executionTime + "\n" +
        		"securityAppFailed=" + securityAppFailed + "\n" +
        		"securityReason=" + securityReason + "\n" +
        		"requester=" + requester + "\n" +
        		"approvalFlag=" + approvalFlag + "\n" +
        		"approver=" + approver + "\n" +
        		"approvalTime=" + approvalTime;
        }
        /**
         * Field-by-field shallow copy through Object.clone; because the class implements
         * Cloneable, the catch branch cannot be reached.
         */
        public ResultRow copy()
        {
        	try{return (ResultRow)clone();}catch(CloneNotSupportedException er){return null;}
        }
    }

    /**
     * Reads by position, from index 1 for USER_ID to index 14 for APPROVAL_TIME, so any change to
     * the column list in s_SQL needs the same change here. For SQL NULL, getString gives null but
     * getShort and getLong give 0, so a stored 0 and a missing value look the same.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if (null == rs)
        {
            return null;
        }

		rrow.userId = rs.getString(1);
		rrow.deviceId = rs.getString(2);
		rrow.smsAddress = rs.getString(3);
		rrow.nonce = rs.getString(4);
		rrow.securityAppFlag = rs.getShort(5);
		rrow.creationTime = rs.getLong(6);
		rrow.requestTime = rs.getLong(7);
		rrow.executionTime = rs.getLong(8);
		rrow.securityAppFailed = rs.getShort(9);
		rrow.securityReason = rs.getShort(10);
		rrow.requester = rs.getString(11);
		rrow.approvalFlag = rs.getShort(12);
		rrow.approver = rs.getString(13);
		rrow.approvalTime = rs.getLong(14);
        return rrow;
    }


	/**
	 * Returns the first fetched row, or null when the table has no rows; the other fetched rows
	 * are dropped.
	 */
	public static ResultRow getOneRow()
	throws PersistenceException
	{
	    MigrateSelectRemaining20SecRecords q = new MigrateSelectRemaining20SecRecords();
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    return q.nextRow();
	}
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		// Set before the query is built and executed; the finally block resets it even when
		// execution throws, so the override does not outlive this call on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectRemaining20SecRecords q = new MigrateSelectRemaining20SecRecords();
		try
		{
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    // Runs after the reset and only walks the results of the finished execution.
	    return q.nextRow();
	}
	/**
	 * The target array is sized from the list, so an empty result gives a zero-length array and 20
	 * rows give 20 elements.
	 */
	public static ResultRow[] getArray()
	throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList()
	throws PersistenceException
	{
	    MigrateSelectRemaining20SecRecords q = new MigrateSelectRemaining20SecRecords();
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    List<ResultRow> v = q.getResults();
	    return v;
	}
	
	
	public void execute()
	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	
	public static List<ResultRow> getArrayListEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectRemaining20SecRecords q = new MigrateSelectRemaining20SecRecords();
		try
		{
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    List<ResultRow> v = q.getResults();
	    return v;
	}

	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * There is no WHERE or ORDER BY, so the database decides which 20 rows come back; there are
	 * also no placeholders, which is why setParameters binds nothing.
	 */
	private static final String s_SQL = "SELECT USER_ID,DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME FROM sec_records FETCH FIRST 20 ROWS ONLY";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select USER_ID,DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME from @tab(SEC_RECORDS)fetch first 20 rows only");

	public MigrateSelectRemaining20SecRecords()
	{
		super(SimpleDerbyStatementExecuter.getExecuter());
	}

	protected void setParameters(PreparedStatement statement)
	throws SQLException
	{
	}

    private Iterator<ResultRow> s_it = null;
    
    /**
     * Builds an iterator over getResults on the first call and advances it on each later call,
     * returning null once the rows are used up; with 20 rows, the 21st call returns null.
     */
    public ResultRow nextRow()
    {
        if(s_it == null)
        {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }

}
