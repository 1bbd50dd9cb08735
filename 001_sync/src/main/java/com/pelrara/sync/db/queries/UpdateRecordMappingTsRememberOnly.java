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
 * This class is used to update only the TS_REMEMBER blob for a given record mapping.
 */

public final class UpdateRecordMappingTsRememberOnly extends AbstractUpdateStatement {

    /**
     * Four positional placeholders; only the blob changes. Unlike UpdateRecordMappingTimeSent, the
     * slow sync tag and time sent stay as they are.
     */
    private static final String s_SQL = "UPDATE ts_record_mapping SET TS_REMEMBER=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    /**
     * Lower-case duplicate of s_SQL used only to derive the table name; keep both texts describing
     * the same table.
     */
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)"
                    + "set ts_remember=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
    private final byte[] m_tsRemember;
    private final long m_accountId;
    private final long m_gudRecordID;
    private final long m_deviceId;

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * This method is used to update the TS_REMEMBER blob for a given RecordMapping
     * 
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

    public static int execute(byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) throws PersistenceException {
        UpdateRecordMappingTsRememberOnly q = new UpdateRecordMappingTsRememberOnly(
                tsRemember, accountId, gudRecordID, deviceId);
        // A return of 0 means no mapping matched the account, record and device triple; it is not
        // reported as an error.
        return q.executeStatement(false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(byte[], long, long, long)
     */
    public static int executeEnterpriseMigration(byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) throws PersistenceException {
        // Install the migration executor before building the query so this thread's execution
        // picks it up.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingTsRememberOnly q = new UpdateRecordMappingTsRememberOnly(tsRemember, accountId,
                gudRecordID, deviceId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Always restore the thread default, even when executeStatement throws, so no thread
            // is left in migration mode.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * This method is used to update the TS_REMEMBER blob for a given RecordMapping
     * 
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

    public static int execute(byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {

        UpdateRecordMappingTsRememberOnly q = new UpdateRecordMappingTsRememberOnly(tsRemember,
                accountId, gudRecordID, deviceId);
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes the query in enterprise migration mode.
     * 
     * @see #execute(byte[], long, long, long, ISQLExceptionFilter)
     */
    public static int executeEnterpriseMigration(byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        // As above, but the filter also takes part; the finally still restores the default
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingTsRememberOnly q = new UpdateRecordMappingTsRememberOnly(tsRemember, accountId,
                gudRecordID, deviceId);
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
     * @param tsRemember
     *            tsRemember blob
     * @param accountId
     *            the account id.
     * @param gudRecordID
     *            the global record id.
     * @param deviceId
     *            device id.
     */
    public UpdateRecordMappingTsRememberOnly(byte[] tsRemember, long accountId,
            long gudRecordID, long deviceId) {
        super();

        // The blob reference is stored without copying; callers should not reuse the array until
        // the update has run.
        m_tsRemember = tsRemember;
        m_accountId = accountId;
        m_gudRecordID = gudRecordID;
        m_deviceId = deviceId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Indices follow s_SQL: 1 is the blob, then account, record and device in WHERE order.
        statement.setBytes(1, m_tsRemember);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_gudRecordID);
        statement.setLong(4, m_deviceId);
    }
}
