/*
 * Adds the DEVPDISABLELOCALPWSTORAGE column to the device table, as a one-character string
 * defaulting to '0'. getSqlString picks the ALTER TABLE text for the detected database. Each
 * static entry point builds a fresh instance and runs it through executeStatement, either with the
 * current executor or with a migration executor installed for the calling thread.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice7
    extends AbstractUpdateStatement
{
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape texts are identical, so a change to the column
	 * definition has to be repeated in all five strings.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPDISABLELOCALPWSTORAGE VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE device ADD DEVPDISABLELOCALPWSTORAGE VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE device ADD DEVPDISABLELOCALPWSTORAGE VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPDISABLELOCALPWSTORAGE VARCHAR(1)" + "DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * Only the AS/400 text differs: it puts a CCSID clause between the column type and its
	 * default.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPDISABLELOCALPWSTORAGE VARCHAR(1)" + "  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		// AS/400 DB2 is tested before plain DB2, so if both checks held, the CCSID variant would
		// win. A database matching none of the four checks gets the SQL Server text.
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
		AdminDevice7 stmt = new AdminDevice7();
		// There are no parameters to bind, so this just runs the chosen SQL and returns whatever
		// int executeStatement yields.
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The executor is installed before the try. The finally below removes it on both return
		// and exception, so later statements on this thread do not keep the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice7 stmt = new AdminDevice7();
		try
		{
			// This passes false as the second flag, where execute() passes true.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		AdminDevice7 stmt = new AdminDevice7();
		// Passes the caller's exception filter, with the same two flags as execute().
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// Same thread-scoped executor handling as the unfiltered migration method, but the flags
		// here match execute(filter).
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice7 stmt = new AdminDevice7();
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
