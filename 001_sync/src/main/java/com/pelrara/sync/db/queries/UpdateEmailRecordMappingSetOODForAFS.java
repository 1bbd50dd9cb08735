package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * UPDATE TS_RECORD_MAPPING SET TS_TAGGED_FOR_SLOW_SYNC = ?, TS_DEVICE_RECORD_ID = NULL, TS_CHANGE_DATA = 0, TS_TIME_SYNC_IN_DEVICE = 0 WHERE TS_ACCOUNT_ID = ?
 * AND TS_DEVICE_ID = ? AND TS_GUD_RECORD_ID = ?
 */
public final class UpdateEmailRecordMappingSetOODForAFS
	extends AbstractUpdateStatement
{
	/**
	 * The three reset columns are literals in the statement, so only the tag value and the three
	 * key columns are bound; setParameters must fill exactly these four placeholders in this
	 * order.
	 */
	private static final String s_SQL =
		"UPDATE ts_record_mapping "
			+ "SET TS_TAGGED_FOR_SLOW_SYNC=?,"
			+ "TS_DEVICE_RECORD_ID=NULL," + "TS_CHANGE_DATA=0,"
			+ "TS_TIME_SYNC_IN_DEVICE=0 "
			+ "WHERE TS_ACCOUNT_ID=? AND "
			+ "TS_DEVICE_ID=? AND "
			+ "TS_GUD_RECORD_ID=?";

	private static final String tableName =
		SqlCalendarUtils
			.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null,ts_change_data=0,ts_time_sync_in_device=0 where ts_account_id=? and ts_device_id=? and ts_gud_record_id=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Method to execute.
	 * 
	 * @param tagValue the new value for TS_TAGGED_FOR_SLOW_SYNC.
	 * @param accountId value for ACCOUNT_ID.
	 * @param deviceId value for DEVICE_ID.
	 * @param gudRecordId value for GUD_RECORD_ID.
	 */
	public static int execute(
		int tagValue,
		long accountId,
		long deviceId,
		long gudRecordId)
		throws PersistenceException
	{
		// Zero matching rows is not an error; the returned count is 0 and the caller decides what
		// that means.
		UpdateEmailRecordMappingSetOODForAFS q =
			new UpdateEmailRecordMappingSetOODForAFS(
				tagValue,
				accountId,
				deviceId,
				gudRecordId);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(
		int tagValue,
		long accountId,
		long deviceId,
		long gudRecordId)
		throws PersistenceException
	{
		// Sets a per-thread default executor before the statement runs, so this call goes through
		// the migration executor instead of the normal one.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOODForAFS q =
			new UpdateEmailRecordMappingSetOODForAFS(
				tagValue,
				accountId,
				deviceId,
				gudRecordId);
		int ret = 0;
		// The reset sits in finally so a PersistenceException cannot leave the migration executor
		// installed on this thread for later, unrelated statements.
		try
		{
			ret = q.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Method to execute.
	 * 
	 * @param tagValue the new value for TS_TAGGED_FOR_SLOW_SYNC.
	 * @param accountId value for ACCOUNT_ID.
	 * @param deviceId value for DEVICE_ID.
	 * @param gudRecordId value for GUD_RECORD_ID.
	 * @param filter The ISQLExceptionFilter to use to determine if an error should be logged, ignored, or triggered as an
	 *        alert. May be null.
	 */
	public static int execute(
		int tagValue,
		long accountId,
		long deviceId,
		long gudRecordId,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateEmailRecordMappingSetOODForAFS q =
			new UpdateEmailRecordMappingSetOODForAFS(
				tagValue,
				accountId,
				deviceId,
				gudRecordId);

		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		int tagValue,
		long accountId,
		long deviceId,
		long gudRecordId,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		// Same thread-default swap as the overload without a filter; the filter only changes how a
		// SQL error is reported, not which executor runs it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOODForAFS q =
			new UpdateEmailRecordMappingSetOODForAFS(
				tagValue,
				accountId,
				deviceId,
				gudRecordId);
		int ret = 0;
		try
		{
			ret = q.executeStatement(filter, false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;

	}

	/**
	 * Create a new UpdateEmailRecordMappingSetOODForAFS instance.
	 * 
	 * @param tagValue the new value for TS_TAGGED_FOR_SLOW_SYNC.
	 * @param accountId value for ACCOUNT_ID.
	 * @param deviceId value for DEVICE_ID.
	 * @param gudRecordId value for GUD_RECORD_ID.
	 */
	public UpdateEmailRecordMappingSetOODForAFS(
		int tagValue,
		long accountId,
		long deviceId,
		long gudRecordId)
	{
		m_tagValue = tagValue;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_gudRecordId = gudRecordId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Parameter indexes follow placeholder order in s_SQL: tag first, then account, device and
		// record id.
		statement.setInt(1, m_tagValue);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_deviceId);
		statement.setLong(4, m_gudRecordId);
	}

	private final int m_tagValue;
	private final long m_accountId;
	private final long m_deviceId;
	private final long m_gudRecordId;
}
