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
 * Counts ts_sync_timestamp rows whose device name is neither of the two literal names below.
 */
final public class CountRealDevices 
extends AbstractListSelectStatement<CountRealDevices.ResultRow>
{ 
	/**
	 * COUNT(TS_DEVICE_NAME) skips rows whose device name is NULL, and a NULL name also fails both
	 * <> tests, so such rows are never counted.
	 */
	final private static String s_SQLDB2 = 
        "SELECT COUNT(TS_DEVICE_NAME)"
        + "FROM ts_sync_timestamp "
        + "WHERE("
        + "TS_DEVICE_NAME<>'Intera'"
        + "AND TS_DEVICE_NAME<>'primesync')"
  		+ "WITH UR " ;
	/**
	 * SQL Server form. The NOLOCK hint sits after the table name, before WHERE.
	 */
	final private static String s_SQLServer = 
        "SELECT COUNT(TS_DEVICE_NAME)"
        + "FROM ts_sync_timestamp "
        + "WITH (NOLOCK) WHERE("
        + "TS_DEVICE_NAME<>'Intera'"
        + "AND TS_DEVICE_NAME<>'primesync')"; 
	final private static String s_SQLCloudscape = 
        "SELECT COUNT(TS_DEVICE_NAME)"
        + "FROM ts_sync_timestamp "
        + "WHERE("
        + "TS_DEVICE_NAME<>'Intera'"
        + "AND TS_DEVICE_NAME<>'primesync')"
  		+ "WITH UR " ;

    final private static String s_MySQL=
            "SELECT COUNT(TS_DEVICE_NAME)"
                    + "FROM ts_sync_timestamp "
                    + "WHERE("
                    + "TS_DEVICE_NAME<>'Intera'"
                    + "AND TS_DEVICE_NAME<>'primesync')" ;
	/**
	 * Template form used only for the table name. The two literals appear as @ markers here, so
	 * the dialect strings are where the excluded names are set.
	 */
	final private static String tableName = 
	SqlCalendarUtils.getTableNameFromSQL
	("select count(ts_device_name)" 
	+ "from @tab(ts_sync_timestamp)@sql(WITH)@sql((NOLOCK))" 
	+ "where("
	+ "ts_device_name<>@Intera()"
	+ "AND ts_device_name<>@primesync())"
	+"@notsql(WITH UR)" );


	/**
	 * Dispatch order matters only for picking SQL Server or MySQL; the remaining two strings are
	 * the same text.
	 */
	final public String getSqlString()
	{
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
		 * Held as long and read with getLong, so no int overflow.
		 */
		public long count;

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

	/////////////////////////////////////
	/// buildResultRowObject
	///  ----------------------------
	final protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
	{
		// Allocated before the null check; on a null result set it is discarded and null is
		// returned.
		ResultRow rrow = new ResultRow();
		if ( null == rs )
			return null;
		rrow.count = rs.getLong(1);
		return rrow;
	}

	//////////////////////////////
	////// ctor
	//////----------------------
	/**
	 * No-arg constructor
	 */
	public CountRealDevices() { super (); } 

	/////////////////////////////
	////// getOneRow()
	//////---------------------
	/**
	 * Gets the first row from the <em>SlectStatement</em> object.
	 * @return the ResultRow object
	 * @throws PersistenceException
	 */
	public final static ResultRow getOneRow() throws  PersistenceException {
		CountRealDevices q = 
			new CountRealDevices();
		// Runs the query once; nextRow then yields the single count row.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/////////////////////////////
	////// getOneRowEnterpriseMigration()
	//////-----------------------------
	public final static ResultRow getOneRowEnterpriseMigration() throws  PersistenceException {
		// The thread executor is replaced before construction and reset in finally, whether or not
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountRealDevices q = 
			new CountRealDevices();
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
		CountRealDevices q = 
			new CountRealDevices();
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
		CountRealDevices q = 
			new CountRealDevices();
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
		// Lazily built from getResults on first call; each later call advances the same iterator
		// and returns null at the end.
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
