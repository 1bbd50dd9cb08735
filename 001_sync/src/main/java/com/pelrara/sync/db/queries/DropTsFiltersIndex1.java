/*
 * Drops the IDX_TS_FILTERS_1 index on the ts_filters table, emitting the DROP INDEX syntax that
 * the active database dialect expects. Every public static method constructs its own instance and
 * calls executeStatement, with an optional ISQLExceptionFilter. The EnterpriseMigration forms make
 * an EnterpriseMigrationStatementExecutor the thread's default executor just for that call and
 * undo it in finally, so an exception from the drop still leaves the thread with its previous
 * default.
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

public final class DropTsFiltersIndex1 extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;

	static {
		// These are one drop in four dialects: SQL Server writes table.index, MySQL appends ON
		// with the table, and Cloudscape and DB2 use the bare index name.
		s_SQLDB2 = "DROP INDEX IDX_TS_FILTERS_1";
		s_SQLServer = "DROP INDEX ts_filters.IDX_TS_FILTERS_1";
		s_SQLCloudscape = "DROP INDEX IDX_TS_FILTERS_1";
		s_MySQL = "DROP INDEX IDX_TS_FILTERS_1 on ts_filters";
		tableName = SqlCalendarUtils.getTableNameFromSQL("@dropindex(IDX_TS_FILTERS_1;ts_filters)");
	}

	@Override
	public String getSqlString() {
		// The first matching dialect check wins, in the order SQL Server, MySQL, Cloudscape, and
		// anything else gets the DB2 text. On MySQL this yields "DROP INDEX IDX_TS_FILTERS_1 on
		// ts_filters".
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
		DropTsFiltersIndex1 q = new DropTsFiltersIndex1();
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropTsFiltersIndex1 q = new DropTsFiltersIndex1();
		// Keeping the result in ret lets the finally block reset the executor before the value is
		// returned.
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
		DropTsFiltersIndex1 q = new DropTsFiltersIndex1();
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DropTsFiltersIndex1 q = new DropTsFiltersIndex1();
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
	 * There is nothing to bind because none of the statement texts has a placeholder.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

}
