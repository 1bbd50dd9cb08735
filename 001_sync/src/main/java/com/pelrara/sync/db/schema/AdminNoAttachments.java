package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds DEVPNOATTACHMENTS to the defaultsettings table, not the device table, as an INTEGER
 * defaulting to 0.
 */
public final class AdminNoAttachments
    extends AbstractUpdateStatement
{
	/**
	 * There is one statement for all database types, and existing defaultsettings rows get 0.
	 */
	private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPNOATTACHMENTS INTEGER DEFAULT 0"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Sets any parameters required by the statement.  These are linked by number.  So, the first question mark would map to 1, the second
	 * to 2, etc.
	 * @param statement The prepared statement to be executed.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Nothing to add
	}

  public static int execute() throws PersistenceException
  {
    AdminNoAttachments stmt = new AdminNoAttachments();
    // This uses whatever executer is already the thread default.
    return stmt.executeStatement(false, true);
  }

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The migration executer is installed as the thread default just for this call.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminNoAttachments stmt = new AdminNoAttachments();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// The reset in finally restores the thread default on both success and exception.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    AdminNoAttachments stmt = new AdminNoAttachments();
    // Errors from the ALTER are handed to the supplied filter.
    return stmt.executeStatement(filter, false, true);
  }

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// This is the filtered variant, with the same executer scoping.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminNoAttachments stmt = new AdminNoAttachments();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			// The reset is guaranteed so the thread does not keep the migration executer
			// afterwards.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
