package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the APPLLEVELPWSUPPORT column to the device table as VARCHAR(2) with an empty-string
 * default, so existing rows get that value rather than null.
 */
public final class AdminDevice5
    extends AbstractUpdateStatement
{
	private static final String s_SQLDB2 = "ALTER TABLE device ADD APPLLEVELPWSUPPORT VARCHAR(2)" + "DEFAULT''"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE device ADD APPLLEVELPWSUPPORT VARCHAR(2)" + "DEFAULT''"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE device ADD APPLLEVELPWSUPPORT VARCHAR(2)" + "DEFAULT''"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE device ADD APPLLEVELPWSUPPORT VARCHAR(2)" + "DEFAULT''"; //$NON-NLS-1$

	/**
	 * The AS/400 DB2 form is the only one that names a CCSID for the new column. The other four
	 * statements are identical.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD APPLLEVELPWSUPPORT VARCHAR(2)" + "  CCSID 1208 DEFAULT''"; //$NON-NLS-1$

	@Override
    public String getSqlString()
	{
		// AS/400 is tested before plain DB2. If an AS/400 connection also answered true to
		// isDB2(), testing DB2 first would drop the CCSID clause.
		if (isAS400DB2()) return s_SQLDB2AS400;
		if (isDB2()) return s_SQLDB2;
		if (isCloudscape()) return s_SQLCloudscape;
		// Any database not matched above gets the SQL Server form.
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
		AdminDevice5 stmt = new AdminDevice5();
		return stmt.executeStatement(false, true);
	}

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		// The thread default executer is set before the statement runs, and it stays in place only
		// until the finally block resets it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice5 stmt = new AdminDevice5();
		try
		{
			return stmt.executeStatement(false, false);
		}
		finally
		{
			// This runs even when executeStatement throws. Otherwise later statements on this
			// thread would keep using the migration executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		AdminDevice5 stmt = new AdminDevice5();
		return stmt.executeStatement(filter, false, true);
	}

	/**
	 * This version allows statement to set its own thread default StatementExecutor.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		// This works like the no-filter migration variant, but SQL exceptions also pass through
		// the given filter.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		AdminDevice5 stmt = new AdminDevice5();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			// The reset still happens when the filter lets an exception propagate.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
}
