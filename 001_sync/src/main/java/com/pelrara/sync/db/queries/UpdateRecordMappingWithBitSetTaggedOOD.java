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
 * Updates all the RecordMappings of a given account and device whose tagged field matches one of two values.
 * It sets the TS_TIME_SYNC_IN_DEVICE field to 0 and also resets the tagged field to 0.
 */

public final class UpdateRecordMappingWithBitSetTaggedOOD extends AbstractUpdateStatement {

    /**
     * The two tag values are matched exactly with "=", not tested as bits. Passing the same value
     * twice behaves as a single match. Both the time sync in device and the tag are set to 0, so a
     * matched row will not match again.
     */
    private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND(TS_TAGGED_FOR_SLOW_SYNC=? OR TS_TAGGED_FOR_SLOW_SYNC=?)";
    /**
     * Lower-case copy of s_SQL, used only for the table name. It must keep naming
     * ts_record_mapping if the main statement changes.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)"
            + "set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0 where ts_account_id=? and TS_DEVICE_ID=? and"
            + "(ts_tagged_for_slow_sync=? OR ts_tagged_for_slow_sync=?)");
    private final long m_accountId;
    private final long m_deviceId;
    private final int m_slowSyncBit1;
    private final int m_slowSyncBit2;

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
     * @param slowSyncBit1
     *            the first bit.
     * @param slowSyncBit2
     *            the second bit.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long accountId, long deviceId, int slowSyncBit1, int slowSyncBit2)
            throws PersistenceException {
        UpdateRecordMappingWithBitSetTaggedOOD q = new UpdateRecordMappingWithBitSetTaggedOOD(
                accountId, deviceId, slowSyncBit1, slowSyncBit2);
        // Returns how many mappings for the account and device were reset. Zero is normal when
        // none carried either tag value.
        return q.executeStatement(false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, long, int, int)
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit1, int slowSyncBit2)
            throws PersistenceException {
        // Thread-local switch to the migration executor, undone in the finally below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingWithBitSetTaggedOOD q = new UpdateRecordMappingWithBitSetTaggedOOD(accountId,
                deviceId, slowSyncBit1, slowSyncBit2);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Restoring in finally keeps other statements on this thread from running in migration
            // mode after a failure.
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
     * @param slowSyncBit1
     *            the first bit.
     * @param slowSyncBit2
     *            the second bit.
     * @param filter
     *            an exception filter.
     * @return the number of rows updated.
     * @throws PersistenceException
     */

    public static int execute(long accountId, long deviceId, int slowSyncBit1, int slowSyncBit2,
            ISQLExceptionFilter filter) throws PersistenceException {

        UpdateRecordMappingWithBitSetTaggedOOD q = new UpdateRecordMappingWithBitSetTaggedOOD(
                accountId, deviceId, slowSyncBit1, slowSyncBit2);
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(long, long, int, int, ISQLExceptionFilter)
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit1, int slowSyncBit2,
            ISQLExceptionFilter filter) throws PersistenceException {
        // Same pattern with a filter; the reset still runs if the filter rethrows.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingWithBitSetTaggedOOD q = new UpdateRecordMappingWithBitSetTaggedOOD(accountId,
                deviceId, slowSyncBit1, slowSyncBit2);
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
     * @param slowSyncBit1
     *            the first bit.
     * @param slowSyncBit2
     *            the second bit.
     */
    public UpdateRecordMappingWithBitSetTaggedOOD(long accountId, long deviceId, int slowSyncBit1,
            int slowSyncBit2) {
        super();

        m_accountId = accountId;
        m_deviceId = deviceId;

        // The order of the two values matters only for binding; the OR makes the result the same
        // if they are swapped.
        m_slowSyncBit1 = slowSyncBit1;
        m_slowSyncBit2 = slowSyncBit2;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        // Tag values are bound with setInt at indices 3 and 4, matching the two OR terms in s_SQL.
        statement.setInt(3, m_slowSyncBit1);
        statement.setInt(4, m_slowSyncBit2);
    }

}
