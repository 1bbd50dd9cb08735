/*
 * Deletes the move_user rows for one account id. Static methods build a fresh instance for each
 * call and hand it to the inherited executeStatement, which reads getSqlString and calls
 * setParameters to bind the id. The executeMoveManager methods run through the executer from
 * MoveManagerStatementExecuter.getExecuter(), and the executeEnterpriseMigration methods through a
 * new EnterpriseMigrationStatementExecutor; each is set as the thread default before running and
 * reset in finally. The plain execute methods keep whatever default is already in place.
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

public final class DeleteMoveUserMove extends AbstractUpdateStatement
{
	
	private final long m_accountId;
	
	
	private final static String s_SQL = "DELETE FROM move_user WHERE ACCOUNT_ID=?";

	
	@Override
	protected String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Runs on the current thread default executer without changing it. Both flags are false here,
	 * as in every method of this class.
	 */
	public static int execute(final long accountId) throws PersistenceException
	{
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
		return q.executeStatement(false, false);
	}
	
	public static int execute(final long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
		return q.executeStatement(filter, false, false);
	}
	
	public static int executeMoveManager(final long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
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
	 * The filter goes to executeStatement unchanged; the executer swap and reset work as in the
	 * unfiltered executeMoveManager.
	 */
	public static int executeMoveManager(final long accountId, final ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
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
	
	public static int executeEnterpriseMigration(final long accountId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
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
	 * If the delete throws, the exception still propagates after finally has reset the executer.
	 */
	public static int executeEnterpriseMigration(final long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final DeleteMoveUserMove q = new DeleteMoveUserMove(accountId);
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
	public DeleteMoveUserMove(final long accountId)
	{
		this.m_accountId = accountId;
	}

	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
	{
		// For example, execute(42) binds 42 to the single ACCOUNT_ID placeholder.
		statement.setLong(1, this.m_accountId);
	}

}
