/*
 * Widest batch form of the tag-and-clear update on ts_record_mapping. It sets
 * TS_TAGGED_FOR_SLOW_SYNC to one tag value and nulls TS_DEVICE_RECORD_ID for one account and
 * device across exactly twenty-five GUD record ids in a single statement. The static entry points
 * construct an instance with all twenty-eight values and run the inherited executeStatement. That
 * call draws the statement from getSqlString and fills placeholders through setParameters. Filter
 * overloads forward an ISQLExceptionFilter, and the executeEnterpriseMigration variants route the
 * call through an EnterpriseMigrationStatementExecutor installed as the thread default and reset
 * afterwards.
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

public final class UpdateRecordMappingTagRecordClearMapping_25 extends AbstractUpdateStatement {
	/**
	 * There are twenty-eight placeholders: the tag at 1, account at 2, device at 3, then
	 * twenty-five IN slots at 4 to 28. Every slot is always bound, so a caller with fewer distinct
	 * ids must repeat some of them. A repeated id matches its row only once, so the returned count
	 * is of distinct rows. Example: twenty-five copies of id 42 update at most the rows for id 42
	 * under that account and device.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=?,TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_GUD_RECORD_ID IN(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id in(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

	/**
	 * Supplies the fixed statement that the inherited execution path prepares before calling
	 * setParameters.
	 */
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
		* Execute update 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, long gudRecordId11, long gudRecordId12, long gudRecordId13, long gudRecordId14, long gudRecordId15, long gudRecordId16, long gudRecordId17, long gudRecordId18, long gudRecordId19, long gudRecordId20, long gudRecordId21, long gudRecordId22, long gudRecordId23, long gudRecordId24, long gudRecordId25) throws PersistenceException  {
		// The twenty-five ids are forwarded in the order received. Order only assigns each id to a
		// slot and does not change which rows are updated.
		UpdateRecordMappingTagRecordClearMapping_25 q = new UpdateRecordMappingTagRecordClearMapping_25(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10, gudRecordId11, gudRecordId12, gudRecordId13, gudRecordId14, gudRecordId15, gudRecordId16, gudRecordId17, gudRecordId18, gudRecordId19, gudRecordId20, gudRecordId21, gudRecordId22, gudRecordId23, gudRecordId24, gudRecordId25);
		// Returns the number of rows updated for this account and device among the listed ids, or
		// 0 when none match.
		return q.executeStatement(false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, long gudRecordId11, long gudRecordId12, long gudRecordId13, long gudRecordId14, long gudRecordId15, long gudRecordId16, long gudRecordId17, long gudRecordId18, long gudRecordId19, long gudRecordId20, long gudRecordId21, long gudRecordId22, long gudRecordId23, long gudRecordId24, long gudRecordId25) throws PersistenceException {
		// Installed before the try so that the finally block always resets it, whether the update
		// succeeds or executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping_25 q = new UpdateRecordMappingTagRecordClearMapping_25(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10, gudRecordId11, gudRecordId12, gudRecordId13, gudRecordId14, gudRecordId15, gudRecordId16, gudRecordId17, gudRecordId18, gudRecordId19, gudRecordId20, gudRecordId21, gudRecordId22, gudRecordId23, gudRecordId24, gudRecordId25);
		try {
			// Runs under whatever executor the thread now defaults to, which is the migration
			// executor installed just above.
			return q.executeStatement(false, false);
		} finally {
			// Resetting here keeps the migration executor from remaining the thread default after
			// this method returns.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
		* Execute update 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int execute(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, long gudRecordId11, long gudRecordId12, long gudRecordId13, long gudRecordId14, long gudRecordId15, long gudRecordId16, long gudRecordId17, long gudRecordId18, long gudRecordId19, long gudRecordId20, long gudRecordId21, long gudRecordId22, long gudRecordId23, long gudRecordId24, long gudRecordId25, ISQLExceptionFilter filter) throws PersistenceException  {
		UpdateRecordMappingTagRecordClearMapping_25 q = new UpdateRecordMappingTagRecordClearMapping_25(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10, gudRecordId11, gudRecordId12, gudRecordId13, gudRecordId14, gudRecordId15, gudRecordId16, gudRecordId17, gudRecordId18, gudRecordId19, gudRecordId20, gudRecordId21, gudRecordId22, gudRecordId23, gudRecordId24, gudRecordId25);
		// Same as the unfiltered execute except that the filter travels with the two false flags
		// into executeStatement.
		return q.executeStatement(filter, false, false);		
	}

	/**
		* Execute update during enterprise migration. 
		* Use execute() instead for normal operation. 
		* @return the number of rows modified
		* @throws PersistenceException
		*/
	public static int executeEnterpriseMigration(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, long gudRecordId11, long gudRecordId12, long gudRecordId13, long gudRecordId14, long gudRecordId15, long gudRecordId16, long gudRecordId17, long gudRecordId18, long gudRecordId19, long gudRecordId20, long gudRecordId21, long gudRecordId22, long gudRecordId23, long gudRecordId24, long gudRecordId25, ISQLExceptionFilter filter) throws PersistenceException {
		// Same order as the unfiltered migration variant: override first, construct, then run
		// inside try so the reset in finally is guaranteed.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingTagRecordClearMapping_25 q = new UpdateRecordMappingTagRecordClearMapping_25(tagValue, accountId, deviceId, gudRecordId1, gudRecordId2, gudRecordId3, gudRecordId4, gudRecordId5, gudRecordId6, gudRecordId7, gudRecordId8, gudRecordId9, gudRecordId10, gudRecordId11, gudRecordId12, gudRecordId13, gudRecordId14, gudRecordId15, gudRecordId16, gudRecordId17, gudRecordId18, gudRecordId19, gudRecordId20, gudRecordId21, gudRecordId22, gudRecordId23, gudRecordId24, gudRecordId25);
		try {
			return q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * The tag is the only int field and is bound with setInt. Every other value is a long and
	 * bound with setLong.
	 */
	private final int m_tagValue;
	private final long m_accountId;
	private final long m_deviceId;
	/**
	 * Each of the twenty-five id fields is final and assigned once in the constructor, so repeated
	 * binds from one instance always send the same values.
	 */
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
	private final long m_gudRecordId11;
	private final long m_gudRecordId12;
	private final long m_gudRecordId13;
	private final long m_gudRecordId14;
	private final long m_gudRecordId15;
	private final long m_gudRecordId16;
	private final long m_gudRecordId17;
	private final long m_gudRecordId18;
	private final long m_gudRecordId19;
	private final long m_gudRecordId20;
	private final long m_gudRecordId21;
	private final long m_gudRecordId22;
	private final long m_gudRecordId23;
	private final long m_gudRecordId24;
	private final long m_gudRecordId25;

	/**
	 * Copies each argument into the field of the same position. Swapping two ids here only swaps
	 * their IN slots, with no effect on which rows change.
	 */
	public UpdateRecordMappingTagRecordClearMapping_25(int tagValue, long accountId, long deviceId, long gudRecordId1, long gudRecordId2, long gudRecordId3, long gudRecordId4, long gudRecordId5, long gudRecordId6, long gudRecordId7, long gudRecordId8, long gudRecordId9, long gudRecordId10, long gudRecordId11, long gudRecordId12, long gudRecordId13, long gudRecordId14, long gudRecordId15, long gudRecordId16, long gudRecordId17, long gudRecordId18, long gudRecordId19, long gudRecordId20, long gudRecordId21, long gudRecordId22, long gudRecordId23, long gudRecordId24, long gudRecordId25) {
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
		m_gudRecordId11 = gudRecordId11;
		m_gudRecordId12 = gudRecordId12;
		m_gudRecordId13 = gudRecordId13;
		m_gudRecordId14 = gudRecordId14;
		m_gudRecordId15 = gudRecordId15;
		m_gudRecordId16 = gudRecordId16;
		m_gudRecordId17 = gudRecordId17;
		m_gudRecordId18 = gudRecordId18;
		m_gudRecordId19 = gudRecordId19;
		m_gudRecordId20 = gudRecordId20;
		m_gudRecordId21 = gudRecordId21;
		m_gudRecordId22 = gudRecordId22;
		m_gudRecordId23 = gudRecordId23;
		m_gudRecordId24 = gudRecordId24;
		m_gudRecordId25 = gudRecordId25;
	}

	/**
	 * Bind order must follow placeholder order in s_SQL: the SET value, the two WHERE keys, then
	 * the IN list. Id k binds at index k + 3, so m_gudRecordId1 lands at 4 and m_gudRecordId25 at
	 * 28.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setInt(1, m_tagValue);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_deviceId);
		// The IN list starts at index 4 because indexes 1 to 3 are taken by the tag, account and
		// device.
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
		statement.setLong(14, m_gudRecordId11);
		statement.setLong(15, m_gudRecordId12);
		statement.setLong(16, m_gudRecordId13);
		statement.setLong(17, m_gudRecordId14);
		statement.setLong(18, m_gudRecordId15);
		statement.setLong(19, m_gudRecordId16);
		statement.setLong(20, m_gudRecordId17);
		statement.setLong(21, m_gudRecordId18);
		statement.setLong(22, m_gudRecordId19);
		statement.setLong(23, m_gudRecordId20);
		statement.setLong(24, m_gudRecordId21);
		statement.setLong(25, m_gudRecordId22);
		statement.setLong(26, m_gudRecordId23);
		statement.setLong(27, m_gudRecordId24);
		// Index 28 is the last placeholder; 3 fixed values plus 25 ids gives 28.
		statement.setLong(28, m_gudRecordId25);
	}
}
