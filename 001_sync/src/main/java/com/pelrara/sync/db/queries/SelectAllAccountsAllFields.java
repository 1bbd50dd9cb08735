/*
 * Loads all seven columns of every row in the account table, from ACCOUNT_ID through FLAGS, into
 * ResultRow objects. The query takes no parameters; buildResultRowObject copies the columns by
 * position, the base class collects the rows, and nextRow steps through them. The static helpers
 * execute a fresh instance and return the first row, a list or an array. The EnterpriseMigration
 * helpers run under a thread-default statement executor that is restored in finally.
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

public final class SelectAllAccountsAllFields extends AbstractListSelectStatement<SelectAllAccountsAllFields.ResultRow> {

	/**
	 * Plain holder for one account row; toString prints one field per line, and copy makes a
	 * shallow clone.
	 */
	public static final class ResultRow implements Cloneable {
		public long accountId;
		public String loginName;
		public long loginNameHash;
		public long lastTimeLogin;
		public long failedLogin;
		public String replicaId;
		public long flags;

		public String toString() {
			return "accountId=" + this.accountId + "\nloginName=" + this.loginName + "\nloginNameHash=" + this.loginNameHash + "\nlastTimeLogin=" + this.lastTimeLogin + "\nfailedLogin=" + this.failedLogin + "\nreplicaId=" + this.replicaId + "\nflags=" + this.flags;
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
	 * Positions 1 to 7 follow the SELECT list order, so adding or moving a column means updating
	 * both. A NULL numeric column reads as 0 through getLong, and a NULL string column reads as
	 * null.
	 */
	protected ResultRow buildResultRowObject(ResultSet resultSetI) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == resultSetI) {
			return null;
		}

		rrow.accountId = resultSetI.getLong(1);
		rrow.loginName = resultSetI.getString(2);
		rrow.loginNameHash = resultSetI.getLong(3);
		rrow.lastTimeLogin = resultSetI.getLong(4);
		rrow.failedLogin = resultSetI.getLong(5);
		rrow.replicaId = resultSetI.getString(6);
		rrow.flags = resultSetI.getLong(7);
		return rrow;
	}

	/**
	 * Reads the full table with no ORDER BY, so the rows come back in whatever order the database
	 * returns.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account ";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select account_id,login_name,login_name_hash,last_time_login,failed_login,replica_id,flags from @tab(account)");

	private java.util.Iterator<ResultRow> s_it = null;

	public static ResultRow getOneRow() throws PersistenceException {
		SelectAllAccountsAllFields q = new SelectAllAccountsAllFields();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return (ResultRow) q.nextRow();
	}
	
	/**
	 * Setting the executor before running and resetting it in finally limits it to this one
	 * execution on this thread, even when the query throws.
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccountsAllFields q = new SelectAllAccountsAllFields();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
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
		SelectAllAccountsAllFields q = new SelectAllAccountsAllFields();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Same pattern as the single-row variant, but the full list is returned after the executor has
	 * been reset.
	 */
	public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllAccountsAllFields q = new SelectAllAccountsAllFields();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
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
	 * The first call builds the iterator from getResults; null means there are no more rows.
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
