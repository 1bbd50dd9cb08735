/*
 * Looks up SERVERUID values in the inv_map table for one account id and one DEVUID, and returns
 * each match as a ResultRow. The constructor stores the two keys, setParameters binds them to the
 * two placeholders in s_SQL, and the inherited executeStatement runs the query and builds rows
 * through buildResultRowObject. Static helpers create a new query per call and return the first
 * match, every match as a list, or every match as an array. The EnterpriseMigration forms run the
 * same lookup with the migration executer set for the current thread only during execution.
 */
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

public final class SelectInvMapByDevUID extends AbstractListSelectStatement<SelectInvMapByDevUID.ResultRow> {

	/** class ResultRow stores records returned by the execution of 
	 * SelectInvMapByDevUID.
	 */
	public static final class ResultRow  implements Cloneable
	{	
		public String serveruid;

		/** For easy debugging
		 */
		@Override
		public String toString()
		{
			return "serveruid="+serveruid;
		}

		public ResultRow copy()
		{
			try
			{
				// Object.clone succeeds because ResultRow is Cloneable, and it gives a shallow
				// copy that shares the serveruid String.
				return (ResultRow)clone();
			}
			catch( CloneNotSupportedException e )
			{
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
		
		ResultRow rrow = new ResultRow();
		if(null == rs)
		{
			return null;
		}
		// SERVERUID is the single selected column, so it is read from index 1.
		rrow.serveruid = rs.getString(1);
		return rrow;
	}
	
	/** Execute the SELECT statement and return first row.
	 * 
	 * @return   the first row or null
	 */
	public static ResultRow getOneRow(long accountid ,String devuid )
			throws PersistenceException {
		// Both keys go to the constructor, so the query object is fixed to one lookup and is not
		// reused.
		final SelectInvMapByDevUID q = new SelectInvMapByDevUID(accountid,devuid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountid ,String devuid )
			throws PersistenceException {
		// This is set before construction and reset in finally, so the change affects only this
		// execution on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectInvMapByDevUID q = new SelectInvMapByDevUID(accountid,devuid); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	
	public static ResultRow[] getArray(long accountid ,String devuid )
		throws PersistenceException {
		final List<ResultRow> v = getArrayList(accountid,devuid);
		// When no inv_map row matches both keys, the list is empty and so is the returned array.
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/** Execute the SELECT statement and return a list of ResultRow objects.
	 * 
	 * @return   list of all rows
	 */
	public static List<ResultRow> getArrayList(long accountid ,String devuid )
		throws PersistenceException {
		SelectInvMapByDevUID q = new SelectInvMapByDevUID(accountid,devuid); 
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
		
	public void execute() throws PersistenceException {
		// The second argument is false here, unlike the parameterless queries, and the static
		// helpers pass the same value.
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid ,String devuid )
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectInvMapByDevUID q = new SelectInvMapByDevUID(accountid,devuid); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * The keys are stored in final fields, so one instance always runs the same lookup.
	 */
	public SelectInvMapByDevUID( long accountid ,String devuid ) {
		m_accountid = accountid ;
		m_devuid = devuid ;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// Index 1 is TS_ACCOUNT_ID and index 2 is DEVUID, in the order of the placeholders in
		// s_SQL; getOneRow(42, "abc") binds 42 and then "abc".
		statement.setLong(1,m_accountid);
		statement.setString(2,m_devuid);
	}
	
	/** Returns String s_SQL
	 */
	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/** Returns the next row of the results, or null when none remain.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null) {
			// The iterator is taken from getResults on the first call and kept, so successive
			// calls walk the matches in order until null.
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
			return null;
		else
			return s_it.next();
	}
	
	/**
	 * Each query object has its own position, which is independent of other instances.
	 */
	private Iterator<ResultRow> s_it  = null;

	/** The SELECT statement.
	 */
	private static final String s_SQL = "SELECT SERVERUID FROM inv_map WHERE TS_ACCOUNT_ID=? AND DEVUID=?";

	private final long m_accountid ;
	private final String m_devuid ;
	

 	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("select serveruid from @tab(inv_map)where ts_account_id=? and devuid=?");
}
