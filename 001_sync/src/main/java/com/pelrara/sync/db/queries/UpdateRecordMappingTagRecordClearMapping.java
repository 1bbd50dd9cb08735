/*
 * Sets the slow-sync tag and nulls the device record id on the ts_record_mapping row chosen by
 * account, device and GUD record id. Each static entry point builds an instance holding the four
 * values and calls the inherited executeStatement, which gets the statement from getSqlString and
 * binds the values through setParameters. The filter overloads also hand an ISQLExceptionFilter to
 * executeStatement. The executeEnterpriseMigration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default for the length of the call, then reset
 * it.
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

public final class UpdateRecordMappingTagRecordClearMapping extends AbstractUpdateStatement {
	/**
	 * Four placeholders are bound in setParameters: 1 is the new tag value and 2 to 4 pick the
	 * row. TS_DEVICE_RECORD_ID is set to NULL by the statement itself, not through a parameter.
	 * Example: execute(5, 7, 9, 42) sets the tag to 5 and nulls the device record id where account
	 * is 7, device is 9 and GUD record id is 42.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=?,TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_GUD_RECORD_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id=?");

	public String getSqlString()
	{
		return s_SQL;
	}

	/**
		* Execute update 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId) throws PersistenceException  {
		UpdateRecordMappingTagRecordClearMapping q = new UpdateRecordMappingTagRecordClearMapping(tagValue, accountId, deviceId, gudRecordId);
		// Returns the row count from executeStatement, which is 0 when no row matches all three
		// keys.
		return q.executeStatement(false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId) throws PersistenceException {
		// The override is set before the try, so the finally block resets the thread's default
		// executor whether executeStatement returns or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping q = new UpdateRecordMappingTagRecordClearMapping(tagValue, accountId, deviceId, gudRecordId);
		try {
			return q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
		* Execute update 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException  {
		UpdateRecordMappingTagRecordClearMapping q = new UpdateRecordMappingTagRecordClearMapping(tagValue, accountId, deviceId, gudRecordId);
		// Same as the plain execute, except the filter is passed to executeStatement along with
		// the same two false flags.
		return q.executeStatement(filter, false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping q = new UpdateRecordMappingTagRecordClearMapping(tagValue, accountId, deviceId, gudRecordId);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	private final int m_tagValue;
	private final long m_accountId;
	private final long m_deviceId;
	private final long m_gudRecordId;

	public UpdateRecordMappingTagRecordClearMapping(int tagValue, long accountId, long deviceId, long gudRecordId) {
		m_tagValue = tagValue;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_gudRecordId = gudRecordId;
	}

	/**
	 * JDBC indexes start at 1 and follow placeholder order in s_SQL: the SET value first, then the
	 * three WHERE keys. Reordering these calls would put the tag into a key or match the wrong
	 * row.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setInt(1, m_tagValue);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_deviceId);
		statement.setLong(4, m_gudRecordId);
	}
}
