/*
 * Looks up rows of the users table whose USERNAME equals a given string and turns each row into a
 * ResultRow holding seven public fields, read by column position. Static helpers build a query,
 * run it through the inherited executeStatement and return the first row, a list or an array. The
 * MoveManager and EnterpriseMigration variants first install a thread-default StatementExecuter
 * and restore the default in a finally block, so the swap stays on the calling thread. Each helper
 * runs executeStatement before it reads results through nextRow or getResults.
 */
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

public final class MoveSelectUserWithUserName extends AbstractListSelectStatement<MoveSelectUserWithUserName.ResultRow> {

	/**
	 * One users row; the fields appear in the same order as the columns of s_SQL.
	 */
	public static final class ResultRow implements Cloneable {
		public String user_name;
		public long account_id;
		public long orgid;
		public String full_name;
		public int ustate;
		public String fmail_server;
		public String fmail_file;


		@Override
		public String toString() {
			return "user_name=" + user_name +
					'\n' +
					"account_id=" + account_id +
					'\n' +
					"orgid=" + orgid +
					'\n' +
					"full_name=" + full_name +
					'\n' +
					"ustate=" + ustate +
					'\n' +
					"fmail_server=" + fmail_server +
					'\n' +
					"fmail_file=" + fmail_file;
		}

		/**
		 * Object.clone gives a shallow field copy, so the String fields are shared with the
		 * source, which is harmless because strings are immutable.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) clone();
			}
			catch( CloneNotSupportedException e ) {
				// should NOT happen
				return null;
			}
		}
	}


	/**
	 * Columns are read by index 1 to 7, in the order of the SELECT list in s_SQL, so reordering or
	 * adding columns there shifts every field read here.
	 */
	protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException {
		ResultRow rrow = new ResultRow();

		// A null ResultSet yields null, and the row allocated above is discarded.
		if( null == rs ) {
			return null;
		}

		rrow.user_name = rs.getString( 1 );
		rrow.account_id = rs.getLong( 2 );
		rrow.orgid = rs.getLong( 3 );
		rrow.full_name = rs.getString( 4 );
		rrow.ustate = rs.getInt( 5 );
		rrow.fmail_server = rs.getString( 6 );
		rrow.fmail_file = rs.getString( 7 );

		return rrow;
	}

	/**
	 * Returns the first matching row, or null when no user has that name.
	 */
	public static ResultRow getOneRow( String inputUserName ) throws PersistenceException {
		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );
		// Commit behaviour follows the NTS_DB_AUTO_COMMIT setting.
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		return q.nextRow();
	}

	public static ResultRow[] getArray( String inputUserName ) throws PersistenceException {
		List<ResultRow> v = getArrayList( inputUserName );
		// The array is sized from the list, so an empty result gives an empty array, not null.
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList( String inputUserName ) throws PersistenceException {
		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
	}

	public void executeMoveManager() throws PersistenceException {
		try {
			// Set local thread ThreadLocalStatementExecuter to MoveManager
			StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

			// Passes true where the plain variants pass the NTS_DB_AUTO_COMMIT setting.
			executeStatement( true, false );
		}
		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static ResultRow[] getArrayMoveManager( String inputUserName ) throws PersistenceException {
		List<ResultRow> v;
		try {
			// Set local thread ThreadLocalStatementExecuter to MoveManager
			StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

			// The MoveManager executor is still installed while getArrayList runs, so the nested
			// query uses it; the finally block resets it even when the query throws.
			v = getArrayList( inputUserName );
		}
		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayListMoveManager( String inputUserName ) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to MoveManager
		StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		// Results are read after the thread default has been reset.
		return q.getResults();
	}

	public static ResultRow getOneRowMoveManager( String inputUserName ) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to MoveManager
		StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.nextRow();
	}

	public void executeEnterpriseMigration() throws PersistenceException {
		try {
			// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

			executeStatement( true, false );
		}
		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static ResultRow[] getArrayEnterpriseMigration( String inputUserName ) throws PersistenceException {
		List<ResultRow> v;
		try {
			// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

			v = getArrayList( inputUserName );
		}
		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayListEnterpriseMigration( String inputUserName ) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

	public static ResultRow getOneRowEnterpriseMigration( String inputUserName ) throws PersistenceException {
		// Set local thread ThreadLocalStatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MoveSelectUserWithUserName q = new MoveSelectUserWithUserName( inputUserName );

		try {
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.nextRow();
	}

	/**
	 * A single placeholder, bound to the user name in setParameters.
	 */
	private static final String s_SQL =
			"SELECT USERNAME,ACCOUNT_ID,ORGID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE FROM users WHERE USERNAME=?";

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * Per-instance iterator, created on the first nextRow call and shared by later calls on the
	 * same query object.
	 */
	private Iterator<ResultRow> s_it = null;

	private final String m_inputUserName;

	public MoveSelectUserWithUserName( String inputUserName ) {
		m_inputUserName = inputUserName;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString( 1, m_inputUserName );
	}

	/**
	 * With two matching rows, successive calls return the first row, the second row, then null on
	 * every later call.
	 */
	public ResultRow nextRow() {
		// walk through the results one row per call, null once exhausted
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}
}
