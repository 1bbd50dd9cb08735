/*
 * Updates the sync time, change data and device-side record id of the ts_record_mapping row keyed
 * by account id, GUD record id and device id. It extends the two-column time and change-data
 * update by also writing TS_DEVICE_RECORD_ID, which is bound as a String among otherwise numeric
 * parameters. The static execute and executeEnterpriseMigration methods each create an instance
 * holding the values and call executeStatement, which prepares the statement through getSqlString
 * and binds through setParameters. When no row matches the three keys, nothing is written.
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

public final class UpdateTimeSyncChangeDataRecordMappingInDevice extends AbstractUpdateStatement {
	
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?,TS_CHANGE_DATA=?,TS_DEVICE_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_change_data=?,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

	private final long m_timeSyncInDevice;
	private final int m_tsChangeData;
	/**
	 * Written to TS_DEVICE_RECORD_ID and bound at index 3, between the change data and the account
	 * key.
	 */
	private final String m_deviceRecordId;
	private final long m_accountId;
	private final long m_gudRecId;
	private final long m_deviceId;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Argument order mirrors s_SQL: the three SET values, then the account, GUD record and device
	 * keys. Swapping two of the long keys still compiles but selects a different row.
	 */
	public static int execute(long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		UpdateTimeSyncChangeDataRecordMappingInDevice q = new UpdateTimeSyncChangeDataRecordMappingInDevice(timeSyncInDevice, tsChangeData, deviceRecordId, accountId, gudRecId, deviceId);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		// The thread-default executer is replaced before the statement is built and restored in
		// the finally block, so the migration executor applies to this one statement only.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncChangeDataRecordMappingInDevice q = new UpdateTimeSyncChangeDataRecordMappingInDevice(timeSyncInDevice, tsChangeData, deviceRecordId, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Identical to the six-argument execute, except that the filter is handed to executeStatement.
	 */
	public static int execute(long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		UpdateTimeSyncChangeDataRecordMappingInDevice q = new UpdateTimeSyncChangeDataRecordMappingInDevice(timeSyncInDevice, tsChangeData, deviceRecordId, accountId, gudRecId, deviceId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncChangeDataRecordMappingInDevice q = new UpdateTimeSyncChangeDataRecordMappingInDevice(timeSyncInDevice, tsChangeData, deviceRecordId, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateTimeSyncChangeDataRecordMappingInDevice(long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId) {
		m_timeSyncInDevice = timeSyncInDevice;
		m_tsChangeData = tsChangeData;
		m_deviceRecordId = deviceRecordId;
		m_accountId = accountId;
		m_gudRecId = gudRecId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {
		// There are six placeholders and six binds: indices 1 to 3 fill the SET list and 4 to 6
		// fill the WHERE clause.
		statement.setLong(1, m_timeSyncInDevice);
		statement.setInt(2, m_tsChangeData);
		statement.setString(3, m_deviceRecordId);
		statement.setLong(4, m_accountId);
		statement.setLong(5, m_gudRecId);
		statement.setLong(6, m_deviceId);
	}
}
