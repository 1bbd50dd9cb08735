/*
 * Overwrites the security record for one user and device pair in sec_records with fourteen bound
 * values. Each static entry point builds a single-use instance that holds those values and calls
 * the inherited executeStatement. That method takes its SQL text from getSqlString and fills the
 * placeholders through setParameters. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default statement executer around that one
 * call and reset it in a finally block, so the swap is per thread and lasts only for the single
 * statement.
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

/**
 * Every field is final and set only in the constructor, so one instance describes exactly one
 * fixed update.
 */
public final class UpdateSecurityRecord
	extends AbstractUpdateStatement
{
	/**
	 * Twelve SET placeholders are followed by two WHERE placeholders, fourteen in all. Their order
	 * is the contract with setParameters, so adding or moving a column here means renumbering
	 * every later index there. Every row that matches both USER_ID and DEVICE_ID receives the same
	 * values.
	 */
	private static final String s_SQL = "UPDATE sec_records SET SMS_ADDRESS=?,NONCE=?,SECURITY_APP_FLAG=?,CREATION_TIME=?,REQUEST_TIME=?,EXECUTION_TIME=?,SECURITY_APP_FLAG_FAILED=?,SECURITY_REASON_CODE=?,REQUESTER_ID=?,APPROVAL_FLAG=?,APPROVER_ID=?,APPROVAL_TIME=? WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(SEC_RECORDS)SET SMS_ADDRESS=?,NONCE=?,SECURITY_APP_FLAG=?,CREATION_TIME=?,REQUEST_TIME=?,EXECUTION_TIME=?,SECURITY_APP_FLAG_FAILED=?,SECURITY_REASON_CODE=?,REQUESTER_ID=?,APPROVAL_FLAG=?,APPROVER_ID=?,APPROVAL_TIME=? where USER_ID=? and DEVICE_ID=?");
	private final String m_smsAddress;
	private final String m_nonce;
	private final short m_appFlags;
	/**
	 * All four times are kept as raw long values and bound with setLong, so the columns receive
	 * plain numbers rather than SQL date or timestamp types.
	 */
	private final long m_timeCreated;
	private final long m_timeRequested;
	private final long m_timeExecuted;
	private final short m_appFlagsFailed;
	private final short m_reasoncode;
	private final String m_requesterId;
	private final short m_approvalFlag;
	private final String m_approverID;
	private final long m_approvalTime;
	private final String m_userId;
	private final String m_deviceId;

	@Override
	public final String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Executes the statement
	 */
	public static int execute(
				String smsAddress, 
				String nonce, 
				short appFlags, 
				long timeCreated, 
				long timeRequested, 
				long timeExecuted, 
				short appFlagsFailed, 
				short reasoncode, 
				String requesterId, 
				short approvalFlag, 
				String approverID, 
				long approvalTime, 
				String userId, 
				String deviceId)
		throws PersistenceException
	{
		// Arguments are passed in the constructor's order, which follows the SET order of s_SQL.
		// Swapping two arguments of the same type, such as requesterId and approverID, still
		// compiles but writes each value into the other's column.
		UpdateSecurityRecord q = new UpdateSecurityRecord(smsAddress, nonce, appFlags, timeCreated, timeRequested, timeExecuted, appFlagsFailed, reasoncode, requesterId, approvalFlag, approverID, approvalTime, userId, deviceId);
		return q.executeStatement(false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate.
	 * This must only be used during migrations or similar activities.
	 */

	public static int executeEnterpriseMigration(
				String smsAddress, 
				String nonce, 
				short appFlags, 
				long timeCreated, 
				long timeRequested, 
				long timeExecuted, 
				short appFlagsFailed, 
				short reasoncode, 
				String requesterId, 
				short approvalFlag, 
				String approverID, 
				long approvalTime, 
				String userId, 
				String deviceId)
		throws PersistenceException
	{
		// The executer is installed before the try so it is in place when executeStatement runs.
		// The finally block resets it even when the statement throws PersistenceException, so
		// later statements on this thread are not routed through the migration executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSecurityRecord q = new UpdateSecurityRecord(smsAddress, nonce, appFlags, timeCreated, timeRequested, timeExecuted, appFlagsFailed, reasoncode, requesterId, approvalFlag, approverID, approvalTime, userId, deviceId);
		try {
			return q.executeStatement(false,false);
		}
		finally {
			 StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Executes the statement with an exception filter
	 */
	public static int execute(
				String smsAddress, 
				String nonce, 
				short appFlags, 
				long timeCreated, 
				long timeRequested, 
				long timeExecuted, 
				short appFlagsFailed, 
				short reasoncode, 
				String requesterId, 
				short approvalFlag, 
				String approverID, 
				long approvalTime, 
				String userId, 
				String deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateSecurityRecord q = new UpdateSecurityRecord(smsAddress, nonce, appFlags, timeCreated, timeRequested, timeExecuted, appFlagsFailed, reasoncode, requesterId, approvalFlag, approverID, approvalTime, userId, deviceId);
		// The filter is handed to executeStatement together with the same false,false flags that
		// the plain overload uses, so the two overloads differ only in the filter argument.
		return q.executeStatement(filter,false,false);
	}

	/**
	 * Executes the statement against the enterprise server if appropriate and with an exception filter.
	 * This must only be used during migrations or similar activities.
	 */
	public static int executeEnterpriseMigration(
				String smsAddress, 
				String nonce, 
				short appFlags, 
				long timeCreated, 
				long timeRequested, 
				long timeExecuted, 
				short appFlagsFailed, 
				short reasoncode, 
				String requesterId, 
				short approvalFlag, 
				String approverID, 
				long approvalTime, 
				String userId, 
				String deviceId, 
				ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateSecurityRecord q = new UpdateSecurityRecord(smsAddress, nonce, appFlags, timeCreated, timeRequested, timeExecuted, appFlagsFailed, reasoncode, requesterId, approvalFlag, approverID, approvalTime, userId, deviceId);
		try {
			return q.executeStatement(filter,false,false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	/**
	 * Constructor.
	 */
	public UpdateSecurityRecord(
				String smsAddress, 
				String nonce, 
				short appFlags, 
				long timeCreated, 
				long timeRequested, 
				long timeExecuted, 
				short appFlagsFailed, 
				short reasoncode, 
				String requesterId, 
				short approvalFlag, 
				String approverID, 
				long approvalTime, 
				String userId, 
				String deviceId)
	{
		// Nothing is validated here. Null strings and zero or negative times are stored unchanged
		// and passed as they are to setParameters.
		m_smsAddress=smsAddress;
		m_nonce=nonce;
		m_appFlags=appFlags;
		m_timeCreated=timeCreated;
		m_timeRequested=timeRequested;
		m_timeExecuted=timeExecuted;
		m_appFlagsFailed=appFlagsFailed;
		m_reasoncode=reasoncode;
		m_requesterId=requesterId;
		m_approvalFlag=approvalFlag;
		m_approverID=approverID;
		m_approvalTime=approvalTime;
		m_userId=userId;
		m_deviceId=deviceId;
	}

	@Override
	protected final void setParameters(PreparedStatement statement)
		throws SQLException
	{
		// Indices 1 to 12 fill the SET list in order, and 13 and 14 fill USER_ID and DEVICE_ID.
		// For example, appFlags goes to SECURITY_APP_FLAG at index 3, and approvalTime goes to
		// APPROVAL_TIME at index 12.
		statement.setString(1,m_smsAddress);
		statement.setString(2,m_nonce);
		statement.setShort(3,m_appFlags);
		statement.setLong(4,m_timeCreated);
		statement.setLong(5,m_timeRequested);
		statement.setLong(6,m_timeExecuted);
		statement.setShort(7,m_appFlagsFailed);
		statement.setShort(8,m_reasoncode);
		statement.setString(9,m_requesterId);
		statement.setShort(10,m_approvalFlag);
		statement.setString(11,m_approverID);
		statement.setLong(12,m_approvalTime);
		statement.setString(13,m_userId);
		statement.setString(14,m_deviceId);
	}
}
