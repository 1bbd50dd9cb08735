/*
 * Deletes every push row that belongs to one TS_ACCOUNT_ID, across all servers and devices. The
 * plain execute methods use whatever executer is the thread default. executeMoveManager installs
 * the executer from MoveManagerStatementExecuter.getExecuter(), and executeEnterpriseMigration
 * installs a new EnterpriseMigrationStatementExecutor; each is reset in finally once the statement
 * finishes or throws. Every path builds a fresh instance and calls the inherited executeStatement
 * with both flags false, with or without an ISQLExceptionFilter.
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

public final class DeletePushMove extends AbstractUpdateStatement
{
	
	private final long m_tsAccountId;
	

	/**
	 * Only the account column is tested, so this delete reaches more rows than the
	 * server-and-account delete on the same table.
	 */
	private final static String s_SQL = "DELETE FROM push WHERE TS_ACCOUNT_ID=?";

	@Override
	protected String getSqlString()
	{
		return s_SQL;
	}
	
	public static int execute(final long tsAccountId) throws PersistenceException
	{
		DeletePushMove q = new DeletePushMove(tsAccountId);
		return q.executeStatement(false, false);
	}
	
	public static int execute(final long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		DeletePushMove q = new DeletePushMove(tsAccountId);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * The executer from MoveManagerStatementExecuter.getExecuter() is the thread default only
	 * between the set call and the reset in finally.
	 */
	public static int executeMoveManager(final long tsAccountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeletePushMove q = new DeletePushMove(tsAccountId);
		try
		{
			return q.executeStatement(false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public static int executeMoveManager(final long tsAccountId, final ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeletePushMove q = new DeletePushMove(tsAccountId);
		try
		{
			return q.executeStatement(filter, false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public static int executeEnterpriseMigration(final long tsAccountId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeletePushMove q = new DeletePushMove(tsAccountId);
		try
		{
			return q.executeStatement(false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Same as the unfiltered enterprise migration call, except that the filter is handed to
	 * executeStatement.
	 */
	public static int executeEnterpriseMigration(final long tsAccountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeletePushMove q = new DeletePushMove(tsAccountId);
		try
		{
			return q.executeStatement(filter, false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Constructor
	 */
	public DeletePushMove(final long tsAccountId)
	{
		this.m_tsAccountId = tsAccountId;
	}

	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
	{
		// For example, execute(42) binds 42 to the TS_ACCOUNT_ID placeholder.
		statement.setLong(1, this.m_tsAccountId);
	}

}
