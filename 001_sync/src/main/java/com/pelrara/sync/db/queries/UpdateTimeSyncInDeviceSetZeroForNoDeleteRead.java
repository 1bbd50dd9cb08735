/*
 * Updates the ts_record_mapping row keyed by account, record and device id, zeroing
 * TS_TIME_SYNC_IN_DEVICE and writing only a new read change value. Static entry points wrap their
 * arguments in an immutable instance and return the int from the inherited executeStatement, while
 * setParameters binds the four placeholders of s_SQL. The executeEnterpriseMigration forms run
 * that call with an EnterpriseMigrationStatementExecutor as the thread default.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteRead extends AbstractUpdateStatement {
    /**
     * Database columns used:
     * TS_RECORD_MAPPING: TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID,
     *                    TS_CHANGE_READ, TS_TIME_SYNC_IN_DEVICE
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_READ=? "
                                        + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String tableName =  SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)set "
            + "ts_time_sync_in_device=0,ts_change_read=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Example: execute(1, 7L, 1001L, 3L) sets TS_CHANGE_READ to 1 and TS_TIME_SYNC_IN_DEVICE to 0
     * on the row for account 7, record 1001, device 3; a key that matches no row updates nothing.
     */
    public static int execute(int tsChangeRead, long accountId, long gudRecId, long deviceId) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteRead statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteRead(tsChangeRead, accountId, gudRecId, deviceId);
		return statement.executeStatement(false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeRead, long accountId, long gudRecId, long deviceId) throws PersistenceException {
		// Set before the statement runs and reset in the finally block, so the executer is cleared
		// from this thread whether executeStatement returns or throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteRead statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteRead(tsChangeRead, accountId, gudRecId, deviceId);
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
     * Filtered variant: filter goes to executeStatement ahead of the two false flags, and that
     * call decides what is done with an SQLException.
     */
    public static int execute(int tsChangeRead, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteRead statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteRead(tsChangeRead, accountId, gudRecId, deviceId);
		return statement.executeStatement(filter, false, false);
    }

	public static int executeEnterpriseMigration(int tsChangeRead, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteRead statement = new UpdateTimeSyncInDeviceSetZeroForNoDeleteRead(tsChangeRead, accountId, gudRecId, deviceId);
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
	private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;

	public UpdateTimeSyncInDeviceSetZeroForNoDeleteRead(int tsChangeRead, long accountId, long gudRecId, long deviceId) {

		m_tsChangeRead = tsChangeRead;
		m_accountId = accountId;
        m_gudRecId = gudRecId;
        m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {

		// Index 1 is the read value in SET; 2 to 4 are the WHERE key in account, record, device
		// order.
		statement.setInt(1, m_tsChangeRead);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_gudRecId);
        statement.setLong(4, m_deviceId);
	}
}
