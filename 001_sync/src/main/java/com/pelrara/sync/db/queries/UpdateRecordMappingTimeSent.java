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
 * This class is used to update the time sent for a given record mapping.
 */

public final class UpdateRecordMappingTimeSent extends AbstractUpdateStatement {

    /**
     * The five placeholders are bound by position in setParameters, so reordering columns or WHERE
     * terms here means renumbering the setXxx calls to match. Running this also clears
     * TS_TAGGED_FOR_SLOW_SYNC, so a mapping marked for slow sync stops being marked once its time
     * sent is recorded.
     */
    private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TIME_SENT=?,TS_REMEMBER=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    /**
     * The table name is taken from a second lower-case copy of the statement, not from s_SQL.
     * Nothing in this file reads the field, but the copy must stay in step with s_SQL if anything
     * relies on it.
     */
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)"
                    + "set ts_tagged_for_slow_sync=0,time_sent=?,ts_remember=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
    private final long m_timeSyncInDevice;
    private final byte[] m_tsRemember;
    private final long m_accountId;
    private final long m_gudRecordID;
    private final long m_deviceId;

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * This method is used to update the time sent for a given RecordMapping
     * 
     * @param timeSyncInDevice
     *            the most recent timestamp
     * @param tsRemember
     *            tsRemember blob
     * @param accountId
     *            the account id.
     * @param gudRecordID
     *            the global record id.
     * @param deviceId
     *            device id.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long timeSyncInDevice, byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) throws PersistenceException {
        UpdateRecordMappingTimeSent q = new UpdateRecordMappingTimeSent(timeSyncInDevice,
                tsRemember, accountId, gudRecordID, deviceId);
        // Any failure here surfaces as PersistenceException. With no filter passed, no SQL
        // exception is screened out first.
        return q.executeStatement(false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, byte[], long, long, long)
     */
    public static int executeEnterpriseMigration(long timeSyncInDevice, byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) throws PersistenceException {
        // This replaces the executor for the calling thread only, and it takes effect before the
        // statement is built, so the query runs through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingTimeSent q = new UpdateRecordMappingTimeSent(timeSyncInDevice,
                tsRemember, accountId, gudRecordID, deviceId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Reset in finally so a failing update does not leave later statements on this thread
            // running in migration mode.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * This method is used to update the time sent for a given RecordMapping
     * 
     * @param timeSyncInDevice
     *            the most recent timestamp
     * @param tsRemember
     *            tsRemember blob
     * @param accountId
     *            the account id.
     * @param gudRecordID
     *            the global record id.
     * @param deviceId
     *            device id.
     * @param filter
     *            an exception filter.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long timeSyncInDevice, byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {

        UpdateRecordMappingTimeSent q = new UpdateRecordMappingTimeSent(timeSyncInDevice,
                tsRemember, accountId, gudRecordID, deviceId);
        // The filter is handed to the base class, which decides which SQL exceptions it may
        // absorb. The row count is returned as that class reports it.
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, byte[], long, long, long, ISQLExceptionFilter)
     */
    public static int executeEnterpriseMigration(long timeSyncInDevice, byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        // Same per-thread swap as the unfiltered variant; the reset below runs whether or not the
        // filter lets the exception through.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingTimeSent q = new UpdateRecordMappingTimeSent(timeSyncInDevice,
                tsRemember, accountId, gudRecordID, deviceId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Instantiates the query for execution.
     * 
     * @param timeSyncInDevice
     *            the most recent timestamp
     * @param tsRemember
     *            tsRemember blob
     * @param accountId
     *            the account id.
     * @param gudRecordID
     *            the global record id.
     * @param deviceId
     *            device id.
     */
    public UpdateRecordMappingTimeSent(long timeSyncInDevice, byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) {
        super();

        m_timeSyncInDevice = timeSyncInDevice;
        // The array is kept by reference and bound only at execution, so changes the caller makes
        // to it before then are what get written.
        m_tsRemember = tsRemember;
        m_accountId = accountId;
        m_gudRecordID = gudRecordID;
        m_deviceId = deviceId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Index 1 is TIME_SENT, and index 2 binds the TS_REMEMBER blob. A null array passed to
        // setBytes is bound as SQL NULL by common JDBC drivers.
        statement.setLong(1, m_timeSyncInDevice);
        statement.setBytes(2, m_tsRemember);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecordID);
        statement.setLong(5, m_deviceId);
    }
}
