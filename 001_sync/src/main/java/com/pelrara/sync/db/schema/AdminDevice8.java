/*
 * Adds the DEVPDISABLECOPYTOCLIPBOARD column to the device table, as a one-character string
 * defaulting to '0'. getSqlString chooses the ALTER TABLE text by database type. The static
 * methods create an instance and call executeStatement. The two migration variants first set a
 * thread default StatementExecuter and always reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice8
    extends AbstractUpdateStatement
{
	/**
	 * The first four strings hold the same text, so editing the column definition means updating
	 * every one of them as well as the AS/400 string.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPDISABLECOPYTOCLIPBOARD VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE device ADD DEVPDISABLECOPYTOCLIPBOARD VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE device ADD DEVPDISABLECOPYTOCLIPBOARD VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPDISABLECOPYTOCLIPBOARD VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * The AS/400 DB2 variant alone inserts a CCSID clause before the DEFAULT.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPDISABLECOPYTOCLIPBOARD VARCHAR(1)" + "  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		// The order matters: the AS/400 check comes ahead of the general DB2 check, so it takes
		// precedence if both are true. Unmatched databases fall through to the SQL Server string.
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
		AdminDevice8 stmt = new AdminDevice8();
		// setParameters binds nothing, so the statement runs as-is with the first flag false and
		// the second true.
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// Setting the executor per thread means only statements run on this thread see the
		// migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice8 stmt = new AdminDevice8();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// Resetting in finally keeps the thread default from leaking past this call, even if
			// executeStatement throws a PersistenceException.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		AdminDevice8 stmt = new AdminDevice8();
		// Identical to execute() apart from handing the filter to executeStatement.
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// Installs the migration executor as in the unfiltered variant, but then calls
		// executeStatement with the flags false and true.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice8 stmt = new AdminDevice8();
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
