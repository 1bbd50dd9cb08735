/*
 * Drops the IDX_PUSH_4 index on the push table, with the statement text chosen per database
 * dialect. No parameters are bound. Each static method runs a fresh instance through
 * executeStatement, optionally with an ISQLExceptionFilter. In the executeEnterpriseMigration
 * overloads, an EnterpriseMigrationStatementExecutor is set as the thread default for the call and
 * reset in finally, whether the drop succeeds or throws.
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

public final class DropPushIndex4 extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;

	static {
		// The dialect texts differ only in how the table is named: prefixed for SQL Server, an ON
		// clause for MySQL, and omitted for Cloudscape and DB2.
		s_SQLDB2 = "DROP INDEX IDX_PUSH_4";
		s_SQLServer = "DROP INDEX push.IDX_PUSH_4";
		s_SQLCloudscape = "DROP INDEX IDX_PUSH_4";
		s_MySQL = "DROP INDEX IDX_PUSH_4 on push";
		tableName = SqlCalendarUtils.getTableNameFromSQL("@dropindex(IDX_PUSH_4;push)");
	}

	@Override
	public String getSqlString() {
		// The checks are ordered SQL Server, MySQL, then Cloudscape, with DB2 as the default. For
		// example, when none matches, the result is "DROP INDEX IDX_PUSH_4".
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
		DropPushIndex4 q = new DropPushIndex4();
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropPushIndex4 q = new DropPushIndex4();
		// ret lets the result be returned only after the thread default executor has been reset.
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
		DropPushIndex4 q = new DropPushIndex4();
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropPushIndex4 q = new DropPushIndex4();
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
	 * The statement contains no placeholders, so this leaves the prepared statement untouched.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
