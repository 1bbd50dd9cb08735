/*
 * Batch form of the tag-and-clear update. It sets TS_TAGGED_FOR_SLOW_SYNC and nulls
 * TS_DEVICE_RECORD_ID on each ts_record_mapping row of one account and device whose GUD record id
 * is one of exactly ten given values. Each static entry point builds an instance carrying the tag,
 * the two keys and the ten ids, then runs the inherited executeStatement, which takes the
 * statement from getSqlString and binds values through setParameters. The filter overloads pass an
 * ISQLExceptionFilter on to executeStatement. The executeEnterpriseMigration variants make an
 * EnterpriseMigrationStatementExecutor the thread default only while the call runs.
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

public final class UpdateRecordMappingTagRecordClearMapping_10 extends AbstractUpdateStatement {
	/**
	 * There are thirteen placeholders: tag, account, device, then ten IN slots. All ten slots are
	 * always bound, so each call supplies exactly ten ids. An id given twice still matches its row
	 * once, so the count returned is of distinct rows. Example: ids 42 and 43 plus eight more
	 * copies of 43 can update at most the rows for those two ids.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=?,TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_GUD_RECORD_ID IN(?,?,?,?,?,?,?,?,?,?)";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id in(?,?,?,?,?,?,?,?,?,?)");

	public String getSqlString()
	{
		return s_SQL;
	}

	/**
		* Execute update 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10) throws PersistenceException  {
		// The ids reach the constructor in the order given. That order decides only which IN slot
		// each one binds to, not which rows match.
		UpdateRecordMappingTagRecordClearMapping_10 q = new UpdateRecordMappingTagRecordClearMapping_10(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10);
		// Returns the number of rows the IN list matched for this account and device, or 0 if none
		// did.
		return q.executeStatement(false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10) throws PersistenceException {
		// The override is set before the try, so the finally block resets the thread's default
		// executor even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping_10 q = new UpdateRecordMappingTagRecordClearMapping_10(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10);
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
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, ISQLExceptionFilter filter) throws PersistenceException  {
		UpdateRecordMappingTagRecordClearMapping_10 q = new UpdateRecordMappingTagRecordClearMapping_10(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10);
		// Identical to the execute above apart from handing the filter to executeStatement.
		return q.executeStatement(filter, false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping_10 q = new UpdateRecordMappingTagRecordClearMapping_10(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * These are final and set only in the constructor, so every bind from one instance uses the
	 * same thirteen values.
	 */
	private final int m_tagValue;
	private final long m_accountId;
	private final long m_deviceId;
	private final long m_gudRecordId1;
	private final long m_gudRecordId2;
	private final long m_gudRecordId3;
	private final long m_gudRecordId4;
	private final long m_gudRecordId5;
	private final long m_gudRecordId6;
	private final long m_gudRecordId7;
	private final long m_gudRecordId8;
	private final long m_gudRecordId9;
	private final long m_gudRecordId10;

	public UpdateRecordMappingTagRecordClearMapping_10(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10) {
		m_tagValue = tagValue;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_gudRecordId1 = gudRecordId1;
		m_gudRecordId2 = gudRecordId2;
		m_gudRecordId3 = gudRecordId3;
		m_gudRecordId4 = gudRecordId4;
		m_gudRecordId5 = gudRecordId5;
		m_gudRecordId6 = gudRecordId6;
		m_gudRecordId7 = gudRecordId7;
		m_gudRecordId8 = gudRecordId8;
		m_gudRecordId9 = gudRecordId9;
		m_gudRecordId10 = gudRecordId10;
	}

	/**
	 * Id k of the ten binds at index k + 3, after the tag at 1 and account and device at 2 and 3.
	 * For example, m_gudRecordId1 goes to 4 and m_gudRecordId10 goes to 13, the last placeholder
	 * in s_SQL.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setInt(1, m_tagValue);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_deviceId);
		statement.setLong(4, m_gudRecordId1);
		statement.setLong(5, m_gudRecordId2);
		statement.setLong(6, m_gudRecordId3);
		statement.setLong(7, m_gudRecordId4);
		statement.setLong(8, m_gudRecordId5);
		statement.setLong(9, m_gudRecordId6);
		statement.setLong(10, m_gudRecordId7);
		statement.setLong(11, m_gudRecordId8);
		statement.setLong(12, m_gudRecordId9);
		statement.setLong(13, m_gudRecordId10);
	}
}
