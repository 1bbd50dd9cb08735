/*
 * Inserts one row into sec_records from fourteen constructor values: six strings, four shorts and
 * four longs for the time columns. The static execute methods build an immutable instance and pass
 * it to executeStatement on the thread's current executer. executeEnterpriseMigration instead
 * installs a new EnterpriseMigrationStatementExecutor as the thread default for that single call
 * and resets it in a finally block. Each route has a second overload that passes an
 * ISQLExceptionFilter through, and all four use false for both flags. getSqlString and
 * setParameters supply the statement text and the bindings.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertSecurityRecord extends AbstractUpdateStatement
{
	/**
	 * Fourteen columns map one-to-one onto indexes 1 to 14 in setParameters; inserting a column
	 * anywhere but the end shifts every later index.
	 */
	private static final String s_SQL = "INSERT INTO sec_records (USER_ID,DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(SEC_RECORDS)(USER_ID,DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	
	/**
	 * All fields are final and assigned only by the constructor, so an instance describes exactly
	 * one row.
	 */
	private final String m_userId;
	private final String m_deviceId;
	private final String m_smsAddress;
	private final String m_nonce;
	/**
	 * Kept as a short so setParameters can bind it with setShort. A caller holding an int must
	 * narrow it first, and a narrowing cast wraps values outside -32768..32767: (short) 40000
	 * becomes 40000 - 65536 = -25536.
	 */
	private final short m_appFlags;
	private final long m_timeCreated;
	private final long m_timeRequested;
	private final long m_timeExecuted;
	private final short m_appFlagsFailed;
	private final short m_reasonCode;
	private final String m_requesterId;
	private final short m_approvalFlag;
	private final String m_approverID;
	private final long m_approvalTime;

    @Override
    public String getSqlString() {
    	return s_SQL;
    }
	
	/**
	 * Plain insert on the thread's current executer; the return value is whatever executeStatement
	 * reports, and failures propagate as PersistenceException.
	 */
	public static int execute(final String    userId, 	
							  final String    deviceId, 	
							  final String    smsAddress,
							  final String    nonce,
							  final short     appFlags,
							  final long      timeCreated,
							  final long      timeRequested,
							  final long      timeExecuted,
							  final short     appFlagsFailed,
							  final short     reasonCode,
							  final String    requesterId,
							  final short     approvalFlag,
							  final String    approverID,
							  final long      approvalTime)
	throws PersistenceException
	{
		InsertSecurityRecord q = new InsertSecurityRecord(userId,
		    		  									  deviceId,
		    		  									  smsAddress,
		    		  									  nonce,
		    		  									  appFlags,
		    		  									  timeCreated,
		    		  									  timeRequested,
		    		  									  timeExecuted,
		    		  									  appFlagsFailed,
		    		  									  reasonCode,
		    		  									  requesterId,
		    		  									  approvalFlag,
		    		  									  approverID,
		    		  									  approvalTime);
		// The same two false flags are used at every executeStatement call in this class.
		return q.executeStatement(false, false);
	}

	/**
	 * Inserts a security record during enterprise account migration.
	 * @see EnterpriseMigrationStatementExecutor
	 */
	public static int executeEnterpriseMigration(final String    userId, 	
			  									 final String    deviceId, 	
			  									 final String    smsAddress,
			  									 final String    nonce,
			  									 final short     appFlags,
			  									 final long      timeCreated,
			  									 final long      timeRequested,
			  									 final long      timeExecuted,
			  									 final short     appFlagsFailed,
			  									 final short     reasonCode,
			  									 final String    requesterId,
			  									 final short     approvalFlag,
			  									 final String    approverID,
			  									 final long      approvalTime)
				throws PersistenceException
	{
		// Installed before the try so that the finally block resets only an override that is
		// actually in place; the constructor in between only assigns fields.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertSecurityRecord q = new InsertSecurityRecord(userId,
				  										  deviceId,
				  										  smsAddress,
				  										  nonce,
				  										  appFlags,
				  										  timeCreated,
				  										  timeRequested,
				  										  timeExecuted,
				  										  appFlagsFailed,
				  										  reasonCode,
				  										  requesterId,
				  										  approvalFlag,
				  										  approverID,
				  										  approvalTime);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		} 
		finally
		{
			// Runs whether executeStatement returns or throws, so a failed insert never leaves the
			// migration executer as this thread's default.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Filtered variant of execute: it writes the identical row, with the filter passed as the
	 * first argument of executeStatement.
	 */
	public static int execute(final String userId, 	
			  				  final String deviceId, 	
			  				  final String smsAddress,
			  				  final String nonce,
			  				  final short appFlags,
			  				  final long timeCreated,
			  				  final long timeRequested,
			  				  final long timeExecuted,
			  				  final short appFlagsFailed,
			  				  final short   reasonCode,
			  				  final String requesterId,
			  				  final short   approvalFlag,
			  				  final String approverID,
			  				  final long approvalTime,
			  				  final ISQLExceptionFilter filter)
	throws PersistenceException
	{
        InsertSecurityRecord q = new InsertSecurityRecord(userId,
				  										  deviceId,
				  										  smsAddress,
				  										  nonce,
				  										  appFlags,
				  										  timeCreated,
				  										  timeRequested,
				  										  timeExecuted,
				  										  appFlagsFailed,
				  										  reasonCode,
				  										  requesterId,
				  										  approvalFlag,
				  										  approverID,
				  										  approvalTime);
	  // No executer override here, so the thread's existing default handles the filtered
	  // statement.
	  return q.executeStatement(filter, false, false);
    }
	
	/**
	 * Combines the filter with the migration executer, using the same set, try and finally order
	 * as the unfiltered migration method above.
	 */
	public static int executeEnterpriseMigration(final String    userId, 	
			  									 final String    deviceId, 	
			  									 final String    smsAddress,
			  									 final String    nonce,
			  									 final short     appFlags,
			  									 final long      timeCreated,
			  									 final long      timeRequested,
			  									 final long      timeExecuted,
			  									 final short     appFlagsFailed,
			  									 final short     reasonCode,
			  									 final String    requesterId,
			  									 final short     approvalFlag,
			  									 final String    approverID,
			  									 final long      approvalTime,
			  									 final ISQLExceptionFilter filter)
			  						throws PersistenceException
	{
		// A new executer for each call; it is not kept once the finally block resets the default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertSecurityRecord q = new InsertSecurityRecord(userId,
				  										  deviceId,
				  										  smsAddress,
				  										  nonce,
				  										  appFlags,
				  										  timeCreated,
				  										  timeRequested,
				  										  timeExecuted,
				  										  appFlagsFailed,
				  										  reasonCode,
				  										  requesterId,
				  										  approvalFlag,
				  										  approverID,
				  										  approvalTime);
		int ret;
		try
		{
			ret = q.executeStatement(filter, false, false);
		} 
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Stores the arguments as given with no validation; null strings and any short or long values
	 * are passed unchanged to the JDBC setters.
	 */
	public InsertSecurityRecord(final String userId, 	
								final String deviceId, 	
								final String smsAddress,
								final String nonce,
								final short appFlags,
								final long timeCreated,
								final long timeRequested,
								final long timeExecuted,
								final short appFlagsFailed,
								final short   reasonCode,
								final String requesterId,
								final short   approvalFlag,
								final String approverID,
								final long approvalTime)
	{
        m_userId = userId;
        m_deviceId = deviceId;
        m_smsAddress = smsAddress;
        m_nonce = nonce;
        m_appFlags = appFlags;
        m_timeCreated = timeCreated;
        m_timeRequested = timeRequested;
        m_timeExecuted = timeExecuted;
        m_appFlagsFailed = appFlagsFailed;
        m_reasonCode = reasonCode;
        m_requesterId = requesterId;
        m_approvalFlag = approvalFlag;
        m_approverID = approverID;
        m_approvalTime = approvalTime;
    }

	/**
	 * Setter types alternate by column, so each call must match both the index and the field's
	 * type. Indexes 1-4 are strings, 5 is a short, 6-8 are longs, 9-10 are shorts, 11 is a string,
	 * 12 a short, 13 a string and 14 a long.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
	throws SQLException
	{
        statement.setString(1, m_userId);
        statement.setString(2, m_deviceId);
        statement.setString(3, m_smsAddress);
        statement.setString(4, m_nonce);
        statement.setShort(5, m_appFlags);
        statement.setLong(6, m_timeCreated);
        statement.setLong(7, m_timeRequested);
        statement.setLong(8, m_timeExecuted);
        statement.setShort(9, m_appFlagsFailed);
        statement.setShort(10, m_reasonCode);
        statement.setString(11, m_requesterId);
        statement.setShort(12, m_approvalFlag);
        statement.setString(13, m_approverID);
        statement.setLong(14, m_approvalTime);
    }
}
