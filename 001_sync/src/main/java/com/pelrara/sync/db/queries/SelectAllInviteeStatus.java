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

@SuppressWarnings({ "nls", "serial" })
public final class SelectAllInviteeStatus extends AbstractListSelectStatement<SelectAllInviteeStatus.ResultRow> {
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * The SQL statement used to generate the result set.
	 */
	private static final String s_SQL =
		"SELECT APPT_UNID,STATUS,PURGE_DATE FROM invitee_status ";

	/**
	 * Table name parsed from the SQL statement.
	 */
	private static final String tableName =
			SqlCalendarUtils.getTableNameFromSQL ("select APPT_UNID,STATUS,PURGE_DATE from @tab(invitee_status)");

	/**
	 * Our iterator pointing to the next element in our results.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * A result row object to return data for each row of the
	 * resultset from this statement.
	 */
	public static final class ResultRow implements Cloneable {
		/** Field definition matching database schema */
		public String apptUNID;
		/** Field definition matching database schema */
		public byte[] status;
		/** Field definition matching database schema */
		public long purgeDate;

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
			// The status bytes print as an array reference, not their contents, because arrays
			// inherit Object.toString.
			return
						"apptUNID=" + apptUNID + "\n" +
						"status=" + status + "\n" +
						"purgeDate=" + purgeDate;
		}

		/**
		 * Clone this ResultRow object.
		 * @return ResultRow clone
		 */
		public ResultRow copy() {
			try {
				// The copy shares the same status byte array as the original. Changing its bytes
				// through one row changes the other.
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
		// Index 1 is APPT_UNID, index 2 is STATUS and index 3 is PURGE_DATE, following the SELECT
		// list.
		rrow.apptUNID = rs.getString (1);
		// STATUS is read as raw bytes, and a SQL NULL gives a null array.
		rrow.status = rs.getBytes (2);
		rrow.purgeDate = rs.getLong (3);
		return rrow;
	}

	/**
	 * Execute the select statement and return the first result row.
	 *
	 * @return ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow getOneRow ()
			throws PersistenceException {
		// The SQL has no WHERE clause, so this reads the whole table and returns only the first
		// row, or null when the table is empty.
		final SelectAllInviteeStatus q = new SelectAllInviteeStatus ();
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
		                    false);
		return q.nextRow ();
	}

	/**
	 * Execute the select statement and return the first result row.
	 *
	 * @return ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow getOneRowEnterpriseMigration ()
			throws PersistenceException {
		// The migration executer stays the thread default until the finally block below restores
		// it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllInviteeStatus q = new SelectAllInviteeStatus ();
		try {
			q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
		                    false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow ();
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * array.
	 *
	 * @return array of ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow[] getArray ()
			throws PersistenceException {
		final List<ResultRow> v = getArrayList ();
		// An empty table gives a zero-length array, not null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * ArrayList.
	 *
	 * @return ArrayList of ResultRow objects.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static List<ResultRow> getArrayList ()
			throws PersistenceException {
		// With no placeholders, setParameters binds nothing and every row of the table is
		// returned.
		final SelectAllInviteeStatus q = new SelectAllInviteeStatus ();
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		return q.getResults ();
	}

	/**
	 * Execute this select statement.
	 *
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public void execute () throws PersistenceException {
		this.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
	                                 false);
	}

	
	/**
	 * Execute the select statement and return the result ResultRows in an
	 * ArrayList.
	 *
	 * @return ArrayList of ResultRow objects.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration ()
			throws PersistenceException {
		// A new migration executer is created per call and replaced in finally, even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllInviteeStatus q = new SelectAllInviteeStatus ();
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
	public SelectAllInviteeStatus () {
	}

	/**
	 * Set the parameters of the PreparedStatement from the instance variables.
	 * @param statement  The PreparedStatement to be executed.
	 * @throws SQLException thrown if JDBC error occurs
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

	/**
	 * Return the next ResultRow
	 *
	 * @return the next ResultRow in the ResultSet, or null if no more rows
	 */
	public ResultRow nextRow () {
		// The iterator is created on the first call, so successive calls on one instance walk the
		// whole table in order.
		if (s_it == null) {
			s_it = this.getResults ().iterator ();
		}
		// Once the rows are used up, this and every later call return null.
		if (!s_it.hasNext ()) {
			return null;
		}
		return s_it.next ();
	}

}
