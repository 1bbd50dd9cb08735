package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the DELETION_STATE column to the device table, defaulting to 2.
 */
public final class AdminDeviceDeletionState
    extends AbstractUpdateStatement
{
	/**
	 * A single statement serves every database type. Existing device rows receive DELETION_STATE 2
	 * through the default.
	 */
	private static final String s_SQL = "ALTER TABLE device ADD DELETION_STATE INTEGER DEFAULT 2"; //$NON-NLS-1$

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
    AdminDeviceDeletionState stmt = new AdminDeviceDeletionState();
    // This runs with the current thread default executer, which is not changed here.
    return stmt.executeStatement(false, true);
  }

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The migration executer becomes the thread default only until the finally block runs.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDeviceDeletionState stmt = new AdminDeviceDeletionState();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// Resetting in finally keeps a failed ALTER from leaving the migration executer on the
			// thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    AdminDeviceDeletionState stmt = new AdminDeviceDeletionState();
    // SQL exceptions from the ALTER pass through the given filter.
    return stmt.executeStatement(filter, false, true);
  }

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// This combines the filter with the scoped migration executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDeviceDeletionState stmt = new AdminDeviceDeletionState();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			// The reset always runs, even if the filter lets the exception escape.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
