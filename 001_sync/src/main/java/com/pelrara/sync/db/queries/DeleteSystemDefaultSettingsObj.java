/*
 * Deletes every adminsettings row whose ORGID equals a given organization id. Each static entry
 * point builds an instance holding the id and calls executeStatement from AbstractUpdateStatement.
 * That call takes the fixed SQL from getSqlString and binds the id through setParameters. The
 * executeEnterpriseMigration variants make a new EnterpriseMigrationStatementExecutor the thread's
 * default executer for that one call. The filter variants pass the ISQLExceptionFilter through
 * unchanged, and every variant returns executeStatement's int as is.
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

public final class DeleteSystemDefaultSettingsObj extends AbstractUpdateStatement
{

	/**
	 * Assigned exactly once, when the class loads, by the static block at the end of the class.
	 */
	private static final String tableName;

	private final String m_orgid;

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(String orgid)
	    throws PersistenceException
	{
		DeleteSystemDefaultSettingsObj q = new DeleteSystemDefaultSettingsObj(orgid);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(String orgid)
	    throws PersistenceException
	{
		// The executer is set before the query is built and reset in the finally below, so the
		// thread-wide default is cleared even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteSystemDefaultSettingsObj q = new DeleteSystemDefaultSettingsObj(orgid);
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

	public static int execute(String orgid, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteSystemDefaultSettingsObj q = new DeleteSystemDefaultSettingsObj(orgid);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(String orgid, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteSystemDefaultSettingsObj q = new DeleteSystemDefaultSettingsObj(orgid);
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

	public DeleteSystemDefaultSettingsObj(String orgid)
	{
		m_orgid = orgid;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
		// JDBC parameter indexes start at 1, and index 1 is the only placeholder in s_SQL.
		statement.setString(1, this.m_orgid);
	}

	private static final String s_SQL = "DELETE FROM adminsettings WHERE ORGID=?";

	static
	{
		// The table name comes from a templated form of the same delete, run through
		// getTableNameFromSQL once per class load.
		tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(ADMINSETTINGS)WHERE orgid=?");
	}
}
