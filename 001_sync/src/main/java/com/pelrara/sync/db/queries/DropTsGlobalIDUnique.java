/*
 * Drops the TS_GLOBAL_UNIQUE index from the ts_global_id table, choosing among four
 * dialect-specific DROP INDEX texts. The statement takes no parameters. Each static method runs a
 * newly built instance through executeStatement, with or without an ISQLExceptionFilter. The
 * executeEnterpriseMigration variants make an EnterpriseMigrationStatementExecutor the thread
 * default beforehand and reset it in a finally block, so the swap lasts exactly as long as the
 * single statement.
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

public final class DropTsGlobalIDUnique extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;

	static {
		// SQL Server names the index as table.index and MySQL adds ON plus the table, while
		// Cloudscape and DB2 share the unqualified form.
		s_SQLDB2 = "DROP INDEX TS_GLOBAL_UNIQUE";
		s_SQLServer = "DROP INDEX ts_global_id.TS_GLOBAL_UNIQUE";
		s_SQLCloudscape = "DROP INDEX TS_GLOBAL_UNIQUE";
		s_MySQL = "DROP INDEX TS_GLOBAL_UNIQUE on ts_global_id";
		tableName = SqlCalendarUtils.getTableNameFromSQL("@dropindex(TS_GLOBAL_UNIQUE;ts_global_id)");
	}

	@Override
	public String getSqlString() {
		// The checks run in order and the first true one decides, with DB2 as the fallback. On SQL
		// Server, for example, the text is "DROP INDEX ts_global_id.TS_GLOBAL_UNIQUE".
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
		DropTsGlobalIDUnique q = new DropTsGlobalIDUnique();
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropTsGlobalIDUnique q = new DropTsGlobalIDUnique();
		// ret carries the result past the finally block, which must run before the method returns.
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
		DropTsGlobalIDUnique q = new DropTsGlobalIDUnique();
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropTsGlobalIDUnique q = new DropTsGlobalIDUnique();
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
	 * No statement text has a placeholder, so no value is set on the prepared statement.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
