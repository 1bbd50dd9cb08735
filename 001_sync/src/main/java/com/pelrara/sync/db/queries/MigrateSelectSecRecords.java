/*
 * Reads every sec_records row whose USER_ID matches the id passed to the constructor and turns
 * each into a ResultRow without the user id, since the caller already supplies it. setParameters
 * binds that id to the single placeholder before execution, and buildResultRowObject maps the
 * thirteen selected columns by position. The static helpers each build a fresh query for the id,
 * execute it with the auto-commit flag from Configuration, and return either the full list or the
 * first row; the EnterpriseMigration variants set a thread-default executor only around execution.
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

// Selects the security records of a given user for migration
public final class MigrateSelectSecRecords extends AbstractListSelectStatement<MigrateSelectSecRecords.ResultRow>
{
    /**
     * One fetched row; it has no userId field, so callers must keep the id they queried with if
     * they need it later.
     */
    public static final class ResultRow implements Cloneable
    {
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

        public String toString()
        {
        	return "deviceId=" + deviceId + "\n" +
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
         * Shallow clone of the primitive and String fields; because the class implements
         * Cloneable, the null return in the catch is never reached.
         */
        public ResultRow copy()
        {
        	try{return (ResultRow)clone();}catch(CloneNotSupportedException er){return null;}
        }
    }

    /**
     * Positions 1 to 13 follow the SELECT list from DEVICE_ID to APPROVAL_TIME; USER_ID only
     * appears in the WHERE clause, so it is not read here. SQL NULL shows up as null for strings
     * and as 0 for the short and long fields.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if (null == rs)
        {
            return null;
        }

		rrow.deviceId = rs.getString(1);
		rrow.smsAddress = rs.getString(2);
		rrow.nonce = rs.getString(3);
		rrow.securityAppFlag = rs.getShort(4);
		rrow.creationTime = rs.getLong(5);
		rrow.requestTime = rs.getLong(6);
		rrow.executionTime = rs.getLong(7);
		rrow.securityAppFailed = rs.getShort(8);
		rrow.securityReason = rs.getShort(9);
		rrow.requester = rs.getString(10);
		rrow.approvalFlag = rs.getShort(11);
		rrow.approver = rs.getString(12);
		rrow.approvalTime = rs.getLong(13);
        return rrow;
    }


	/**
	 * Returns the first matching row, or null when the user has no records; with several matches,
	 * the database decides which one comes first because there is no ORDER BY.
	 */
	public static ResultRow getOneRow(String userId)
	throws PersistenceException
	{
	    MigrateSelectSecRecords q = new MigrateSelectSecRecords(userId);
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    return q.nextRow();
	}
	public static ResultRow getOneRowEnterpriseMigration(String userId)
	throws PersistenceException
	{
		// The override covers construction and execution, and the finally block resets it even
		// when executeStatement throws, so other statements on this thread are not routed through
		// the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectSecRecords q = new MigrateSelectSecRecords(userId);
		try
		{
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    return q.nextRow();
	}
	/**
	 * An empty match gives a zero-length array.
	 */
	public static ResultRow[] getArray(String userId)
	throws PersistenceException
	{
		List<ResultRow> v = getArrayList(userId);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(String userId)
	throws PersistenceException
	{
	    MigrateSelectSecRecords q = new MigrateSelectSecRecords(userId);
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    List<ResultRow> v = q.getResults();
	    return v;
	}
	
	
	public void execute()
	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	
	public static List<ResultRow> getArrayListEnterpriseMigration(String userId)
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectSecRecords q = new MigrateSelectSecRecords(userId);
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
	 * The single placeholder is bound by setParameters from m_userId.
	 */
	private static final String s_SQL = "SELECT DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME FROM sec_records WHERE USER_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME from @tab(SEC_RECORDS)where user_id=?");

	/**
	 * Only stores the id; nothing reaches the database until executeStatement.
	 */
	public MigrateSelectSecRecords(String userId)
	{
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_userId = userId;
	}

	/**
	 * Binds the user id to placeholder 1, the only parameter in s_SQL.
	 */
	protected void setParameters(PreparedStatement statement)
	throws SQLException
	{
		statement.setString(1, m_userId);
	}

	private final String m_userId;
    private Iterator<ResultRow> s_it = null;
    
    /**
     * Creates the iterator over getResults on first use, then returns one row per call and null
     * after the last; a user with no records gets null on the first call.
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
