/*
 * Deletes the ts_global rows whose DOMNAME equals a given name. The entry points come in plain,
 * filtered and enterprise-migration forms. Each builds an instance around the name and calls
 * executeStatement, which uses the fixed SQL and binds the name through setParameters. The
 * migration forms set an EnterpriseMigrationStatementExecutor as the thread's default executer and
 * reset it in finally.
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

public final class DeleteTsGlobalByName extends AbstractUpdateStatement
{

	private static final String tableName;

	private final String m_name;

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(String name)
	    throws PersistenceException
	{
		DeleteTsGlobalByName q = new DeleteTsGlobalByName(name);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(String name)
	    throws PersistenceException
	{
		// The executer is installed before the query runs. The reset in finally ensures the thread
		// does not keep it after this call, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsGlobalByName q = new DeleteTsGlobalByName(name);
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

	public static int execute(String name, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteTsGlobalByName q = new DeleteTsGlobalByName(name);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(String name, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsGlobalByName q = new DeleteTsGlobalByName(name);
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

	public DeleteTsGlobalByName(String name)
	{
		this.m_name = name;
	}

	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
		// The name is bound as a string at index 1, the only placeholder, so every row with that
		// exact DOMNAME matches.
		statement.setString(1, this.m_name);
	}

	private static final String s_SQL = "DELETE FROM ts_global WHERE DOMNAME=?";

	static
	{
		// Computed once at class load from a templated version of the same delete.
		tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_global)where DOMNAME=?");
	}
}
