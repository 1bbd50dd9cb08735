/*
 * Sets the FOLDER column of guidmap for the rows that match both an account and a CAF_GUID value,
 * with no TYPE restriction. The static execute overloads build an instance and run it through the
 * inherited executeStatement, which takes the SQL from getSqlString and the bound values from
 * setParameters. The executeEnterpriseMigration overloads wrap the same run in a thread-default
 * EnterpriseMigrationStatementExecutor that is reset in finally.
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

public final class UpdateFolderNameWhereAccountIdLGUID extends AbstractUpdateStatement
{
	/**
	 * The lguid argument is matched against CAF_GUID as a long. For example, newFolder "Inbox",
	 * account 7 and lguid 42 update the rows whose TS_ACCOUNT_ID is 7 and whose CAF_GUID is 42,
	 * whatever folder they held before.
	 */
	private static final String s_SQL =
		"UPDATE guidmap "
			+ "SET FOLDER=? "
			+ "WHERE TS_ACCOUNT_ID=? " + "AND CAF_GUID=?";

	private static final String tableName =
		SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(guidmap)SET FOLDER=? where TS_ACCOUNT_ID=? and CAF_GUID=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Method to execute.
	 * 
	 * @param newFolder
	 * @param accountId
	 * @param lguid
	 */
	public static int execute(String newFolder, long accountId, long lguid)
		throws PersistenceException
	{
		UpdateFolderNameWhereAccountIdLGUID q =
			new UpdateFolderNameWhereAccountIdLGUID(newFolder, accountId, lguid);

		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String newFolder, long accountId, long lguid)
		throws PersistenceException
	{
		// Installed before the try, so the finally block resets it whether the statement succeeds
		// or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFolderNameWhereAccountIdLGUID q =
			new UpdateFolderNameWhereAccountIdLGUID(newFolder, accountId, lguid);
		int ret = 0;
		try
		{
			ret = q.executeStatement(false, true);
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
	 * @param newFolder
	 * @param accountId
	 * @param lguid
	 * @param filter The ISQLExceptionFilter to use to determine if an error should be logged, ignored, or triggered as an
	 *        alert. May be null.
	 */
	public static int execute(
		String newFolder,
		long accountId,
		long lguid,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateFolderNameWhereAccountIdLGUID q =
			new UpdateFolderNameWhereAccountIdLGUID(newFolder, accountId, lguid);

		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(
		String newFolder,
		long accountId,
		long lguid,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFolderNameWhereAccountIdLGUID q =
			new UpdateFolderNameWhereAccountIdLGUID(newFolder, accountId, lguid);
		int ret = 0;
		try
		{
			ret = q.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Create a new UpdateFolderNameWhereAccountIdLGUID instance.
	 * 
	 * @param newFolder
	 * @param accountId
	 * @param lguid
	 */
	public UpdateFolderNameWhereAccountIdLGUID(String newFolder, long accountId, long lguid)
	{
		m_newFolder = newFolder;
		m_accountId = accountId;
		m_lguid = lguid;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Index 1 is the value written; indexes 2 and 3 follow the order of the WHERE clause,
		// account first and then CAF_GUID.
		statement.setString(1, m_newFolder);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_lguid);
	}

	private final String m_newFolder;
	private final long m_accountId;
	private final long m_lguid;
}
