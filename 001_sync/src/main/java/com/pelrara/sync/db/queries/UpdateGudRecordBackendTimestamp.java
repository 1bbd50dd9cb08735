/*
 * Records a backend modification time on the ts_gud_timestamp row for one account and one GUD
 * record. Each static execute overload builds an instance and runs it through the inherited
 * executeStatement, passing false for both flags, with an optional ISQLExceptionFilter. Each
 * executeEnterpriseMigration overload does the same while an EnterpriseMigrationStatementExecutor
 * is the thread default, and resets that default in a finally block. The UPDATE changes only rows
 * that already exist and creates none.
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

/**
 * Update the ts_gud_timestamp table with the backend timestamp.
 */
public final class UpdateGudRecordBackendTimestamp extends AbstractUpdateStatement
{
	/**
	 * TS_MOD_TIME_IN_BE is overwritten, not compared, so an older time replaces a newer one. For
	 * example, modTimeInBE 1000 with account 7 and record 42 writes 1000 into the row keyed by (7,
	 * 42), even if that row held 2000.
	 */
	private static final String s_SQL =
		"UPDATE ts_gud_timestamp "
			+ "SET TS_MOD_TIME_IN_BE=? "
			+ "WHERE TS_ACCOUNT_ID=? "
			+ "AND TS_GUD_RECORD_ID=?";

	private static final String tableName =
		SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_gud_timestamp)set ts_mod_time_in_be=? where ts_account_id=? and ts_gud_record_id=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Method to execute.
	 * 
	 * @param modTimeInBE
	 * @param accountId
	 * @param gudRecordId
	 */
	public static int execute(long modTimeInBE, long accountId, long gudRecordId)
		throws PersistenceException
	{
		UpdateGudRecordBackendTimestamp q =
			new UpdateGudRecordBackendTimestamp(modTimeInBE, accountId, gudRecordId);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long modTimeInBE, long accountId, long gudRecordId)
		throws PersistenceException
	{
		// Installed before the try, so the finally reset applies to every outcome of
		// executeStatement, including a thrown PersistenceException.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateGudRecordBackendTimestamp q =
			new UpdateGudRecordBackendTimestamp(modTimeInBE, accountId, gudRecordId);
		int ret = 0;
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
	 * @param modTimeInBE
	 * @param accountId
	 * @param gudRecordId
	 * @param filter The ISQLExceptionFilter to use to determine if an error should be logged, ignored, or triggered as an
	 *        alert. May be null.
	 */
	public static int execute(
		long modTimeInBE,
		long accountId,
		long gudRecordId,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateGudRecordBackendTimestamp q =
			new UpdateGudRecordBackendTimestamp(modTimeInBE, accountId, gudRecordId);

		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		long modTimeInBE,
		long accountId,
		long gudRecordId,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateGudRecordBackendTimestamp q =
			new UpdateGudRecordBackendTimestamp(modTimeInBE, accountId, gudRecordId);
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
	 * Create a new UpdateGudRecordBackendTimestamp instance.
	 * 
	 * @param modTimeInBE
	 * @param accountId
	 * @param gudRecordId
	 */
	public UpdateGudRecordBackendTimestamp(long modTimeInBE, long accountId, long gudRecordId)
	{
		m_modTimeInBE = modTimeInBE;
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The long values are bound in placeholder order: the SET column first, then the two WHERE
		// keys, account before record id.
		statement.setLong(1, m_modTimeInBE);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_gudRecordId);
	}

	private final long m_modTimeInBE;
	private final long m_accountId;
	private final long m_gudRecordId;
}
