/*
 * Deletes the ts_filters rows for a given account id, using the same DELETE text as
 * DeleteTsFiltersMove. This class has plain and enterprise-migration entry points but no
 * move-manager one. Each entry point creates an instance holding the id and calls
 * executeStatement, which binds the id through setParameters. The migration overloads make an
 * EnterpriseMigrationStatementExecutor the thread's default for that call only.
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

public final class DeleteTsFiltersRecordOnAcctId extends AbstractUpdateStatement
{

	/**
	 * Set once in the static block from a templated form of the delete.
	 */
	private static final String tableName;

	private final long m_accountId;

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(long accountId)
	    throws PersistenceException
	{
		DeleteTsFiltersRecordOnAcctId q = new DeleteTsFiltersRecordOnAcctId(accountId);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long accountId)
	    throws PersistenceException
	{
		// Each call creates a new executer, and the finally block resets the thread default even
		// if the delete fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsFiltersRecordOnAcctId q = new DeleteTsFiltersRecordOnAcctId(accountId);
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

	public static int execute(long accountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteTsFiltersRecordOnAcctId q = new DeleteTsFiltersRecordOnAcctId(accountId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsFiltersRecordOnAcctId q = new DeleteTsFiltersRecordOnAcctId(accountId);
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

	public DeleteTsFiltersRecordOnAcctId(long accountId)
	{
		this.m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
		// The account id is bound as a long at JDBC index 1, matching the lone ? in s_SQL.
		statement.setLong(1, this.m_accountId);
	}

	private static final String s_SQL = "DELETE FROM ts_filters WHERE ACCOUNT_ID=?";

	static
	{
		// The lowercase template with @tab(ts_filters) goes through getTableNameFromSQL a single
		// time, when the class is first loaded.
		tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_filters)where account_id=?");
	}
}
