/*
 * Deletes all ts_filters rows for one account id, in three execution contexts. The plain execute
 * overloads use whatever executer the thread already has. The executeMoveManager overloads install
 * the executer from MoveManagerStatementExecuter.getExecuter(). The executeEnterpriseMigration
 * overloads install a newly created EnterpriseMigrationStatementExecutor. In every case the query
 * object is built, executeStatement binds the id through setParameters, and the thread default is
 * reset in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeleteTsFiltersMove extends AbstractUpdateStatement
{

	/**
	 * The account id to delete by, bound as a long to the single placeholder.
	 */
	private final long m_accountId;

	@Override
	protected String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(long accountId)
	    throws PersistenceException
	{
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
		return q.executeStatement(false, false);
	}

	public static int execute(long accountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeMoveManager(long accountId)
	    throws PersistenceException
	{
		// Here the executer comes from MoveManagerStatementExecuter.getExecuter() instead of being
		// created per call as in the migration variants. It is still reset in finally, so a
		// throwing delete leaves no thread default behind.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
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

	public static int executeMoveManager(long accountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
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

	public static int executeEnterpriseMigration(long accountId)
	    throws PersistenceException
	{
		// The migration path creates its executer fresh for each call, then resets the thread
		// default in finally whatever the outcome.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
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

	public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsFiltersMove q = new DeleteTsFiltersMove(accountId);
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

	public DeleteTsFiltersMove(long accountId)
	{
		this.m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
		// Index 1 is the only placeholder, the ACCOUNT_ID in s_SQL.
		statement.setLong(1, this.m_accountId);
	}

	/**
	 * Declared after the methods, but as a compile-time constant it is available to getSqlString
	 * regardless of where it sits.
	 */
	private static final String s_SQL = "DELETE FROM ts_filters WHERE ACCOUNT_ID=?";
}
