/*
 * Inserts one row into the sec_records table. Each static entry point builds an immutable instance
 * holding the fourteen column values and calls the inherited executeStatement. That call reads the
 * SQL from getSqlString and binds the values through setParameters. The executeMoveManager and
 * executeEnterpriseMigration variants first install a different default StatementExecuter for the
 * duration of the call. The try/finally around executeStatement restores the default even when the
 * insert throws. Overloads that take an ISQLExceptionFilter differ only in passing that filter on
 * to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Each instance carries exactly one row. A new instance is built per call, so one object is never
 * rebound with different values.
 */
public final class InsertSecurityRecordMove extends AbstractUpdateStatement
{
 
    // Parameter types:
    // userId varchar
    // deviceId varchar
    // smsAddress varchar
    // nonce varchar
    // appFlags smallint
    // timeCreated bigint
    // timeRequested bigint
    // timeExecuted bigint
    // appFlagsFailed smallint
    // reasonCode smallint
    // requesterId varchar
    // approvalFlag smallint
    // approverID varchar
    // approvalTime bigint
 
    private static final String s_SQL =
        "INSERT INTO sec_records "
        + "(USER_ID,DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,"
        + "CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,"
        + "SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
 
    /**
     * Every instance and every entry point uses the same SQL text. The variants differ only in
     * which executer is the thread default and whether a filter is supplied.
     */
    @Override
    protected String getSqlString()
    {
        return s_SQL;
    }
    
