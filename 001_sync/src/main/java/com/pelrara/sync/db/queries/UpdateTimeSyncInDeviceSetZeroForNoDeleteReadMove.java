/*
 * Updates the ts_record_mapping row keyed by account, record and device id, zeroing
 * TS_TIME_SYNC_IN_DEVICE and writing new read and move change values plus a folder record id;
 * TS_CHANGE_DATA is left as it is. Static entry points build an immutable instance and return the
 * int from the inherited executeStatement, and setParameters binds the six placeholders of s_SQL
 * in order. The executeEnterpriseMigration forms install an EnterpriseMigrationStatementExecutor
 * as the thread default for the single call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove extends AbstractUpdateStatement {
    /**
     * Database columns used:
     * TS_RECORD_MAPPING: TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID,
     *                    TS_CHANGE_READ, TS_CHANGE_MOVE, TS_FOLDER_GUD_RECORD_ID,
     *                    TS_TIME_SYNC_IN_DEVICE
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET "
                                        + "TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_READ=?,"
                                        + "TS_CHANGE_MOVE=?,TS_FOLDER_GUD_RECORD_ID=? "
                                        + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String tableName =  SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)set "
            + "ts_time_sync_in_device=0,ts_change_read=?,ts_change_move=?,"
            + "ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Example: execute(1, 2, 42L, 7L, 1001L, 3L) writes read 1, move 2 and folder 42 to the row
     * for account 7, record 1001, device 3 and sets its TS_TIME_SYNC_IN_DEVICE to 0.
     */
    public static int execute(int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove(tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
		return statement.executeStatement(false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
		// Set ahead of the try and reset in finally, so the thread drops the migration executer
		// whether executeStatement returns or throws PersistenceException.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove(tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        int ret;
		try {
			ret = statement.executeStatement(false, false);
		}
		finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Like the plain execute, but filter is passed to executeStatement before the two false flags;
     * its effect on SQL errors is settled there.
     */
    public static int execute(int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove(tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
		return statement.executeStatement(filter, false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove(tsChangeRead, tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        int ret;
		try {
			ret = statement.executeStatement(filter, false, false);
		}
		finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final int m_tsChangeRead;
	private final int m_tsChangeMove;
	private final long m_tsFolderGudRecordId;
	private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;

	public UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove(int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) {

		m_tsChangeRead = tsChangeRead;
		m_tsChangeMove = tsChangeMove;
		m_tsFolderGudRecordId = tsFolderGudRecordId;
		m_accountId = accountId;
        m_gudRecId = gudRecId;
        m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {

		// Indices track s_SQL: read 1, move 2, folder id 3, then account, record and device at 4
		// to 6; inserting a SET column would shift the WHERE binds.
		statement.setInt(1, m_tsChangeRead);
		statement.setInt(2, m_tsChangeMove);
		statement.setLong(3, m_tsFolderGudRecordId);
        statement.setLong(4, m_accountId);
        statement.setLong(5, m_gudRecId);
        statement.setLong(6, m_deviceId);
	}
}
