/*
 * Deletes the account row whose ACCOUNT_ID matches a given id. An instance carries the id, and
 * setParameters binds it to the statement's single placeholder. The static execute helpers create
 * the instance, call executeStatement and return its int result. The EnterpriseMigration variants
 * install an EnterpriseMigrationStatementExecutor as the thread's default before running and reset
 * it in finally.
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

public final class DeleteAccountByAccountId extends AbstractUpdateStatement {
	private static final String s_SQL = "DELETE FROM account WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(account)"
			+ "where account_id=?");

	/**
	 * Fixed at construction, so an instance always deletes the same id.
	 */
	private final long m_accountId;

	public DeleteAccountByAccountId(long accountId) {
		m_accountId = accountId;
	}

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Index 1 is the ACCOUNT_ID placeholder; for id 42 the statement runs with ACCOUNT_ID=?
		// bound to 42.
		statement.setLong(1, m_accountId);
	}

	public static int execute(long accountId) throws PersistenceException {
		DeleteAccountByAccountId q = new DeleteAccountByAccountId(accountId);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DeleteAccountByAccountId q = new DeleteAccountByAccountId(accountId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The filter goes to executeStatement's filter overload; everything else matches
	 * execute(long).
	 */
	public static int execute(long accountId, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteAccountByAccountId q = new DeleteAccountByAccountId(accountId);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DeleteAccountByAccountId q = new DeleteAccountByAccountId(accountId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
