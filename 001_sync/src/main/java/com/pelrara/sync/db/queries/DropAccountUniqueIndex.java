/*
 * Drops the IDX_ACCOUNT_UNIQUE index from the account table, using the DROP INDEX form that the
 * current database dialect accepts. The statement has no parameters. Each static entry point
 * creates a new instance and runs it with executeStatement, optionally passing an
 * ISQLExceptionFilter. The EnterpriseMigration overloads set an
 * EnterpriseMigrationStatementExecutor as the thread default before executing and reset it in
 * finally, even when the drop throws.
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

public final class DropAccountUniqueIndex extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;

	static {
		// These are four spellings of one drop: SQL Server qualifies the index with its table,
		// MySQL names the table with ON, and Cloudscape and DB2 share the bare form.
		s_SQLDB2 = "DROP INDEX IDX_ACCOUNT_UNIQUE";
		s_SQLServer = "DROP INDEX account.IDX_ACCOUNT_UNIQUE";
		s_SQLCloudscape = "DROP INDEX IDX_ACCOUNT_UNIQUE";
		s_MySQL = "DROP INDEX IDX_ACCOUNT_UNIQUE on account";
		tableName = SqlCalendarUtils.getTableNameFromSQL("@dropindex(IDX_ACCOUNT_UNIQUE;account)");
	}

	@Override
	public String getSqlString() {
		// The dialect checks run in this order and the first true one wins. When none matches, the
		// DB2 text is used; on MySQL, for example, the result is "DROP INDEX IDX_ACCOUNT_UNIQUE on
		// account".
		if (isSQLServer())
			return s_SQLServer;
		else if (isMySQL())
			return s_MySQL;
		else
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute()
	  throws PersistenceException
	{
		DropAccountUniqueIndex q = new DropAccountUniqueIndex();
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropAccountUniqueIndex q = new DropAccountUniqueIndex();
		// The result is held in ret so it can be returned only after the finally block restores
		// the thread's default executor.
		int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}


	public static int execute(ISQLExceptionFilter filter)
	  throws PersistenceException
	{
		DropAccountUniqueIndex q = new DropAccountUniqueIndex();
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropAccountUniqueIndex q = new DropAccountUniqueIndex();
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * None of the four statement texts contains a placeholder, so nothing is bound.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
