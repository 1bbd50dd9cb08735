package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds DEVPAPPLEVELPW to the device table as a one-character column defaulting to '0', so existing
 * rows start at '0'.
 */
public final class AdminDevice6
    extends AbstractUpdateStatement
{
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPW VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPW VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPW VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPW VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * Only the AS/400 DB2 variant carries a CCSID clause. The other four strings are the same
	 * text.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPW VARCHAR(1)" + "  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		// AS/400 must be tested ahead of isDB2(). Otherwise an AS/400 connection that also reports
		// DB2 would lose its CCSID clause.
		if (isAS400DB2()) return s_SQLDB2AS400;
		if (isDB2()) return s_SQLDB2;
		if (isCloudscape()) return s_SQLCloudscape;
		// Databases matched by none of the checks fall through to the SQL Server text.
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
		AdminDevice6 stmt = new AdminDevice6();
		return stmt.executeStatement(false, true);
	}

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The migration executer becomes this thread's default only for the duration of the try
		// block below.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice6 stmt = new AdminDevice6();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// The reset sits in finally so a failed ALTER cannot leave the migration executer
			// attached to the thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		AdminDevice6 stmt = new AdminDevice6();
		return stmt.executeStatement(filter, false, true);
	}

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// This is the same pattern with an exception filter, and the reset is again guaranteed by
		// finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice6 stmt = new AdminDevice6();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			// The reset runs whether the statement returns, throws, or has its exception handled
			// by the filter.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
