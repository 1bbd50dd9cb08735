/*
 * Updates the ts_record_mapping row keyed by account, record and device id, setting
 * TS_TIME_SYNC_IN_DEVICE to 0 and writing new data, read and move change values and a folder
 * record id. Each static entry point builds an immutable instance and returns the int from the
 * inherited executeStatement. getSqlString supplies the SQL and setParameters binds its seven
 * placeholders, so the two must change together. The executeEnterpriseMigration variants put an
 * EnterpriseMigrationStatementExecutor on the thread for one call.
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

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove extends AbstractUpdateStatement {
    /**
     * Database columns used:
     * TS_RECORD_MAPPING: TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID,
     *                    TS_CHANGE_DATA, TS_CHANGE_READ, TS_CHANGE_MOVE,
     *                    TS_FOLDER_GUD_RECORD_ID, TS_TIME_SYNC_IN_DEVICE
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET "
                                        + "TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_DATA=?,TS_CHANGE_READ=?,"
                                        + "TS_CHANGE_MOVE=?,TS_FOLDER_GUD_RECORD_ID=? "
                                        + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String tableName =  SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)set "
            + "ts_time_sync_in_device=0,ts_change_data=?,ts_change_read=?,"
            + "ts_change_move=?,ts_folder_gud_record_id=? "
            + "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Example: execute(1, 0, 1, 42L, 7L, 1001L, 3L) writes data 1, read 0, move 1 and folder 42 to
     * the row for account 7, record 1001, device 3 and zeroes its TS_TIME_SYNC_IN_DEVICE; with no
     * such row the UPDATE changes nothing.
     */
    public static int execute(int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove(tsChangeData, tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        return q.executeStatement(false,false);
    }

    public static int executeEnterpriseMigration(int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
        // Installed before the statement runs and reset in the finally block even if
        // executeStatement throws, so the thread does not keep the migration executer for later
        // statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove(tsChangeData, tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        int ret;
        try {
            ret = q.executeStatement(false,false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same update, but filter is handed to executeStatement ahead of the two false flags; how it
     * treats an SQLException is settled there.
     */
    public static int execute(int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove(tsChangeData, tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        return q.executeStatement(filter,false,false);
    }

    public static int executeEnterpriseMigration(int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove(tsChangeData, tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        int ret;
        try {
            ret = q.executeStatement(filter,false,false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    private final int m_tsChangeData;
    private final int m_tsChangeRead;
    private final int m_tsChangeMove;
    private final long m_tsFolderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;

    public UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove(int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) {
        m_tsChangeData = tsChangeData;
        m_tsChangeRead = tsChangeRead;
        m_tsChangeMove = tsChangeMove;
        m_tsFolderGudRecordId = tsFolderGudRecordId;
        m_accountId = accountId;
        m_gudRecId = gudRecId;
        m_deviceId = deviceId;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Indices follow placeholder order in s_SQL: 1 to 3 are the data, read and move changes, 4
        // is the folder id, and 5 to 7 are the account, record and device key; a new SET column
        // shifts every later index.
        statement.setInt(1, m_tsChangeData);
        statement.setInt(2, m_tsChangeRead);
        statement.setInt(3, m_tsChangeMove);
        statement.setLong(4, m_tsFolderGudRecordId);
        statement.setLong(5, m_accountId);
        statement.setLong(6, m_gudRecId);
        statement.setLong(7, m_deviceId);
    }
}
