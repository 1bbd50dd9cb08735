/*
 * Fetches ACCOUNT_ID and LOGIN_NAME for every account row with one SELECT that takes no
 * parameters, and maps each row into a ResultRow. The static helpers construct, execute and return
 * the first row, a list or an array. The EnterpriseMigration versions make a different statement
 * executor the thread default only for the execution and reset it in finally. nextRow walks the
 * results in the order the list holds them.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class SelectAllAccounts extends AbstractListSelectStatement<SelectAllAccounts.ResultRow> {

	/**
	 * copy is a shallow clone; the String field is shared, which is harmless because strings are
	 * immutable.
	 */
	public static final class ResultRow implements Cloneable {
		public long accountId;
		public String loginName;

		public String toString() {
			return "accountId=" + this.accountId + "\nloginName=" + this.loginName;
		}

		public ResultRow copy() {
			try {
				return (ResultRow) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Reads by position: 1 is ACCOUNT_ID and 2 is LOGIN_NAME; if the SELECT list is reordered,
	 * this mapping must change too.
	 */
	protected ResultRow buildResultRowObject(ResultSet resultSetI) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == resultSetI) {
			return null;
		}

		rrow.accountId = resultSetI.getLong(1);
		rrow.loginName = resultSetI.getString(2);
		return rrow;
	}

	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME FROM account ";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select account_id,login_name from @tab(account)");

	private java.util.Iterator<ResultRow> s_it = null;

	/**
	 * Yields null when the account table is empty; without ORDER BY, the row returned is not
	 * predictable when there are several.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
		SelectAllAccounts q = new SelectAllAccounts();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return (ResultRow) q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccounts q = new SelectAllAccounts();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// reset back to the standard
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (ResultRow) q.nextRow();
	}

	/**
	 * Sizes the array to the list, so an empty result gives a zero-length array.
	 */
	public static ResultRow[] getArray() throws PersistenceException {
		java.util.List<ResultRow> v = getArrayList();
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
	}

	public static java.util.List<ResultRow> getArrayList() throws PersistenceException {
		SelectAllAccounts q = new SelectAllAccounts();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccounts q = new SelectAllAccounts();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// reset back to the standard
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	} 
  	
	/**
	 * Nothing to bind, because the SQL has no placeholders.
	 */
	protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
		/* No parameters for this SQL statement */
	}

	/**
	 * The iterator is created on the first call only, so each call returns one row until null
	 * marks the end.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return (ResultRow) s_it.next();
	}

	public java.lang.String getSqlString() {
		return s_SQL;
	}
}
