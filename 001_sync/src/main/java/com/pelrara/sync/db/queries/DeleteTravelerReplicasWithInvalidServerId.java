/*
 * Deletes travelerreplicas rows whose SERVER_ID matches no LID in ts_global. The statement has no
 * parameters. Each static entry point creates an instance and runs executeStatement, which picks
 * the SQL through getSqlString based on the current database type. The migration variants swap in
 * an EnterpriseMigrationStatementExecutor as the thread default around that single call. The
 * filter variants forward their ISQLExceptionFilter to executeStatement.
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

public final class DeleteTravelerReplicasWithInvalidServerId extends AbstractUpdateStatement
{

	/**
	 * The SQL Server variant alone writes DELETE T FROM so that the aliased table can be the
	 * delete target. The other three dialects share one text.
	 */
	private static final String s_SQLDB2 = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB WHERE T.SERVER_ID=HB.LID)";
	private static final String s_SQLServer = "DELETE T FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB WHERE T.SERVER_ID=HB.LID)";
	private static final String s_SQLCloudscape = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB WHERE T.SERVER_ID=HB.LID)";
	private static final String s_MySQL = "DELETE FROM travelerreplicas  T WHERE NOT EXISTS(SELECT 1 FROM ts_global  HB WHERE T.SERVER_ID=HB.LID)";

	private static final String tableName;

	@Override
	public String getSqlString()
	{
		// SQL Server is tested first, then MySQL, then Cloudscape, and the DB2 string is the
		// fallback. On Cloudscape, for instance, the first two tests fail and s_SQLCloudscape is
		// returned.
		return isSQLServer() ? s_SQLServer : isMySQL() ? s_MySQL : isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute()
	    throws PersistenceException
	{
		DeleteTravelerReplicasWithInvalidServerId q = new DeleteTravelerReplicasWithInvalidServerId();
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration()
	    throws PersistenceException
	{
		// The thread default is set outside the try but before anything that could fail, and it is
		// always reset in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTravelerReplicasWithInvalidServerId q = new DeleteTravelerReplicasWithInvalidServerId();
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
		DeleteTravelerReplicasWithInvalidServerId q = new DeleteTravelerReplicasWithInvalidServerId();
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTravelerReplicasWithInvalidServerId q = new DeleteTravelerReplicasWithInvalidServerId();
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
	 * Nothing is bound because the correlated subquery compares two columns and uses no ?
	 * placeholder.
	 */
	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
	}

	static
	{
		// Runs once at class load, passing the templated delete to getTableNameFromSQL.
		tableName = SqlCalendarUtils.getTableNameFromSQL("delete @sql(b)from @tab(TRAVELERREPLICAS;t)where not exists(select 1 from @tab(TS_GLOBAL;hb)where t.server_id=hb.LID)");
	}
}
