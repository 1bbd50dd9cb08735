/*
 * Deletes the ts_gud_record_ex rows for one TS_ACCOUNT_ID, with three execution paths. The plain
 * execute overloads run under the thread's current executer. The executeMoveManager overloads swap
 * in the shared executer from MoveManagerStatementExecuter.getExecuter(). The
 * executeEnterpriseMigration overloads swap in a new EnterpriseMigrationStatementExecutor. Each
 * path builds an instance holding the id, calls executeStatement (passing any ISQLExceptionFilter
 * along), and returns its int unchanged. The two swapping paths reset the thread default in
 * finally.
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

public final class DeleteTsGudRecordExMove extends AbstractUpdateStatement
{

	/**
	 * The id matched against TS_ACCOUNT_ID, bound as a long by setParameters.
	 */
	private final long m_tsAccountId;

	@Override
	protected String getSqlString()
	{
		return s_SQL;
	}

	public static int execute(long tsAccountId)
	    throws PersistenceException
	{
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
		// No executer is installed here, so the statement runs with whatever default the thread
		// already has.
		return q.executeStatement(false, false);
	}

	public static int execute(long tsAccountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeMoveManager(long tsAccountId)
	    throws PersistenceException
	{
		// The executer is obtained from getExecuter() rather than created new. The finally block
		// resets the thread default so the move-manager executer does not leak into later
		// statements on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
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

	public static int executeMoveManager(long tsAccountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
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

	public static int executeEnterpriseMigration(long tsAccountId)
	    throws PersistenceException
	{
		// A new migration executer is created for each call and cleared from the thread in
		// finally, whether the delete succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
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

	public static int executeEnterpriseMigration(long tsAccountId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteTsGudRecordExMove q = new DeleteTsGudRecordExMove(tsAccountId);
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

	public DeleteTsGudRecordExMove(long tsAccountId)
	{
		this.m_tsAccountId = tsAccountId;
	}

	protected void setParameters(PreparedStatement statement)
	    throws SQLException
	{
		// JDBC indexes start at 1, and index 1 is the sole TS_ACCOUNT_ID placeholder.
		statement.setLong(1, this.m_tsAccountId);
	}

	/**
	 * Declared last, but as a static constant it is read by getSqlString regardless of where it
	 * sits in the class.
	 */
	private static final String s_SQL = "DELETE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=?";
}
