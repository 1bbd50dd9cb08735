/*
 * Renames a folder in guidmap for one account. Every row with TYPE -26, the given TS_ACCOUNT_ID
 * and the old FOLDER value gets the new FOLDER value. The static execute overloads build an
 * instance and run it through executeStatement with the flags false and true. The
 * executeEnterpriseMigration overloads run the same statement while an
 * EnterpriseMigrationStatementExecutor is the thread default, and reset that default in finally.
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

public final class UpdateFolderNameForEmails extends AbstractUpdateStatement
{
	/**
	 * FOLDER appears twice: the first placeholder is the value written and the last is the value
	 * matched. For example, newFolder "Archive", account 7 and oldFolder "Old" change the rows of
	 * account 7 whose FOLDER is "Old" and whose TYPE is -26. Rows of other types keep "Old".
	 */
	private static final String s_SQL =
		"UPDATE guidmap "
			+ "SET FOLDER=? "
			+ "WHERE TYPE=-26 "
			+ "AND TS_ACCOUNT_ID=? " + "AND FOLDER=?";

	private static final String tableName =
		SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(guidmap)SET FOLDER=? where TYPE=-26 and TS_ACCOUNT_ID=? and FOLDER=?");

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Method to execute.
	 * 
	 * @param newFolder
	 * @param tsAccountID
	 * @param oldFolder
	 */
	public static int execute(String newFolder, long tsAccountID, String oldFolder)
		throws PersistenceException
	{
		UpdateFolderNameForEmails q =
			new UpdateFolderNameForEmails(newFolder, tsAccountID, oldFolder);

		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String newFolder, long tsAccountID, String oldFolder)
		throws PersistenceException
	{
		// Set before the try, so the finally block restores the thread default even if
		// executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFolderNameForEmails q =
			new UpdateFolderNameForEmails(newFolder, tsAccountID, oldFolder);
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
	 * @param tsAccountID
	 * @param oldFolder
	 * @param filter The ISQLExceptionFilter to use to determine if an error should be logged, ignored, or triggered as an
	 *        alert. May be null.
	 */
	public static int execute(
		String newFolder,
		long tsAccountID,
		String oldFolder,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		UpdateFolderNameForEmails q =
			new UpdateFolderNameForEmails(newFolder, tsAccountID, oldFolder);

		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(
		String newFolder,
		long tsAccountID,
		String oldFolder,
		ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateFolderNameForEmails q =
			new UpdateFolderNameForEmails(newFolder, tsAccountID, oldFolder);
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
	 * Create a new UpdateFolderNameForEmails instance.
	 * 
	 * @param newFolder
	 * @param tsAccountID
	 * @param oldFolder
	 */
	public UpdateFolderNameForEmails(String newFolder, long tsAccountID, String oldFolder)
	{
		m_newFolder = newFolder;
		m_tsAccountID = tsAccountID;
		m_oldFolder = oldFolder;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binding follows the SQL order: index 1 is the new name, 2 the account and 3 the old
		// name. Swapping 1 and 3 would rename in the opposite direction.
		statement.setString(1, m_newFolder);
		statement.setLong(2, m_tsAccountID);
		statement.setString(3, m_oldFolder);
	}

	private final String m_newFolder;
	private final long m_tsAccountID;
	private final String m_oldFolder;
}
