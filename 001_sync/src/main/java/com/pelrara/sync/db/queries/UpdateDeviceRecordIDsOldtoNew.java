/*
 * Rewrites the device-side record id in ts_record_mapping from an old value to a new one, only for
 * rows that also match the given account id and device id. One SQL text serves every database. The
 * static entry points build an immutable instance and run it through the inherited
 * executeStatement. They come with or without an exception filter, and either under the thread's
 * current executer or with an EnterpriseMigrationStatementExecutor installed and then reset in
 * finally.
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

public final class UpdateDeviceRecordIDsOldtoNew extends AbstractUpdateStatement {

	/**
	 * The old id is in the WHERE clause, so only rows that still hold it change. If no row
	 * matches, nothing is written; if the new id equals the old one, matching rows are rewritten
	 * with the same value.
	 */
	private static final String s_SQL =  "UPDATE ts_record_mapping " +
			"SET TS_DEVICE_RECORD_ID=? " +
			"WHERE " +
			"TS_ACCOUNT_ID=? AND " +
			"TS_DEVICE_ID=? AND " +
			"TS_DEVICE_RECORD_ID=?";

	// Parse out table name from SQL
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_device_record_id=? where ts_account_id=? and ts_device_id=? and ts_device_record_id=?");

	/**
	 * Every database receives the same text; no dialect check is made here.
	 */
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * The new id is the first bind value because its placeholder is in SET, ahead of the three
	 * WHERE keys.
	 */
	private final String m_newDeviceRecordId;
	private final long m_accountId;
	private final long m_deviceId;
	private final String m_oldDeviceRecordId;

	public static int execute(String newDeviceRecordId,
        long accountId,
        long deviceId,
        String oldDeviceRecordId) throws PersistenceException {
		UpdateDeviceRecordIDsOldtoNew q = new  UpdateDeviceRecordIDsOldtoNew(newDeviceRecordId,
            accountId,
            deviceId,
            oldDeviceRecordId);
		// Passes false for both flags, whereas the device-policy update in
		// UpdateDevicePolicyCompliance passes false, true.
		return q.executeStatement(false, false);
	}
	/**
	 * Executes the statement with the enterprise migration statement executer set as the thread default.
	 */
	public static int executeEnterpriseMigration(String newDeviceRecordId,
        long accountId,
        long deviceId,
        String oldDeviceRecordId) throws PersistenceException {
		// Installed before the try; the finally below removes it whether the update succeeds or
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		try {
	        UpdateDeviceRecordIDsOldtoNew q = new  UpdateDeviceRecordIDsOldtoNew(newDeviceRecordId,
	            accountId,
	            deviceId,
	            oldDeviceRecordId);

			ret = q.executeStatement(false, false);
			
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * This method executes the statement using the given SQL exception filter.
	 */
	public static int execute(String newDeviceRecordId,
        long accountId,
        long deviceId,
        String oldDeviceRecordId, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateDeviceRecordIDsOldtoNew q = new  UpdateDeviceRecordIDsOldtoNew(newDeviceRecordId,
            accountId,
            deviceId,
            oldDeviceRecordId);
		// The filter goes to the inherited executeStatement, which decides how SQLExceptions are
		// handled.
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Executes the statement with the enterprise migration statement executer set as the thread default,
	 * using the given SQL exception filter.
	 */
	public static int executeEnterpriseMigration(String newDeviceRecordId,
        long accountId,
        long deviceId,
        String oldDeviceRecordId, ISQLExceptionFilter filter) throws PersistenceException {
		// Combines the migration executer with the caller's filter; it is reset in finally just as
		// in the filterless variant.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		try {
	        UpdateDeviceRecordIDsOldtoNew q = new  UpdateDeviceRecordIDsOldtoNew(newDeviceRecordId,
	            accountId,
	            deviceId,
	            oldDeviceRecordId);
	
			ret = q.executeStatement(filter, false, false);
			
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public UpdateDeviceRecordIDsOldtoNew(String newDeviceRecordId,
        long accountId,
        long deviceId,
        String oldDeviceRecordId) {
		super();
		m_newDeviceRecordId = newDeviceRecordId;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_oldDeviceRecordId = oldDeviceRecordId;
	}


	/**
	 * The binding order follows the SQL text: new id at 1, account at 2, device at 3 and old id at
	 * 4. Both ids are strings, so swapping them compiles but reverses the mapping change.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int index = 1;
		statement.setString(index++, m_newDeviceRecordId);
		statement.setLong(index++, m_accountId);
		statement.setLong(index++, m_deviceId);
		statement.setString(index++, m_oldDeviceRecordId);
	}
}
