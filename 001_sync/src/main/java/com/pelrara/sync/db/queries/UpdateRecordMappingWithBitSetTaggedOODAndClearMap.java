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
 * Updates all the RecordMappings of a given account and device whose tagged field matches a given value. It sets the
 * TS_TIME_SYNC_IN_DEVICE field to 0 and also resets the tagged field to 0. The device record id is cleared also.
 */

public final class UpdateRecordMappingWithBitSetTaggedOODAndClearMap extends AbstractUpdateStatement {

    /**
     * Besides zeroing the sync time and tag, this sets TS_DEVICE_RECORD_ID to NULL, dropping the
     * link to the device record for every matching row. Only one tag value is matched here, by
     * equality.
     */
    private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0,TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=?";
    /**
     * The leading space before ts_tagged_for_slow_sync keeps the concatenated text from running
     * two words together; this copy is used only for the table name.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)"
            + "set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,ts_device_record_id=null where ts_account_id=? and TS_DEVICE_ID=? and"
            + " ts_tagged_for_slow_sync=?");
    private final long m_accountId;
    private final long m_deviceId;
    private final int m_slowSyncBit;

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Resets all the mappings being tagged for a given account and device.
     * 
     * @param accountId
     *            the account id
     * @param deviceId
     *            ts device id.
     * @param slowSyncBit
     *            the bit.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        UpdateRecordMappingWithBitSetTaggedOODAndClearMap q = new UpdateRecordMappingWithBitSetTaggedOODAndClearMap(
                accountId, deviceId, slowSyncBit);
        // The returned count is the number of mappings whose device record id was cleared. Zero
        // means no row for the account and device had that tag.
        return q.executeStatement(false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, long, int)
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        // Switch this thread to the migration executor before executing; the finally below
        // restores it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingWithBitSetTaggedOODAndClearMap q = new UpdateRecordMappingWithBitSetTaggedOODAndClearMap(
                accountId, deviceId, slowSyncBit);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Resets all the mappings being tagged for a given account and device.
     * 
     * @param accountId
     *            the account id
     * @param deviceId
     *            ts device id.
     * @param slowSyncBit
     *            the bit.
     * @param filter
     *            an exception filter.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long accountId, long deviceId, int slowSyncBit, ISQLExceptionFilter filter)
            throws PersistenceException {

        UpdateRecordMappingWithBitSetTaggedOODAndClearMap q = new UpdateRecordMappingWithBitSetTaggedOODAndClearMap(
                accountId, deviceId, slowSyncBit);
        // Filtered variant: exceptions go through the filter in the base class before any
        // PersistenceException is thrown.
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, long, int, ISQLExceptionFilter)
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit,
            ISQLExceptionFilter filter) throws PersistenceException {
        // Same thread-local executor swap; the reset is guaranteed by the finally clause.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingWithBitSetTaggedOODAndClearMap q = new UpdateRecordMappingWithBitSetTaggedOODAndClearMap(
                accountId, deviceId, slowSyncBit);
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
     * @param accountId
     *            the account id.
     * @param deviceId
     *            ts device id.
     * @param slowSyncBit
     *            the bit.
     */
    public UpdateRecordMappingWithBitSetTaggedOODAndClearMap(long accountId, long deviceId,
            int slowSyncBit) {
        super();

        m_accountId = accountId;
        m_deviceId = deviceId;

        m_slowSyncBit = slowSyncBit;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Three placeholders bound in s_SQL order: account, device, then the tag value as an int.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        statement.setInt(3, m_slowSyncBit);
    }

}
