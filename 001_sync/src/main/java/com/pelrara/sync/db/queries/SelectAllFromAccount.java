package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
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
public final class SelectAllFromAccount extends AbstractListSelectStatement<SelectAllFromAccount.ResultRow> {
	// The base statement runs whatever SQL this returns, so the column order in s_SQL must match
	// buildResultRowObject.
	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * The SQL statement used to generate the result set.
	 */
	private static final String s_SQL =
		"SELECT ACCOUNT_ID,"
			+ "LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,"
			+ "REPLICA_ID,FLAGS "
			+ "FROM account WHERE LOGIN_NAME=?";

	/**
	 * Our iterator pointing to the next element in our results.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Constructor parameters
	 */
	private final String m_loginName;


	/**
	 * A result row object to return data for each row of the
	 * resultset from this statement.
	 */
	public static final class ResultRow implements Cloneable {
		/** Field definition matching database schema */
		public long retAccountId;
		/** Field definition matching database schema */
		public String loginName;
		/** Field definition matching database schema */
		public long loginHash;
		/** Field definition matching database schema */
		public long lastLogin;
		/** Field definition matching database schema */
		public long failedLogin;
		/** Field definition matching database schema */
		public String replicaID;
		/** Field definition matching database schema */
		public long flags;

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
			// Produces one "name=value" pair per line, in the same order as the selected columns.
			return
						"retAccountId=" + retAccountId + "\n" +
						"loginName=" + loginName + "\n" +
						"loginHash=" + loginHash + "\n" +
						"lastLogin=" + lastLogin + "\n" +
						"failedLogin=" + failedLogin + "\n" +
						"replicaID=" + replicaID + "\n" +
						"flags=" + flags;
		}

