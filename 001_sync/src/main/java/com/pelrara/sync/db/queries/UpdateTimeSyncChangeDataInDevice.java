/*
 * Stamps one ts_record_mapping row with a new TS_TIME_SYNC_IN_DEVICE and TS_CHANGE_DATA; the row
 * is selected by account id, GUD record id and device id together. Callers go through the static
 * execute or executeEnterpriseMigration methods, which build an instance carrying the five values.
 * executeStatement then takes the SQL from getSqlString and has setParameters bind those values.
 * Only existing rows are touched: if no row matches the three keys, the update changes nothing and
 * inserts nothing. The migration forms set an EnterpriseMigrationStatementExecutor as the thread
 * default just for that call and reset it in finally.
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

public final class UpdateTimeSyncChangeDataInDevice extends AbstractUpdateStatement {
	
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?,TS_CHANGE_DATA=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_change_data=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

	private final long m_timeSyncInDevice;
	/**
	 * This is the only int parameter; setParameters binds it with setInt while the other four use
	 * setLong.
	 */
	private final int m_tsChangeData;
	private final long m_accountId;
	private final long m_gudRecId;
	private final long m_deviceId;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Parameters follow the SET-then-WHERE order of s_SQL: the two new values first, then the
	 * three keys.
	 */
	public static int execute(long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		UpdateTimeSyncChangeDataInDevice q = new UpdateTimeSyncChangeDataInDevice(timeSyncInDevice, tsChangeData, accountId, gudRecId, deviceId);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncChangeDataInDevice q = new UpdateTimeSyncChangeDataInDevice(timeSyncInDevice, tsChangeData, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(false, false);
		} finally {
			// Runs even when executeStatement throws, so later statements on this thread do not
			// keep using the migration executor.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		UpdateTimeSyncChangeDataInDevice q = new UpdateTimeSyncChangeDataInDevice(timeSyncInDevice, tsChangeData, accountId, gudRecId, deviceId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncChangeDataInDevice q = new UpdateTimeSyncChangeDataInDevice(timeSyncInDevice, tsChangeData, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateTimeSyncChangeDataInDevice(long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId) {
		m_timeSyncInDevice = timeSyncInDevice;
		m_tsChangeData = tsChangeData;
		m_accountId = accountId;
		m_gudRecId = gudRecId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {
		// Indices 1 and 2 fill the SET list, and 3 to 5 fill the WHERE clause in account, record,
		// device order. Reordering the columns in s_SQL requires reordering these binds.
		statement.setLong(1, m_timeSyncInDevice);
		statement.setInt(2, m_tsChangeData);
		statement.setLong(3, m_accountId);
		statement.setLong(4, m_gudRecId);
		statement.setLong(5, m_deviceId);
	}
}
