/*
 * Overwrites the security and wipe columns of the device row matched by device id and user name,
 * and stamps MOD_TIME with the database's current time. The values written are exactly those
 * passed in, so nothing is cleared unless the caller passes zeros or nulls. getSqlString selects
 * the dialect, and setParameters binds the six new values followed by the two keys. The static
 * helpers run the statement either on the thread's default executer or under a temporarily
 * installed EnterpriseMigrationStatementExecutor.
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
 * Update the security and wipe information stored for a device of a user.
 */
public final class ClearDeviceSecurityInfo extends AbstractUpdateStatement 
{    
    /**
     * DB2 converts local time to UTC by subtracting the current timezone register.
     */
    private static final String s_SQLDB2 = "UPDATE device SET APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,SMSADDRESS=?,WIPEREQUESTED=?,WIPECONFIRMED=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

    /**
     * On SQL Server, GETUTCDATE() yields the UTC time directly.
     */
    private static final String s_SQLServer = "UPDATE device SET APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,SMSADDRESS=?,WIPEREQUESTED=?,WIPECONFIRMED=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    
    /**
     * Cloudscape takes the plain current timestamp, with no UTC adjustment.
     */
    private static final String s_SQLCloudscape = "UPDATE device SET APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,SMSADDRESS=?,WIPEREQUESTED=?,WIPECONFIRMED=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?"; 
    
    /**
     * UTC_TIMESTAMP(6) gives UTC with six fractional-second digits.
     */
    private static final String s_MySQL = "UPDATE device SET APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,SMSADDRESS=?,WIPEREQUESTED=?,WIPECONFIRMED=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?"; 
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET appFlags=?,appFlagsFailed=?,failedReasonCode=?,smsAddress=?,wipeRequested=?,wipeConfirmed=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");
    
    /**
     * These fields hold the values written to the SET columns, in placeholder order 1 to 6.
     */
    private final int m_appFlags;
    private final int m_appFlagsFailed;
    private final int m_failedReasonCode;
    private final String m_smsAddress;
    private final long m_wipeRequested;
    private final long m_wipeConfirmed;
    
    /**
     * Both key columns must match for a row to be updated, so a row with the same device id under
     * a different user name is left alone.
     */
    private final String m_device_id;
    private final String m_username;

    /**
     * @return the SQL string for the target database platform.
     */
    public String getSqlString()
    {
        if (isSQLServer()) {
            return s_SQLServer;     
        } else if (isMySQL()) {
            return s_MySQL;     
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else {
            return s_SQLDB2;
        }
    }   

    public static int execute(int appFlags, int appFlagsFailed, int failedReasonCode, String smsAddress, long wipeRequested, long wipeConfirmed, String device_id, String username)
    throws PersistenceException
    {
        ClearDeviceSecurityInfo q = new ClearDeviceSecurityInfo(appFlags, appFlagsFailed, failedReasonCode, smsAddress, wipeRequested, wipeConfirmed, device_id, username);
        // Unlike CleanupRecordMapCompletedDeletes and ClearRecordMappingForDevRecordID, this
        // passes true as the second flag to executeStatement, and every variant in this class does
        // the same.
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(int appFlags, int appFlagsFailed, int failedReasonCode, String smsAddress, long wipeRequested, long wipeConfirmed, String device_id, String username)
    throws PersistenceException
    {
        // The executer is set before the statement is built. It is reset in finally, so an
        // exception from executeStatement cannot leave it as the thread's default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ClearDeviceSecurityInfo q = new ClearDeviceSecurityInfo(appFlags, appFlagsFailed, failedReasonCode, smsAddress, wipeRequested, wipeConfirmed, device_id, username);
        int ret;
        try {
        	ret=q.executeStatement(false, true);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

    /**
     * This is the same as the plain execute but hands the ISQLExceptionFilter to executeStatement.
     */
    public static int execute(int appFlags, int appFlagsFailed, int failedReasonCode, String smsAddress, long wipeRequested, long wipeConfirmed, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        ClearDeviceSecurityInfo q = new ClearDeviceSecurityInfo(appFlags, appFlagsFailed, failedReasonCode, smsAddress, wipeRequested, wipeConfirmed, device_id, username);
        return q.executeStatement(filter, false, true);
       }
    
    public static int executeEnterpriseMigration(int appFlags, int appFlagsFailed, int failedReasonCode, String smsAddress, long wipeRequested, long wipeConfirmed, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ClearDeviceSecurityInfo q = new ClearDeviceSecurityInfo(appFlags, appFlagsFailed, failedReasonCode, smsAddress, wipeRequested, wipeConfirmed, device_id, username);
        int ret;
        try {
        	ret=q.executeStatement(filter, false, true);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

	public ClearDeviceSecurityInfo(int appFlags, int appFlagsFailed, int failedReasonCode, String smsAddress, long wipeRequested, long wipeConfirmed, String device_id, String username) {
		super();
		m_appFlags= appFlags;
		m_appFlagsFailed= appFlagsFailed;
		m_failedReasonCode= failedReasonCode;
		m_smsAddress= smsAddress;
		m_wipeRequested= wipeRequested;
		m_wipeConfirmed= wipeConfirmed;
		
		m_device_id= device_id;
		m_username= username;
	}

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The bind order must follow the SET list and then the WHERE clause: six values first,
        // then DEVICEID at 7 and USERNAME at 8. MOD_TIME takes no placeholder because each dialect
        // computes it in SQL.
        statement.setInt(1, m_appFlags);
        statement.setInt(2, m_appFlagsFailed);
        statement.setInt(3, m_failedReasonCode);
        statement.setString(4, m_smsAddress);
        statement.setLong(5, m_wipeRequested);
        statement.setLong(6, m_wipeConfirmed);
        statement.setString(7, m_device_id);
        statement.setString(8, m_username);
    }

}
