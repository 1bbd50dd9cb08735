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
 * A class to update the device record to the UID specification for a particular GUD id and account.
 *
*/
public final class UpdateTimeSyncRecordMappingInDevice extends AbstractUpdateStatement {

    /**
     * UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?,TS_DEVICE_RECORD_ID=?
     *     WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?
     */
    private static final String s_SQL =
        "UPDATE ts_record_mapping "   
            + "SET TS_TIME_SYNC_IN_DEVICE=?,TS_DEVICE_RECORD_ID=? "   
            + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? "
    	    + "AND TS_DEVICE_ID=?";

    // to test generated sql against
    private static final String tableName = SqlCalendarUtils
	    .getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_device_record_id=? where ts_account_id=?"
			    + " and ts_gud_record_id=? and ts_device_id=?");

    /**
     * the time sync date in device
     */
    private final long m_timeSyncInDevice;
    
    /**
     * the device record id (UID)
     */
    private final String m_deviceRecordId;

    /**
     * the account id
     */
    private final long m_accountId;

    /**
     * the gud record id
     */
    private final long m_gudRecId;

    /**
     * the device id
     */
    private final long m_deviceId;

    /**
     * @return sql String: UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?,TS_DEVICE_RECORD_ID=?
     *         WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?
     */
    public String getSqlString() {
        // The placeholder order here must match the indexes in setParameters: the two SET values
        // come first, then the three WHERE keys.
        return s_SQL;
    }

    /**
     * Static method to do the update
     * 
     * @param timeSyncInDevice
     * @param deviceRecordId
     * @param accountId
     * @param gudRecId
     * @param deviceId
     * @return rows effected
     * @throws PersistenceException
     */
    public static int execute(long timeSyncInDevice, String deviceRecordId,
            long accountId, long gudRecId, long deviceId) throws PersistenceException {
        UpdateTimeSyncRecordMappingInDevice q = new UpdateTimeSyncRecordMappingInDevice(
                timeSyncInDevice, deviceRecordId, accountId, gudRecId, deviceId);
        // Runs with the thread's current default executor; the two false flags are passed the same
        // way by every entry point in this class.
        return q.executeStatement(false, false);
    }

    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!! The StatementExecutor
     * that is being invoked ignores rows updated. In some cases we are ok with this.
     * 
     * @param timeSyncInDevice
     * @param deviceRecordId
     * @param accountId
     * @param gudRecId
     * @param deviceId
     * @return rows effected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long timeSyncInDevice,
            String deviceRecordId, long accountId, long gudRecId, long deviceId)
            throws PersistenceException
    {
        // The executor is installed on the current thread before the statement runs, so
        // executeStatement picks it up instead of the normal one.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncRecordMappingInDevice q = new UpdateTimeSyncRecordMappingInDevice(
                timeSyncInDevice, deviceRecordId, accountId, gudRecId, deviceId);
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // Resetting in finally keeps the migration executor from leaking into later statements
            // on this thread, even when the update throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * @param timeSyncInDevice
     * @param deviceRecordId
     * @param accountId
     * @param gudRecId
     * @param deviceId
     * @param filter
     * @return rows effected
     * @throws PersistenceException
     */
    public static int execute(long timeSyncInDevice, String deviceRecordId,
            long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        UpdateTimeSyncRecordMappingInDevice q = new UpdateTimeSyncRecordMappingInDevice(
                timeSyncInDevice, deviceRecordId, accountId, gudRecId, deviceId);
        // The filter is handed to executeStatement along with the same two false flags.
        return q.executeStatement(filter, false, false);
    }

    /**
     * This method should ONLY be called from MIGRATION or VERSION_UPDATE code!! The StatementExecutor
     * that is being invoked ignores rows updated. In some cases we are ok with this.
     * 
     * @param timeSyncInDevice
     * @param deviceRecordId
     * @param accountId
     * @param gudRecId
     * @param deviceId
     * @param filter
     * @return rows effected
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long timeSyncInDevice,
            String deviceRecordId, long accountId, long gudRecId, long deviceId,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        // Same thread-default swap as the unfiltered migration call; the filter is passed
        // separately and does not change which executor runs.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncRecordMappingInDevice q = new UpdateTimeSyncRecordMappingInDevice(
                timeSyncInDevice, deviceRecordId, accountId, gudRecId, deviceId);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            // Always restored, whether the update returns or throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Constructor for the query object with all needed fields.
     * 
     * @param timeSyncInDevice
     * @param deviceRecordId
     * @param accountId
     * @param gudRecId
     * @param deviceId
     */
    public UpdateTimeSyncRecordMappingInDevice(long timeSyncInDevice,
            String deviceRecordId, long accountId, long gudRecId, long deviceId)
    {
        m_timeSyncInDevice = timeSyncInDevice;
        m_deviceRecordId = deviceRecordId;
        m_accountId = accountId;
        m_gudRecId = gudRecId;
        m_deviceId = deviceId;
    }

    /**
     * Indexes 1 and 2 fill the SET clause and 3 to 5 the WHERE clause, matching the order in
     * s_SQL. Adding or reordering a column needs both places changed together.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_timeSyncInDevice);
        // setString is given the stored reference as is, so a null device record id reaches the
        // driver unchanged.
        statement.setString(2, m_deviceRecordId);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecId);
        statement.setLong(5, m_deviceId);
    }    
}
