/*
 * Inserts one row into the push table holding server, account and device ids, notification and
 * change data, timing values, an app list, manufacturer fields, a client UUID and a protocol
 * version. The SQL names fourteen columns but supplies SEQ as the literal 0, so setParameters
 * binds only thirteen placeholders, in the order of the constructor arguments. Static execute
 * overloads construct an instance and call the inherited executeStatement with false and true.
 * executeEnterpriseMigration wraps the same call with a fresh EnterpriseMigrationStatementExecutor
 * set as the thread default and reset in finally.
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

public final class InsertListener extends AbstractUpdateStatement {

    /**
     * Every new row starts with SEQ 0 from the literal in VALUES. Because SEQ is the ninth column
     * but takes no placeholder, each column after it is one index lower than its position. For
     * example, APPSTOSYNC is column 10 but placeholder 9, and PROTOCOL_VERSION is column 14 but
     * placeholder 13.
     */
    private static final String s_SQL = "INSERT INTO push (SERVER_ID,TS_ACCOUNT_ID," +
                                        "TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE," +
                                        "CHANGE_FLAGS,OFFLINE_TIME," +
                                        "LAST_OPTIMAL_INTERVAL," +
                                        "SEQ,APPSTOSYNC,MANUFACTURER_PROVIDER_ID," +
                                        "MANUFACTURER_ADDRESS,CLIENT_UUID," +
                                        "PROTOCOL_VERSION)" +
                                        "VALUES(?,?,?,?,?,?,?,?,0,?,?,?,?,?)";
        
    private static final String tableName=SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(push)(SERVER_ID,TS_ACCOUNT_ID," +
                                        "TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE," +
                                        "CHANGE_FLAGS,OFFLINE_TIME," +
                                        "LAST_OPTIMAL_INTERVAL," +
                                        "SEQ,APPSTOSYNC,MANUFACTURER_PROVIDER_ID," +
                                        "MANUFACTURER_ADDRESS,CLIENT_UUID," +
                                        "PROTOCOL_VERSION)" +
                                        "VALUES(?,?,?,?,?,?,?,?,0,?,?,?,?,?)");
    
    private final long m_serverId;
    private final long m_tsAccountId;
    private final long m_tsDeviceId;
    private final String m_smsAddress;
    private final short m_notificationType;
    /**
     * Bound with setBytes at placeholder 6 to CHANGE_FLAGS. A null array is passed on as is.
     */
    private final byte[] m_changeFlags;
    private final long m_offlineTime;
    private final int m_lastOptimalInterval;
    private final String m_appsToSync;
    private final short m_manufacturerProviderId;
    private final String m_manufacturerAddress;
    private final String m_clientUUID;
    private final short m_protocolVersion;
    
    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long serverId, long tsAccountId, long tsDeviceId, 
            String smsAddress, short notificationType,
            byte[] changeFlags, long offlineTime, int lastOptimalInterval, 
            String appsToSync, short manufacturerProviderId, String manufacturerAddress,
            String clientUUID, short protocolVersion)
        throws PersistenceException 
    {
        InsertListener q = new InsertListener(serverId, tsAccountId, tsDeviceId, 
                smsAddress, notificationType, changeFlags, offlineTime,
                lastOptimalInterval, appsToSync, manufacturerProviderId,
                manufacturerAddress, clientUUID, protocolVersion);
        // The second flag is true here and in every other InsertListener entry point.
        // InsertInvMap, InsertInvMapMove and InsertGuidMappingInsertLongMove pass false for it.
        // The resulting count is returned unchanged.
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(long serverId, long tsAccountId, long tsDeviceId, 
            String smsAddress, short notificationType,
            byte[] changeFlags, long offlineTime, int lastOptimalInterval, 
            String appsToSync, short manufacturerProviderId, String manufacturerAddress,
            String clientUUID, short protocolVersion)
        throws PersistenceException 
    {
        // Installed before the instance is built and before the try. The finally below resets the
        // thread default whether the insert returns or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertListener q = new InsertListener(serverId, tsAccountId, tsDeviceId, 
                smsAddress, notificationType, changeFlags, offlineTime,
                lastOptimalInterval, appsToSync, manufacturerProviderId,
                manufacturerAddress, clientUUID, protocolVersion);
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }    
    
    public static int execute(long serverId, long tsAccountId, long tsDeviceId, 
            String smsAddress, short notificationType,
            byte[] changeFlags, long offlineTime, int lastOptimalInterval, 
            String appsToSync, short manufacturerProviderId, String manufacturerAddress,
            String clientUUID, short protocolVersion, ISQLExceptionFilter filter)
        throws PersistenceException 
    {
        InsertListener q = new InsertListener(serverId, tsAccountId, tsDeviceId, 
                smsAddress, notificationType, changeFlags, offlineTime,
                lastOptimalInterval, appsToSync, manufacturerProviderId,
                manufacturerAddress, clientUUID, protocolVersion);
        // Same insert as the unfiltered overload, with the filter passed through to
        // executeStatement and the same false, true flags.
        return q.executeStatement(filter, false, true);
    }
    
    public static int executeEnterpriseMigration(long serverId, long tsAccountId, long tsDeviceId, 
            String smsAddress, short notificationType,
            byte[] changeFlags, long offlineTime, int lastOptimalInterval, 
            String appsToSync, short manufacturerProviderId, String manufacturerAddress,
            String clientUUID, short protocolVersion, ISQLExceptionFilter filter)
        throws PersistenceException 
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertListener q = new InsertListener(serverId, tsAccountId, tsDeviceId, 
                smsAddress, notificationType, changeFlags, offlineTime,
                lastOptimalInterval, appsToSync, manufacturerProviderId,
                manufacturerAddress, clientUUID, protocolVersion);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;        
    }
    
    /**
     * Argument order follows the placeholder order in s_SQL, skipping SEQ. The three short values
     * go to NOTIFICATION_TYPE, MANUFACTURER_PROVIDER_ID and PROTOCOL_VERSION.
     */
    public InsertListener(long serverId, long tsAccountId, long tsDeviceId, 
            String smsAddress, short notificationType,
            byte[] changeFlags, long offlineTime, int lastOptimalInterval, 
            String appsToSync, short manufacturerProviderId, String manufacturerAddress,
            String clientUUID, short protocolVersion) {
        m_serverId = serverId;
        m_tsAccountId = tsAccountId;
        m_tsDeviceId = tsDeviceId;
        m_smsAddress = smsAddress;
        m_notificationType = notificationType;
        m_changeFlags = changeFlags;
        m_offlineTime = offlineTime;
        m_lastOptimalInterval = lastOptimalInterval;
        m_appsToSync = appsToSync;
        m_manufacturerProviderId = manufacturerProviderId;
        m_manufacturerAddress = manufacturerAddress;
        m_clientUUID = clientUUID;
        m_protocolVersion = protocolVersion;
    }

    /**
     * Binds thirteen values in order: the ids at 1 to 3, SMS address at 4, notification type at 5,
     * change flags at 6, offline time at 7 and optimal interval at 8. The app list comes next at
     * 9, because SEQ is fixed to 0 in the SQL. Adding a placeholder column before SEQ, or
     * replacing the literal with a placeholder, shifts every index from 9 onward.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_serverId);
        statement.setLong(2, m_tsAccountId);
        statement.setLong(3, m_tsDeviceId);
        statement.setString(4, m_smsAddress);
        statement.setShort(5, m_notificationType);
        statement.setBytes(6, m_changeFlags);
        statement.setLong(7, m_offlineTime);
        statement.setInt(8, m_lastOptimalInterval);
        statement.setString(9, m_appsToSync);
        statement.setShort(10, m_manufacturerProviderId);
        statement.setString(11, m_manufacturerAddress);
        statement.setString(12, m_clientUUID);
        statement.setShort(13, m_protocolVersion);
    }
}
