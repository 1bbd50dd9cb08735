package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The "nls" suppression covers the literal SQL and the field labels in toString.
 */
@SuppressWarnings({ "nls", "serial" })
public final class SelectAllInvMap extends AbstractListSelectStatement<SelectAllInvMap.ResultRow> {
	// The base statement runs this SQL, so the two selected columns must match the reads in
	// buildResultRowObject.
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * The SQL statement used to generate the result set.
	 */
	private static final String s_SQL =
		"SELECT DEVUID,SERVERUID FROM inv_map WHERE TS_ACCOUNT_ID=?";

	/**
	 * Table name parsed from the SQL statement.
	 */
	private static final String tableName =
			SqlCalendarUtils.getTableNameFromSQL ("select devuid,serveruid from @tab(inv_map)" +
                               "where ts_account_id=?");

	/**
	 * Our iterator pointing to the next element in our results.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Constructor parameters
	 */
	private final long m_accountid;


	/**
	 * A result row object to return data for each row of the
	 * resultset from this statement.
	 */
	public static final class ResultRow implements Cloneable {
		/** Field definition matching database schema */
		public String devuid;
		/** Field definition matching database schema */
		public String serveruid;

		/**
		 * Constructor
		 */
		public ResultRow () {
		}

		/**
           * {@inheritDoc}
           * Format this ResultRow object into a debug string.
		 *
		 * @see Object#toString()
		 */
		@Override
		public String toString() {
			// Produces the two uid values on separate lines.
			return
						"devuid=" + devuid + "\n" +
						"serveruid=" + serveruid;
		}

		/**
		 * Clone this ResultRow object.
		 * @return ResultRow clone
		 */
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so this produces a field-by-field copy with both
				// Strings shared.
				return (ResultRow)this.clone();
			}
			catch (CloneNotSupportedException e) {
				// Object.clone declares this checked exception, so the catch is needed to compile.
				// It is not reached while ResultRow implements Cloneable.
				return null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractListSelectStatement#buildResultRowObject(java.sql.ResultSet)
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		final ResultRow rrow = new ResultRow();
		// A null result set yields a null row instead of an exception.
		if (null == rs) {
			return null;
		}
		// Index 1 is DEVUID and index 2 is SERVERUID, following the SELECT list.
		rrow.devuid = rs.getString (1);
		rrow.serveruid = rs.getString (2);
		return rrow;
	}

	/**
	 * Execute the select statement and return the first result row.
	 * @param accountid long SQL WHERE clause parameter
	 * @return ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow getOneRow (long accountid)
			throws PersistenceException {
		final SelectAllInvMap q = new SelectAllInvMap (accountid);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
		                    false);
		// Only the first mapping for the account is returned, or null when the account has none.
		return q.nextRow ();
	}

	/**
	 * Execute the select statement and return the first result row.
	 * @param accountid long SQL WHERE clause parameter
	 * @return ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow getOneRowEnterpriseMigration (long accountid)
			throws PersistenceException {
		// The migration executer stays the thread default until the finally block below restores
		// it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllInvMap q = new SelectAllInvMap (accountid);
		try {
			q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
	                false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The first row is read after the thread default has been restored.
		return q.nextRow ();
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * array.
	 * @param accountid long SQL WHERE clause parameter
	 * @return array of ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow[] getArray (long accountid)
			throws PersistenceException {
		final List<ResultRow> v = getArrayList (accountid);
		// No mappings gives a zero-length array, not null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * ArrayList.
	 * @param accountid long SQL WHERE clause parameter
	 * @return ArrayList of ResultRow objects.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static List<ResultRow> getArrayList (long accountid)
			throws PersistenceException {
		final SelectAllInvMap q = new SelectAllInvMap (accountid);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		// Each call builds a fresh statement bound to this account id.
		return q.getResults ();
	}

	/**
	 * Execute this select statement.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public void execute () throws PersistenceException {
		// Auto-commit comes from configuration, as in every execute path of this class.
		this.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
	                                 false);
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * ArrayList.
	 * @param accountid long SQL WHERE clause parameter
	 * @return ArrayList of ResultRow objects.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration (long accountid)
			throws PersistenceException {
		// A new migration executer is created per call and replaced in finally, even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllInvMap q = new SelectAllInvMap (accountid);
		try {
			q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults ();
	}

	
	/**
	 * Constructor
	 */
	public SelectAllInvMap (long accountid) {
		m_accountid = accountid;
	}

	/**
	 * Set the parameters of the PreparedStatement from the instance variables.
	 * @param statement  The PreparedStatement to be executed.
	 * @throws SQLException thrown if JDBC error occurs
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Binds the only placeholder, TS_ACCOUNT_ID=?.
		statement.setLong (1, m_accountid);
	}

	/**
	 * Return the next ResultRow
	 *
	 * @return the next ResultRow in the ResultSet, or null if no more rows
	 */
	public ResultRow nextRow () {
		// The iterator is created on the first call, so successive calls on one instance walk the
		// rows in order.
		if (s_it == null) {
			s_it = this.getResults ().iterator ();
		}
		if (!s_it.hasNext ()) {
			return null;
		}
		return s_it.next ();
	}

}
