/*
 * Removes travelerreplicas rows whose ACCOUNT_ID matches no ACCOUNT_ID in the account table. The
 * statement has no parameters, so each entry point only builds an instance and calls
 * executeStatement. That call asks getSqlString for text matching the connected database. The
 * executeEnterpriseMigration variants install a fresh EnterpriseMigrationStatementExecutor as the
 * thread default and reset it in finally. The filter variants hand their ISQLExceptionFilter to
 * executeStatement.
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

public final class DeleteTravelerReplicasWithInvalidAccountId extends AbstractUpdateStatement
{

	/**
	 * Three of the four dialect strings are identical. Only the SQL Server text names the alias
	 * between DELETE and FROM, which is the T-SQL form for deleting through an aliased table.
	 */
	private static final String s_SQLDB2 = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM account  A WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)";
	private static final String s_SQLServer = "DELETE T FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM account  A WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)";
	private static final String s_SQLCloudscape = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM account  A WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)";
	private static final String s_MySQL = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM account  A WHERE T.ACCOUNT_ID=A.ACCOUNT_ID)";

	private static final String tableName;

	@Override
	public String getSqlString()
	{
		// The checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and any other
		// database gets the DB2 text. For example, on MySQL isSQLServer() is false, isMySQL() is
		// true, and s_MySQL is returned.
		return isSQLServer() ? s_SQLServer : isMySQL() ? s_MySQL : isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute()
	    throws PersistenceException
	{
		DeleteTravelerReplicasWithInvalidAccountId q = new DeleteTravelerReplicasWithInvalidAccountId();
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration()
	    throws PersistenceException
	{
		// A new migration executer is created on every call, and the finally block resets the
		// thread default whether the delete succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTravelerReplicasWithInvalidAccountId q = new DeleteTravelerReplicasWithInvalidAccountId();
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteTravelerReplicasWithInvalidAccountId q = new DeleteTravelerReplicasWithInvalidAccountId();
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTravelerReplicasWithInvalidAccountId q = new DeleteTravelerReplicasWithInvalidAccountId();
		int ret;
		try
		{
			ret = q.executeStatement(filter, false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Left empty because none of the dialect strings contains a ? placeholder.
	 */
	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
	}

	static
	{
		// A templated version of the delete, with alias pairs inside @tab(...), is passed to
		// getTableNameFromSQL once when the class loads.
		tableName = SqlCalendarUtils.getTableNameFromSQL("delete @sql(b)from @tab(TRAVELERREPLICAS;t)where not exists(select 1 from @tab(ACCOUNT;a)where t.account_id=a.account_id)");
	}
}
