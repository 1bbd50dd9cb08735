/*
 * Reads the ACCOUNT_ID and LOGIN_NAME of every row in the account table, with no filter and no
 * bound parameters. The static helpers create an instance, run it through executeStatement and
 * return the first row, the whole list or an array. The EnterpriseMigration forms run under a
 * different thread-default statement executor, which is reset in a finally block.
 * buildResultRowObject maps each row, and nextRow reads the rows one at a time.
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

public final class SelectAllAccountIdsFromAccount extends AbstractListSelectStatement<SelectAllAccountIdsFromAccount.ResultRow> {

	public static final class ResultRow implements Cloneable {
		public long accountid;
		public String loginName;

		public String toString() {
			return "accountid=" + this.accountid + "\nloginName=" + this.loginName;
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
	 * Column 1 is ACCOUNT_ID and column 2 is LOGIN_NAME, matching the SELECT order; a NULL login
	 * name stays null.
	 */
	protected ResultRow buildResultRowObject(ResultSet resultSetI) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == resultSetI) {
			return null;
		}

		rrow.accountid = resultSetI.getLong(1);
		rrow.loginName = resultSetI.getString(2);
		return rrow;
	}

	/**
	 * There is no WHERE clause and no ORDER BY, so every account is returned, in an order the
	 * database chooses.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME FROM account ";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select account_id,login_name from @tab(ACCOUNT)");

	private java.util.Iterator<ResultRow> s_it = null;

	/**
	 * Passes true as the second executeStatement argument, where SelectAllAccounts passes false;
	 * getOneRow gives null for an empty table.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
		SelectAllAccountIdsFromAccount q = new SelectAllAccountIdsFromAccount();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return (ResultRow) q.nextRow();
	}
	
	/**
	 * The reset in finally keeps a failed query from leaving the migration executor in place on
	 * this thread.
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccountIdsFromAccount q = new SelectAllAccountIdsFromAccount();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			// reset back to the standard
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (ResultRow) q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException {
		java.util.List<ResultRow> v = getArrayList();
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
	}

	public static java.util.List<ResultRow> getArrayList() throws PersistenceException {
		SelectAllAccountIdsFromAccount q = new SelectAllAccountIdsFromAccount();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccountIdsFromAccount q = new SelectAllAccountIdsFromAccount();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			// reset back to the standard
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	} 
  	
	protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
		/* No parameters for this SQL statement */
	}

	/**
	 * Opens an iterator on getResults the first time, then returns one row per call and null after
	 * the last.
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
