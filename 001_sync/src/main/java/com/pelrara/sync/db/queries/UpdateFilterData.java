/*
 * Overwrites the FILTER_LIST byte column of the ts_filters rows for one account. Each static entry
 * point builds an instance and hands it to the inherited executeStatement, which uses getSqlString
 * for the SQL and setParameters for the values. The executeEnterpriseMigration variants first make
 * an EnterpriseMigrationStatementExecutor the thread default and restore the default in a finally
 * block.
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

public final class UpdateFilterData extends AbstractUpdateStatement
{
	private static final String s_SQL =
		"UPDATE ts_filters "
			+ "SET FILTER_LIST=? "
			+ "WHERE ACCOUNT_ID=?";

	private static final String tableName =
		SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(TS_FILTERS)SET FILTER_LIST=? where ACCOUNT_ID=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(byte[] filterList, long tsAccountID) throws PersistenceException
	{
		UpdateFilterData q = new UpdateFilterData(filterList, tsAccountID);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(byte[] filterList, long tsAccountID)
		throws PersistenceException
	{
		// Set before the try, so the finally block below always undoes it, even when
		// executeStatement throws PersistenceException.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFilterData q = new UpdateFilterData(filterList, tsAccountID);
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

	public static int execute(byte[] filterList, long tsAccountID, ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateFilterData q = new UpdateFilterData(filterList, tsAccountID);

		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		byte[] filterList,
		long tsAccountID,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFilterData q = new UpdateFilterData(filterList, tsAccountID);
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
	 * The array is kept by reference, not copied, so changes the caller makes to it before
	 * execution show up in the bound value.
	 */
	public UpdateFilterData(byte[] filterList, long tsAccountID)
	{
		m_filterList = filterList;
		m_tsAccountID = tsAccountID;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Placeholder 1 is FILTER_LIST in the SET clause and 2 is ACCOUNT_ID in the WHERE clause,
		// so the two sides must keep the same order.
		statement.setBytes(1, m_filterList);
		statement.setLong(2, m_tsAccountID);
	}

	private final byte[] m_filterList;
	private final long m_tsAccountID;
}
