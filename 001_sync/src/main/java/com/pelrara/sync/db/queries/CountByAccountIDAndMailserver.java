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
 * Counts replicas rows for one account id on one mail server.
 */
final public class CountByAccountIDAndMailserver 
extends AbstractListSelectStatement<CountByAccountIDAndMailserver.ResultRow>
{ 
	/**
	 * Both values are bound by setParameters in the order of the placeholders, ACCOUNT_ID as
	 * position 1 and FMAILSERVER as position 2.
	 */
	final private static String s_SQL = 
        "SELECT COUNT(*)"
        + "FROM replicas WHERE ACCOUNT_ID=? AND FMAILSERVER=?" ;
	/**
	 * Template form of the same query, used only to derive the table name. It must be kept in step
	 * with s_SQL.
	 */
	final private static String tableName = 
	SqlCalendarUtils.getTableNameFromSQL
	("select count(*)from @tab(REPLICAS)where ACCOUNT_ID=? and FMAILSERVER=?" );


	/**
	 * One text serves every database, because this query uses no locking hint.
	 */
	final public String getSqlString()
	{
		return s_SQL ;
	}

	/////////////////////////
	/**
	 * This is the object returned by the statement
	 */
	final public static class ResultRow implements Cloneable
	{
		public int count;

		/// toString
		///  ----------------------------
		public String toString()
		{
			return "count="  + (count)  ;
		}

		/// clone
		///  ----------------------------
		public ResultRow copy()
		{ 
			try { 
				return (ResultRow) clone();	} 
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
		
	}

	///////////////////////////
	/// Private Fields
	// -------------------------------------------
	private Iterator<ResultRow> s_it = null;
	/**
	 * Both parameters are fixed at construction, so an instance always counts for the same pair.
	 */
	private final long m_ACCOUNTID;
	private final String m_fmailserver;

	/////////////////////////////////////
	/// buildResultRowObject
	///  ----------------------------
	final protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if ( null == rs )
			return null;
		// COUNT(*) read as int here; a count above Integer.MAX_VALUE would not fit.
		rrow.count = rs.getInt(1);
		return rrow;
	}

	//////////////////////////////
	////// ctor
	//////----------------------
	/** Constructor accepts:
	 * @param ACCOUNTID
	 * @param fmailserver
	 */
	public CountByAccountIDAndMailserver(long ACCOUNTID,
	                                     String fmailserver ) 
	{
		// setParameters reads these fields, so they must be assigned before the statement runs.
		super (); 
		m_ACCOUNTID = ACCOUNTID;
		m_fmailserver = fmailserver;
	}

	/////////////////////////////
	////// getOneRow(long,String)
	//////---------------------
	/**
	 * Gets the first row from the <em>SlectStatement</em> object.
	 * @param ACCOUNTID
	 * @param fmailserver
	 * @return the ResultRow object
	 * @throws PersistenceException
	 */
	public final static ResultRow getOneRow(long ACCOUNTID,
	                                        String fmailserver ) throws  PersistenceException {
		CountByAccountIDAndMailserver q = 
			new CountByAccountIDAndMailserver(ACCOUNTID,fmailserver);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/////////////////////////////
	////// getOneRowEnterpriseMigration(long,String)
	//////-----------------------------
	public final static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID,
	                                               			   String fmailserver ) throws  PersistenceException {
		// Sets the thread's executor for this call only. The finally block restores the default
		// even on failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountByAccountIDAndMailserver q = 
			new CountByAccountIDAndMailserver(ACCOUNTID,fmailserver);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/////////////////////////////
	//////   getArray(long,String)
	//////---------------------
	/**
	 * Gets the results of the query into an array.
	 * For larger result set objects, consider using getArrayList, 
	 * which will allow those results to stay in list form.
	 * @param ACCOUNTID
	 * @param fmailserver
	 * @return the array of rows
	 * @throws PersistenceException
	 */
	final public static ResultRow[] getArray(long ACCOUNTID,
	                                         String fmailserver ) throws  PersistenceException {
		List<ResultRow> v = getArrayList(ACCOUNTID,fmailserver);
		return v.toArray(new ResultRow[v.size()]);
	}

	/////////////////////////////
	//////   getArrayList(long,String)
	//////---------------------
	/**
	 * Gets the results of the query into an ArrayList for easy iteration.
	 * @param ACCOUNTID
	 * @param fmailserver
	 * @return the array list of rows
	 * @throws PersistenceException
	 */
	final public static List<ResultRow> getArrayList(long ACCOUNTID,
	                                                 String fmailserver ) throws  PersistenceException {
		CountByAccountIDAndMailserver q = 
			new CountByAccountIDAndMailserver(ACCOUNTID,fmailserver);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}


	/////////////////////////////
	//////   execute()
	//////---------------------
	/**
	 * Execute and forget about handing back the results. 
	 * @throws PersistenceException
	 */
	final public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}


	/////////////////////////////
	//////   getArrayListEnterpriseMigration(long,String)
	//////---------------------
	final public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID,
	                                                                    String fmailserver ) throws  PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountByAccountIDAndMailserver q = 
			new CountByAccountIDAndMailserver(ACCOUNTID,fmailserver);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


	//////////////////////////////////////
	////// setParameters(PreparedStatement)
	//////----------------------------
	final protected void setParameters(PreparedStatement ps) throws SQLException
	{
		// Position 2 is bound with setString; a null mail server binds SQL NULL, and
		// FMAILSERVER=NULL matches no row, so the count is 0.
		ps.setLong(1, m_ACCOUNTID);
		ps.setString(2, m_fmailserver);
	}




	/////////////////////////////
	////// nextRow
	//////---------------------
	/**
	 * Gets the next row in the return set. 
	 * Each call will return the next row until the end of the return set, 
	 * which will cause this method to return null
	 * @return Returns the next ResultRow in the return set
	 */
	public ResultRow nextRow()
	{
		// Created once per instance, so nextRow returns the single count row and then null.
		if (s_it == null)
		{
			s_it = this.getResults().iterator();
		}
		if (!s_it.hasNext())
			return null;
		else
		{
			return s_it.next();
		}
	}


}
