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
 * Counts ts_gud_record_ex rows that have no ts_record_mapping row with the same account id and
 * record id. Both columns must match, so a row matching on only one of them still counts as an
 * orphan.
 */
final public class CountGudRecordExOrphans 
extends AbstractListSelectStatement<CountGudRecordExOrphans.ResultRow>
{ 
	/**
	 * DB2 form; WITH UR makes this an uncommitted read, so rows inserted by open transactions can
	 * change the count.
	 */
	final private static String s_SQLDB2 = 
        "SELECT COUNT(*)"
        + "FROM ts_gud_record_ex  X WHERE NOT EXISTS("
        +    "SELECT T.TS_GUD_RECORD_ID "
        +     "FROM ts_record_mapping  T WHERE "
       	+	 	"X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND "
       	+        "X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
  		+     "WITH UR " ;
	/**
	 * SQL Server form. NOLOCK on the outer table only, where the other forms apply WITH UR to the
	 * whole statement.
	 */
	final private static String s_SQLServer = 
        "SELECT COUNT(*)"
        + "FROM ts_gud_record_ex  X WITH (NOLOCK) WHERE NOT EXISTS("
        +    "SELECT T.TS_GUD_RECORD_ID "
        +     "FROM ts_record_mapping  T WHERE "
       	+	 	"X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND "
       	+        "X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)" ;
	final private static String s_SQLCloudscape = 
        "SELECT COUNT(*)"
        + "FROM ts_gud_record_ex  X WHERE NOT EXISTS("
        +    "SELECT T.TS_GUD_RECORD_ID "
        +     "FROM ts_record_mapping  T WHERE "
       	+	 	"X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND "
       	+        "X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
  		+     "WITH UR " ;

    /**
     * MySQL form, with no isolation hint.
     */
    final private static String s_MySQL=
            "SELECT COUNT(*)"
                    + "FROM ts_gud_record_ex  X WHERE NOT EXISTS("
                    +    "SELECT T.TS_GUD_RECORD_ID "
                    +     "FROM ts_record_mapping  T WHERE "
                    +	 	"X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND "
                    +        "X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)" ;
	final private static String tableName = 
	SqlCalendarUtils.getTableNameFromSQL
	("select count(*)" 
	+ "from @tab(ts_gud_record_ex;X)@sql(WITH)@sql((NOLOCK))" 
	+ "where not exists("
	+ "select T.TS_GUD_RECORD_ID "
	+ "from @tab(ts_record_mapping;T)"
	+ "where "
	+ "X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID and "
	+ "X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID"
	+")"
	+"@notsql(WITH UR)" );


	final public String getSqlString()
	{
        // The Cloudscape and DB2 strings are identical, so either branch of the last test yields
        // the same SQL.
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
		/**
		 * Held as long, unlike the int count in some sibling classes, so large tables do not
		 * overflow.
		 */
		public long orphanCount;

		/// toString
		///  ----------------------------
		public String toString()
		{
			return "orphanCount="  + (orphanCount)  ;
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

	/////////////////////////////////////
	/// buildResultRowObject
	///  ----------------------------
	final protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
	{
		// A null result set yields a null row, which callers see as an element of the list.
		ResultRow rrow = new ResultRow();
		if ( null == rs )
			return null;
		rrow.orphanCount = rs.getLong(1);
		return rrow;
	}

	//////////////////////////////
	////// ctor
	//////----------------------
	/**
	 * No-arg constructor
	 */
	public CountGudRecordExOrphans() { super (); } 

	/////////////////////////////
	////// getOneRow()
	//////---------------------
	/**
	 * Gets the first row from the <em>SlectStatement</em> object.
	 * @return the ResultRow object
	 * @throws PersistenceException
	 */
	public final static ResultRow getOneRow() throws  PersistenceException {
		CountGudRecordExOrphans q = 
			new CountGudRecordExOrphans();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/////////////////////////////
	////// getOneRowEnterpriseMigration()
	//////-----------------------------
	public final static ResultRow getOneRowEnterpriseMigration() throws  PersistenceException {
		// The executor swap covers only executeStatement. Result reading after the reset uses rows
		// already fetched.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountGudRecordExOrphans q = 
			new CountGudRecordExOrphans();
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
		CountGudRecordExOrphans q = 
			new CountGudRecordExOrphans();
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
		// Always reset in finally, so an exception during execution does not leave the migration
		// executor on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountGudRecordExOrphans q = 
			new CountGudRecordExOrphans();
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
		// The first call fixes the iterator over getResults; later calls continue it.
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


}  /// end of orphan record class
