/*
 * Adds the DEVPDISABLEEXPORTATTACHMENTS column to the device table, as a one-character string
 * defaulting to '0'. Five SQL texts cover the supported databases, and getSqlString returns the
 * one matching the detected type. Callers use the static methods, which instantiate the statement
 * and delegate to executeStatement. The migration variants swap in a thread default executor for
 * the duration of the call only.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice9
    extends AbstractUpdateStatement
{
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape definitions match exactly. Keep them in step with
	 * each other and with the AS/400 string when the column changes.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPDISABLEEXPORTATTACHMENTS VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE device ADD DEVPDISABLEEXPORTATTACHMENTS VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE device ADD DEVPDISABLEEXPORTATTACHMENTS VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPDISABLEEXPORTATTACHMENTS VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * This differs from the others only by the CCSID clause before the default value.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPDISABLEEXPORTATTACHMENTS VARCHAR(1)" + "  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		// The checks run in a fixed order, AS/400 before DB2. An AS/400 database also reporting
		// DB2 therefore still gets its own text, and anything unmatched gets the SQL Server text.
		if (isAS400DB2()) return s_SQLDB2AS400;
		if (isDB2()) return s_SQLDB2;
		if (isCloudscape()) return s_SQLCloudscape;
		if (isMySQL()) return s_MySQL;
		// else
		return s_SQLServer;
	}

	/**
	 * Sets any parameters required by the statement.  These are linked by number.  So, the first question mark would map to 1, the second
	 * to 2, etc.
	 * @param statement The prepared statement to be executed.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException
	{
	// Nothing to add
	}

	public static int execute()
			throws PersistenceException
	{
		AdminDevice9 stmt = new AdminDevice9();
		// No placeholders are used, so no binding happens before execution.
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The migration executor becomes this thread's default before the statement is built and
		// run.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice9 stmt = new AdminDevice9();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// Because this reset sits in finally, the thread returns to the normal executor
			// whether the statement succeeds or throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		AdminDevice9 stmt = new AdminDevice9();
		// Hands the caller's filter to executeStatement, with the same flags as the parameterless
		// execute().
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// This uses the same set-then-reset pattern around a filtered call; its flags are false
		// and true.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice9 stmt = new AdminDevice9();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
