/*
 * Deletes account rows whose LOGIN_NAME equals a given user name. The instance holds the name, and
 * setParameters binds it as the only parameter. Static helpers run executeStatement under one of
 * three executers: the current thread default, the one returned by
 * MoveManagerStatementExecuter.getExecuter, or a new EnterpriseMigrationStatementExecutor. Each
 * replacement executer is installed before the statement runs and reset in a finally block, so it
 * does not outlive the call.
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

public final class DeleteAccountByUserMove extends AbstractUpdateStatement {
	/**
	 * Matches on LOGIN_NAME rather than an id, so every account row carrying that name is deleted,
	 * and a name with no rows deletes nothing.
	 */
	private static final String s_SQL = "DELETE FROM account WHERE LOGIN_NAME=?";

	private final String m_user;

	public DeleteAccountByUserMove(String user) {
		m_user = user;
	}

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The name is bound as a parameter, never spliced into the SQL text.
		statement.setString(1, m_user);
	}

	public static int execute(String user) throws PersistenceException {
		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		return q.executeStatement(false, false);
	}

	public static int execute(String user, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		return q.executeStatement(filter, false, false);
	}

	/**
	 * Unlike the migration helpers, this uses the executer obtained from
	 * MoveManagerStatementExecuter.getExecuter instead of constructing one. The thread default is
	 * reset in finally even if the delete throws.
	 */
	public static int executeMoveManager(String user) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeMoveManager(String user, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeEnterpriseMigration(String user) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeEnterpriseMigration(String user, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DeleteAccountByUserMove q = new DeleteAccountByUserMove(user);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
}
