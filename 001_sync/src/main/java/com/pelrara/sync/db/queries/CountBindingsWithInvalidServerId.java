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
 * Counts bind rows whose SERVER_ID matches no LID in ts_global. The query always yields exactly
 * one row, so getOneRow gives the count and the list forms hold a single element.
 */
final public class CountBindingsWithInvalidServerId 
extends AbstractListSelectStatement<CountBindingsWithInvalidServerId.ResultRow>
{ 
	/**
	 * DB2 form. "WITH UR" reads uncommitted rows, so the count may include rows from transactions
	 * not yet committed.
	 */
	final private static String s_SQLDB2 = 
        "SELECT COUNT(*)"
        + "FROM bind  B WHERE NOT EXISTS("
        +    "SELECT 1 "
        +    "FROM ts_global  HB "
        +    "WHERE B.SERVER_ID=HB.LID)"
        +     "WITH UR " ;
	/**
	 * SQL Server form. NOLOCK on the outer table gives the same uncommitted read in place of a
	 * trailing WITH UR clause.
	 */
	final private static String s_SQLServer = 
        "SELECT COUNT(*)"
        + "FROM bind  B WITH (NOLOCK) WHERE NOT EXISTS("
        +    "SELECT 1 "
        +    "FROM ts_global  HB "
        +    "WHERE B.SERVER_ID=HB.LID)" ;
	final private static String s_SQLCloudscape = 
        "SELECT COUNT(*)"
        + "FROM bind  B WHERE NOT EXISTS("
        +    "SELECT 1 "
        +    "FROM ts_global  HB "
        +    "WHERE B.SERVER_ID=HB.LID)"
            +     "WITH UR " ;

    final private static String s_MySQL=
            "SELECT COUNT(*)"
                    + "FROM bind  B WHERE NOT EXISTS("
                    +    "SELECT 1 "
                    +    "FROM ts_global  HB "
                    +    "WHERE B.SERVER_ID=HB.LID)" ;
	/**
	 * The same query in the annotated template form, passed to getTableNameFromSQL. It must be
	 * kept in step with the dialect strings above when either is edited.
	 */
	final private static String tableName = 
	SqlCalendarUtils.getTableNameFromSQL
	("select count(*)" 
	+ "from @tab(BIND;b)@sql(WITH)@sql((NOLOCK))" 
	+ "where not exists("
	+ "select 1 "
	+ "from @tab(TS_GLOBAL;hb)"
	+ "where b.server_id=hb.LID)"
	+"@notsql(WITH UR)" );


	final public String getSqlString()
	{
        // SQL Server and MySQL are checked first; anything else falls to the Cloudscape or DB2
        // text, which are identical here.
        if ( isSQLServer() )
            return s_SQLServer ;
        else if ( isMySQL() )
            return s_MySQL ;
        else
            return isCloudscape() ? s_SQLCloudscape: s_SQLDB2 ;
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
			// Shallow copy; the only field is a primitive, so the copy shares nothing with the
			// original.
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

	/////////////////////////////////////
	/// buildResultRowObject
	///  ----------------------------
	final protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
	{
		// Column 1 is the lone COUNT(*) value. A null result set gives a null row, not a zero
		// count.
		ResultRow rrow = new ResultRow();
		if ( null == rs )
			return null;
		rrow.count = rs.getInt(1);
		return rrow;
	}

	//////////////////////////////
	////// ctor
	//////----------------------
	/**
	 * No-arg constructor
	 */
	public CountBindingsWithInvalidServerId() { super (); } 

	/////////////////////////////
	////// getOneRow()
	//////---------------------
	/**
	 * Gets the first row from the <em>SlectStatement</em> object.
	 * @return the ResultRow object
	 * @throws PersistenceException
	 */
	public final static ResultRow getOneRow() throws  PersistenceException {
		CountBindingsWithInvalidServerId q = 
			new CountBindingsWithInvalidServerId();
		// The second argument is false on every path in these classes; autocommit comes from
		// configuration.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/////////////////////////////
	////// getOneRowEnterpriseMigration()
	//////-----------------------------
	public final static ResultRow getOneRowEnterpriseMigration() throws  PersistenceException {
		// The executor is installed per thread before the statement is created, and the finally
		// block resets it even when execution throws, so later queries on this thread use the
		// default executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountBindingsWithInvalidServerId q = 
			new CountBindingsWithInvalidServerId();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/////////////////////////////
	//////   getArray
	//////---------------------
	/**
	 * Gets the results of the query into an array.
	 * For larger result set objects, consider using getArrayList, 
	 * which will allow those results to stay in list form.
	 * @return the array of rows
	 * @throws PersistenceException
	 */
	final public static ResultRow[] getArray() throws  PersistenceException {
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	/////////////////////////////
	//////   getArrayList
	//////---------------------
	/**
	 * Gets the results of the query into an ArrayList for easy iteration.
	 * @return the array list of rows
	 * @throws PersistenceException
	 */
	final public static List<ResultRow> getArrayList() throws  PersistenceException {
		CountBindingsWithInvalidServerId q = 
			new CountBindingsWithInvalidServerId();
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
	//////   getArrayListEnterpriseMigration
	//////---------------------
	final public static List<ResultRow> getArrayListEnterpriseMigration() throws  PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountBindingsWithInvalidServerId q = 
			new CountBindingsWithInvalidServerId();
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
		// The iterator is built lazily on first call and kept, so repeated calls walk the one
		// result list. Calling before executeStatement depends on what getResults returns then.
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