    /**
     * Runs under whatever StatementExecuter is already the default when called, with no filter. It
     * returns the int from executeStatement unchanged.
     */
    public static int execute(String userId, String deviceId, String smsAddress, String nonce,
            short appFlags, long timeCreated, long timeRequested, long timeExecuted,
            short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
            String approverID, long approvalTime) throws PersistenceException
    {
	InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
		appFlags, timeCreated, timeRequested, timeExecuted,
                appFlagsFailed, reasonCode, requesterId, approvalFlag,
                approverID, approvalTime);
	return q.executeStatement(false, false);
    }
    
    /**
     * Same as the plain execute, except the caller's filter goes to executeStatement. The SQL, the
     * parameter binding and the executer selection are identical.
     */
    public static int execute(String userId, String deviceId, String smsAddress, String nonce,
	            short appFlags, long timeCreated, long timeRequested, long timeExecuted,
	            short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
	            String approverID, long approvalTime, ISQLExceptionFilter filter) throws PersistenceException    
    {
	InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
		appFlags, timeCreated, timeRequested, timeExecuted,
                    appFlagsFailed, reasonCode, requesterId, approvalFlag,
                    approverID, approvalTime);
	    return q.executeStatement(filter, false, false);
    }
    
    /**
     * Runs the same insert, but under the executer returned by
     * MoveManagerStatementExecuter.getExecuter() rather than the current default.
     */
    public static int executeMoveManager(String userId, String deviceId, String smsAddress, String nonce,
            short appFlags, long timeCreated, long timeRequested, long timeExecuted,
            short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
            String approverID, long approvalTime) throws PersistenceException
    {
        // The default is swapped before the try block and restored in finally. If the reset were
        // left out, the replacement executer would stay the default after this call returns or
        // throws.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
                appFlags, timeCreated, timeRequested, timeExecuted,
                appFlagsFailed, reasonCode, requesterId, approvalFlag,
                approverID, approvalTime);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // This runs whether executeStatement returns or throws a PersistenceException. The ret
            // value is only read after a normal return.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
 
    /**
     * Combines the move-manager executer swap with the caller's filter. The set, execute and reset
     * order is the same as in the unfiltered executeMoveManager.
     */
    public static int executeMoveManager(String userId, String deviceId, String smsAddress, String nonce,
                    short appFlags, long timeCreated, long timeRequested, long timeExecuted,
                    short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
                    String approverID, long approvalTime, ISQLExceptionFilter filter) throws PersistenceException      
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
                appFlags, timeCreated, timeRequested, timeExecuted,
                    appFlagsFailed, reasonCode, requesterId, approvalFlag,
                    approverID, approvalTime);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
 
 
    // Migration Related Methods
    public static int executeEnterpriseMigration(String userId, String deviceId, String smsAddress, String nonce,
            short appFlags, long timeCreated, long timeRequested, long timeExecuted,
            short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
            String approverID, long approvalTime) throws PersistenceException
    {
        // Unlike the move-manager variants, which fetch their executer from getExecuter(), this
        // creates a new EnterpriseMigrationStatementExecutor on every call.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
                appFlags, timeCreated, timeRequested, timeExecuted,
                appFlagsFailed, reasonCode, requesterId, approvalFlag,
                approverID, approvalTime);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Restores the default executer so that the migration executer is confined to this one
            // insert, including when it fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
 
    /**
     * Migration variant with a filter. It creates its own EnterpriseMigrationStatementExecutor and
     * resets the default in finally, exactly as the unfiltered migration overload does.
     */
    public static int executeEnterpriseMigration(String userId, String deviceId, String smsAddress, String nonce,
                                                 short appFlags, long timeCreated, long timeRequested, long timeExecuted,
                                                 short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
                                                 String approverID, long approvalTime, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSecurityRecordMove q = new InsertSecurityRecordMove(userId, deviceId, smsAddress, nonce,
                appFlags, timeCreated, timeRequested, timeExecuted,
                appFlagsFailed, reasonCode, requesterId, approvalFlag,
                approverID, approvalTime);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
 
 
    /**
     * The fourteen final fields mirror the fourteen columns and placeholders one to one. Adding a
     * column means changing the SQL, these fields, the constructor and setParameters together.
     */
    private final String m_userId;
    private final String m_deviceId;
    private final String m_smsAddress;
    private final String m_nonce;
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
 
    /**
     * Stores the arguments as given, with no checks. Null strings, negative times or out-of-range
     * flags reach the prepared statement unchanged.
     */
    public InsertSecurityRecordMove(String userId, String deviceId, String smsAddress, String nonce,
                                        short appFlags, long timeCreated, long timeRequested, long timeExecuted,
                                        short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag,
                                        String approverID, long approvalTime)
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
     * Binds the values by placeholder position, in the same order as the column list in s_SQL. For
     * example, the fifth column SECURITY_APP_FLAG receives m_appFlags at index 5, and the last
     * column APPROVAL_TIME receives m_approvalTime at index 14. Reordering either list without the
     * other would put values into the wrong columns.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // USER_ID varchar [1]
        statement.setString(1, m_userId);
 
        // DEVICE_ID varchar [2]
        statement.setString(2, m_deviceId);
 
        // SMS_ADDRESS varchar [3]
        statement.setString(3, m_smsAddress);
 
        // NONCE varchar [4]
        statement.setString(4, m_nonce);
 
        // SECURITY_APP_FLAG smallint [5]
        statement.setShort(5, m_appFlags);
 
        // CREATION_TIME bigint [6]
        statement.setLong(6, m_timeCreated);
 
        // REQUEST_TIME bigint [7]
        statement.setLong(7, m_timeRequested);
 
        // EXECUTION_TIME bigint [8]
        statement.setLong(8, m_timeExecuted);
 
        // SECURITY_APP_FLAG_FAILED smallint [9]
        statement.setShort(9, m_appFlagsFailed);
 
        // SECURITY_REASON_CODE smallint [10]
        statement.setShort(10, m_reasonCode);
 
        // REQUESTER_ID varchar [11]
        statement.setString(11, m_requesterId);
 
        // APPROVAL_FLAG smallint [12]
        statement.setShort(12, m_approvalFlag);
 
        // APPROVER_ID varchar [13]
        statement.setString(13, m_approverID);
 
        // APPROVAL_TIME bigint [14]
        statement.setLong(14, m_approvalTime);
    }
}
