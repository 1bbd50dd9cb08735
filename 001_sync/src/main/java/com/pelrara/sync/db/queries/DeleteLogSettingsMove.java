/*
 * Deletes the logsettings rows whose PNAME equals a given string. Callers choose one of three
 * execution paths: the current thread default executer, the executer returned by
 * MoveManagerStatementExecuter.getExecuter(), or a new EnterpriseMigrationStatementExecutor. The
 * last two are installed as the thread default just before the statement runs and reset in a
 * finally block. Each path has a variant that passes an ISQLExceptionFilter to executeStatement,
 * and every path passes false for both flags.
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

public final class DeleteLogSettingsMove extends AbstractUpdateStatement
{
	
	private final String m_pname;
	
	
	/**
	 * The match is by equality on PNAME alone, so all rows that share that name are removed at
	 * once.
	 */
	private final static String s_SQL = "DELETE FROM logsettings WHERE PNAME=?";

	
	@Override
	protected String getSqlString()
	{
		return s_SQL;
	}
	
	public static int execute(final String pname) throws PersistenceException
	{
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
		return q.executeStatement(false, false);
	}
	
	public static int execute(final String pname, ISQLExceptionFilter filter) throws PersistenceException
	{
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Routes the delete through the executer from MoveManagerStatementExecuter.getExecuter(),
	 * while the enterprise path builds a new executer instead. The reset in finally restores the
	 * default even if the delete throws, so the next statement on this thread does not go through
	 * the move manager executer.
	 */
	public static int executeMoveManager(final String pname) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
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
	
	public static int executeMoveManager(final String pname, final ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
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
	
	public static int executeEnterpriseMigration(final String pname) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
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
	
	public static int executeEnterpriseMigration(final String pname, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final DeleteLogSettingsMove q = new DeleteLogSettingsMove(pname);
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
	public DeleteLogSettingsMove(final String pname)
	{
		this.m_pname = pname;
	}

	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
	{
		// For example, execute("abc") binds "abc" as the only parameter, so rows with PNAME equal
		// to abc are deleted.
		statement.setString(1, this.m_pname);
	}

}
