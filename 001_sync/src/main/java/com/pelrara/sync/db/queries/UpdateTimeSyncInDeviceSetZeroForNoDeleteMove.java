/*
 * Updates the ts_record_mapping row keyed by account, record and device id, setting
 * TS_TIME_SYNC_IN_DEVICE to 0 together with a new move change value and folder record id, and
 * leaves the other change columns untouched. Static entry points build an immutable instance and
 * return executeStatement's int result, while setParameters binds the five placeholders of s_SQL.
 * The executeEnterpriseMigration forms swap in an EnterpriseMigrationStatementExecutor as the
 * thread default for the one call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteMove extends AbstractUpdateStatement {
    /**
     * Database columns used:
     * TS_RECORD_MAPPING: TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID,
     *                    TS_CHANGE_MOVE, TS_FOLDER_GUD_RECORD_ID, TS_TIME_SYNC_IN_DEVICE
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET "
                                        + "TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_MOVE=?,TS_FOLDER_GUD_RECORD_ID=? "
                                        + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String tableName =  SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)set "
            + "ts_time_sync_in_device=0,ts_change_move=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Example: execute(2, 42L, 7L, 1001L, 3L) sets move 2 and folder 42 on the row for account 7,
     * record 1001, device 3 and zeroes its TS_TIME_SYNC_IN_DEVICE.
     */
    public static int execute(int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteMove(tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
		return statement.executeStatement(false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) throws PersistenceException {
		// The thread default is set before execution and reset in finally, so a
		// PersistenceException from executeStatement cannot leave this thread using the migration
		// executer.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteMove(tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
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
     * Variant that passes filter to executeStatement before the same two false flags; the filter's
     * handling of SQL errors lives in that call.
     */
    public static int execute(int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteMove(tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
		return statement.executeStatement(filter, false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteMove statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteMove(tsChangeMove, tsFolderGudRecordId, accountId, gudRecId, deviceId);
        int ret;
		try {
			ret = statement.executeStatement(filter, false, false);
		}
		finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Final and assigned only in the constructor, so every run of one instance binds identical
	 * values.
	 */
	private final int m_tsChangeMove;
	private final long m_tsFolderGudRecordId;
	private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;

	public UpdateTimeSyncInDeviceSetZeroForNoDeleteMove(int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId) {

		m_tsChangeMove = tsChangeMove;
		m_tsFolderGudRecordId = tsFolderGudRecordId;
		m_accountId = accountId;
        m_gudRecId = gudRecId;
        m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {

		// Bind order mirrors s_SQL: move at 1, folder id at 2, then account, record and device at
		// 3 to 5 for the WHERE clause.
		statement.setInt(1, m_tsChangeMove);
		statement.setLong(2, m_tsFolderGudRecordId);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecId);
        statement.setLong(5, m_deviceId);
	}
}
