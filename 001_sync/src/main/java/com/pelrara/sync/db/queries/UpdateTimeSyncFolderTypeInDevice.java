/*
 * Moves one ts_record_mapping row to a new TS_TYPE_FIELD_ID and TS_FOLDER_GUD_RECORD_ID and stamps
 * its TS_TIME_SYNC_IN_DEVICE; the row is keyed by account id, GUD record id and device id. The
 * static entry points build an instance with all six longs and call executeStatement. That method
 * obtains s_SQL through getSqlString and binds the values through setParameters. The
 * enterprise-migration forms install an EnterpriseMigrationStatementExecutor as the thread default
 * around that single call and reset it in finally. A key combination with no matching row leaves
 * the table unchanged.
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

public final class UpdateTimeSyncFolderTypeInDevice extends AbstractUpdateStatement {
	
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=?,TS_TYPE_FIELD_ID=?,TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_type_field_id=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

	private final long m_timeSyncInDevice;
	/**
	 * All six fields are long, so the compiler cannot catch two arguments given in the wrong
	 * position; the constructor's parameter order is the only guide.
	 */
	private final long m_typeFieldId;
	private final long m_folderGudRecordId;
	private final long m_accountId;
	private final long m_gudRecId;
	private final long m_deviceId;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * For example, execute(t, 5, 90, a, r, d) sets type field 5, folder record 90 and sync time t
	 * on the row matching a, r and d.
	 */
	public static int execute(long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		UpdateTimeSyncFolderTypeInDevice q = new UpdateTimeSyncFolderTypeInDevice(timeSyncInDevice, typeFieldId, folderGudRecordId, accountId, gudRecId, deviceId);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncFolderTypeInDevice q = new UpdateTimeSyncFolderTypeInDevice(timeSyncInDevice, typeFieldId, folderGudRecordId, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		UpdateTimeSyncFolderTypeInDevice q = new UpdateTimeSyncFolderTypeInDevice(timeSyncInDevice, typeFieldId, folderGudRecordId, accountId, gudRecId, deviceId);
		// Passes the filter to executeStatement and is otherwise the same as the six-argument
		// execute.
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId, ISQLExceptionFilter filter) 
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateTimeSyncFolderTypeInDevice q = new UpdateTimeSyncFolderTypeInDevice(timeSyncInDevice, typeFieldId, folderGudRecordId, accountId, gudRecId, deviceId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateTimeSyncFolderTypeInDevice(long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId) {
		m_timeSyncInDevice = timeSyncInDevice;
		m_typeFieldId = typeFieldId;
		m_folderGudRecordId = folderGudRecordId;
		m_accountId = accountId;
		m_gudRecId = gudRecId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {
		// Index order must match s_SQL: time, type field and folder record, then account, record
		// and device.
		statement.setLong(1, m_timeSyncInDevice);
		statement.setLong(2, m_typeFieldId);
		statement.setLong(3, m_folderGudRecordId);
		statement.setLong(4, m_accountId);
		statement.setLong(5, m_gudRecId);
		statement.setLong(6, m_deviceId);
	}
}
