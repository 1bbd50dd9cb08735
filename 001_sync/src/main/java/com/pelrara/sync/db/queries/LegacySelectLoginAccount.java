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
 * Specialized form of the AbstractListSelectStatment. This satement <br>
 * is to be used when a query that returns zero or more rows with <br>
 * multiple columns is required. <br>
 * <u><b>Statement Name:</b></u><br>
 * SelectLoginAccount <br>
 * <u><b>Tables Accessed:</b></u><br>
 * ACCOUNT <br>
 * <u><b>Statement Description:</b></u><br>
 * Return ACCOUNT_ID and LOGIN_NAME_HASH for an account for a given LOGIN_NAME. <br>
 */
public final class LegacySelectLoginAccount extends AbstractListSelectStatement<LegacySelectLoginAccount.ResultRow>
{
	// Strings for the statement
	
	/** The SQL string */
	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME_HASH FROM account WHERE LOGIN_NAME=?";
	/** The String containing the tables used in this SQL statement */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select account_id,login_name_hash from @tab(account)where login_name=?" );

	public String getSqlString()  { return s_SQL; }
	
	

	
	/**
	 * A class used to house the results returned from this query.  It 
	 * contains only public member variables.
	 */
	public static final class ResultRow implements Cloneable
	{
		/** 
		 * ACCOUNT_ID <br>
		 */
		public long accountId;
		/** 
		 * LOGIN_NAME_HASH <br>
		 */
		public long loginNameHash;
		

		/**
		 * toString() implementation for testing
		 * @return contents of the ResultRow object.
		 */
		public String toString() {
			return "accountId=" + accountId + '\n' + "loginNameHash=" + loginNameHash; 
		}
		
		// box it up for ease of use
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so the catch cannot be reached and the copy is a
				// shallow field copy of two longs.
				return (ResultRow) clone();
			} catch (CloneNotSupportedException e) {return null;}	// should never happen
		}
	}
	

	/**
	 * A new row is built before the null check, so a null ResultSet simply yields null and the row
	 * is dropped. Columns are read by position, so 1 and 2 must stay in step with the order of the
	 * SELECT list.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();   
		if (null == rs) {return null;}                         
		rrow.accountId = rs.getLong(1);                      
		rrow.loginNameHash = rs.getLong(2);                      
		return rrow;                                    
	}

	

	/**
	 * Returns one row from the result set.
	 * @param loginName The parameter 'LOGIN_NAME' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'loginName'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static ResultRow getOneRow( final String loginName ) throws PersistenceException
	{
		// Only the first row is returned; any further rows for the same login name are silently
		// ignored.
		LegacySelectLoginAccount q = new LegacySelectLoginAccount(loginName);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	
	/**
	 * This method is for use during enterprise migration.
	 * Returns one row from the result set.
	 * @param loginName The parameter 'LOGIN_NAME' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'loginName'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration( final String loginName ) throws PersistenceException
	{
	    // set stmt exec to special executer that uses database for enterprise migration
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The executor is switched on this thread before the statement is built and run, and the
		// finally block restores it even if execution throws, so later statements on the thread do
		// not use the migration database.
		LegacySelectLoginAccount q = new LegacySelectLoginAccount(loginName);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// reset stmt executor in threadlocal storage
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The results were already fetched while the migration executor was active, so reading
		// them after the reset still returns migration data.
		return q.nextRow();
	}

	public static ResultRow[] getArray( final String loginName ) throws PersistenceException
	{
		// The empty-array argument is sized from the list, so toArray fills it directly; an empty
		// result gives a zero-length array, not null.
		List<ResultRow> v = getArrayList( loginName );
		return v.toArray(new ResultRow[v.size()]);
	}
	
	
	public static List<ResultRow> getArrayList( final String loginName ) throws PersistenceException
	{
		LegacySelectLoginAccount q = new LegacySelectLoginAccount(loginName);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	
	/**
	 * This method is for use during enterprise migration.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration( final String loginName ) throws PersistenceException
	{
	    // set stmt exec to special executer that uses database for enterprise migration
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		LegacySelectLoginAccount q = new LegacySelectLoginAccount(loginName);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// reset stmt executor in threadlocal storage
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	
	/** This iterator is used in the nextRow method */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Constructor
	 * @param loginName Constructor for this SQL statement.
	 */
	public LegacySelectLoginAccount(final String loginName)
	{
		m_loginName = loginName;
	}
	/** The private statement var. required to be set to the above required param */
	private final String m_loginName;

	/** @see com.pelrara.sync.db.AbstractListSelectStatement#setParameters(PreparedStatement) */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binds the single placeholder in s_SQL; a null login name is passed through unchanged to
		// the driver.
		statement.setString( 1, m_loginName );
	}

	/**
	 * Uses an internal iterator to return the next row in the query's result set.
	 * @return The next row in the query's result set. Will be 'null' if no more rows exist.
	 */
	public ResultRow nextRow() { 
		// The iterator is created lazily over the cached results, so each call advances one row
		// and returns null once the rows run out; it starts over only on a new instance.
		if ( s_it == null ) {
			s_it = this.getResults().iterator();
		}
		if ( !s_it.hasNext() ) { return null; }
		
		return s_it.next();
	
	}

}