		/**
		 * Clone this ResultRow object.
		 * @return ResultRow clone
		 */
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so this produces a field-by-field copy. The
				// String fields are shared between the two rows, which is harmless because strings
				// are immutable.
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
		// The indexes 1 to 7 follow the SELECT list: ACCOUNT_ID, LOGIN_NAME, LOGIN_NAME_HASH,
		// LAST_TIME_LOGIN, FAILED_LOGIN, REPLICA_ID, FLAGS. Reordering either the SQL or these
		// reads without the other silently shifts values between fields.
		rrow.retAccountId = rs.getLong (1);
		rrow.loginName = rs.getString (2);
		rrow.loginHash = rs.getLong (3);
		rrow.lastLogin = rs.getLong (4);
		rrow.failedLogin = rs.getLong (5);
		rrow.replicaID = rs.getString (6);
		rrow.flags = rs.getLong (7);
		return rrow;
	}

	/**
	 * Execute the select statement and return the first result row.
	 * @param loginName String SQL WHERE clause parameter
	 * @return ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow getOneRow (String loginName)
			throws PersistenceException {
		final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
		                    false);
		// Returns only the first matching row and ignores any others. Returns null when no account
		// has this login name.
		return q.nextRow ();
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * array.
	 * @param loginName String SQL WHERE clause parameter
	 * @return array of ResultRow
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static ResultRow[] getArray (String loginName)
			throws PersistenceException {
		final List<ResultRow> v = getArrayList (loginName);
		// The array is sized from the list, so no matching rows gives a zero-length array, not
		// null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute the select statement and return the result ResultRows in an
	 * ArrayList.
	 * @param loginName String SQL WHERE clause parameter
	 * @return ArrayList of ResultRow objects.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public static List<ResultRow> getArrayList (String loginName)
			throws PersistenceException {
		final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
		q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		// Each call builds a fresh statement, so the returned rows belong only to this login name.
		return q.getResults ();
	}

	/**
	 * Execute this select statement.
	 * @throws PersistenceException thrown if JDBC error occurs
	 */
	public void execute () throws PersistenceException {
		// Auto-commit comes from configuration here, whereas the migration and move variants below
		// pass true.
		this.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (),
	                                 false);
	}


	  // Runs with auto-commit forced on, through the move-manager executer set as the thread
	  // default.
	  public void executeMoveManager() throws PersistenceException {
	    try {
	      StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
	      this.executeStatement( true,
	                                     false);
	    }
	    finally {
	      // Restoring the thread default in finally keeps later statements on this thread off the
	      // move-manager executer, even when execution throws.
	      StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	  }

	  // Reuses getArrayList while the move-manager executer is the thread default, so that query
	  // runs through it.
	  public static ResultRow[] getArrayMoveManager (String loginName)
	                throws PersistenceException {
	    final List<ResultRow> v;
	    try {
	      StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
	      v = getArrayList (loginName);
	    }
	    finally {
	      StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    // The list is converted to an array only after the thread default has been restored.
	    return v.toArray(new ResultRow[v.size()]);
	  }

	  public static List<ResultRow> getArrayListMoveManager (String loginName)
	           throws PersistenceException {
		  
		// The executer is installed before the statement is built. The finally block below
		// restores the default once execution ends.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

	    final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
	    try {
	      q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
	    } finally {
	      StatementExecuter.resetThreadDefaultStatementExecuter ();
	    }
	    // The rows are read after the thread default has been restored.
	    return q.getResults ();
	  }

	  public static ResultRow getOneRowMoveManager (String loginName)
	            throws PersistenceException {
		  
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

	    final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
	    try {
	      q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
	    } finally {
	      StatementExecuter.resetThreadDefaultStatementExecuter ();
	    }
	    // As with getOneRow, only the first row is returned, or null when nothing matches.
	    return q.nextRow ();
	  }	  
	  
	  public void executeEnterpriseMigration() throws PersistenceException {
		  try {
			  // A new migration executer is created on each call, while the move-manager variants
			  // share the one returned by getExecuter.
			  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			  this.executeStatement(true, false);
		  }
		  finally {
			  StatementExecuter.resetThreadDefaultStatementExecuter();
		  }
	  }

	  /**
	   * Execute the select statement and return the result ResultRows in an
	   * array.
	   * @param loginName String SQL WHERE clause parameter
	   * @return array of ResultRow
	   * @throws PersistenceException thrown if JDBC error occurs
	   */
	  public static ResultRow[] getArrayEnterpriseMigration (String loginName)
			  throws PersistenceException {
		  final List<ResultRow> v;
		  try {
			  // getArrayList runs while the migration executer is the thread default.
			  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			  v = getArrayList(loginName);
		  }
		  finally {
			  StatementExecuter.resetThreadDefaultStatementExecuter();
		  }
		  return v.toArray(new ResultRow[v.size()]);
	  }

	  /**
	   * Execute the select statement and return the result ResultRows in an
	   * ArrayList.
	   * @param loginName String SQL WHERE clause parameter
	   * @return ArrayList of ResultRow objects.
	   * @throws PersistenceException thrown if JDBC error occurs
	   */
	  public static List<ResultRow> getArrayListEnterpriseMigration (String loginName)
			  throws PersistenceException {
		  // Same pattern as the move-manager variant, using a new migration executer instead.
		  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		  final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
		  try {
			  q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		  }
		  finally {
			  StatementExecuter.resetThreadDefaultStatementExecuter();
		  }
		  return q.getResults ();
	  }
	  
	  /**
	   * Execute the select statement and return the first result row.
	   * @param loginName String SQL WHERE clause parameter
	   * @return ResultRow
	   * @throws PersistenceException thrown if JDBC error occurs
	   */
	  public static ResultRow getOneRowEnterpriseMigration (String loginName)
			  throws PersistenceException {
		  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		  final SelectAllFromAccount q = new SelectAllFromAccount (loginName);
		  try {
			  q.executeStatement (Configuration.NTS_DB_AUTO_COMMIT.getBoolean (), false);
		  }
		  finally {
			  StatementExecuter.resetThreadDefaultStatementExecuter();
		  }
		  return q.nextRow ();
	  }

	/**
	 * Constructor
	 */
	public SelectAllFromAccount (String loginName) {
		// The login name is kept as given and bound later in setParameters. A null value is passed
		// to the driver unchanged.
		m_loginName = loginName;
	}

	/**
	 * Set the parameters of the PreparedStatement from the instance variables.
	 * @param statement  The PreparedStatement to be executed.
	 * @throws SQLException thrown if JDBC error occurs
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Binds the only placeholder, LOGIN_NAME=?.
		statement.setString (1, m_loginName);
	}

	/**
	 * Return the next ResultRow
	 *
	 * @return the next ResultRow in the ResultSet, or null if no more rows
	 */
	public ResultRow nextRow () {
		// The iterator is created on the first call, so successive calls on one instance walk the
		// result rows in order. The statement must have run before the first call.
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
