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
 * Selects the folder sync timestamps for a single account.
 */
public final class SelectAllSyncTimestampFolder extends AbstractListSelectStatement<SelectAllSyncTimestampFolder.ResultRow>
{
	private static final String s_SQLDB2 = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
	private static final String s_SQLServer = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
	/**
	 * Derby reads the DERBY-PROPERTIES comment as an index hint that forces use of PK_TST_F2. The
	 * line comment runs to the end of the line, so the carriage return is needed to keep the WHERE
	 * clause out of the comment.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder " +
													" --DERBY-PROPERTIES constraint=PK_TST_F2 \r WHERE TS_ACCOUNT_ID=?";
	private static final String s_MySQL = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";

	/**
	 * Derived from the annotated form of the query, then never read again in this class.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"select ts_last_sync_time,ts_type_field_id,ts_last_sync_time_hr " +
		"from @tab(ts_sync_timestamp_folder)@derbyconstraint(PK_TST_F2)" +
		"where ts_account_id=?");

	public String getSqlString()
	{
		// SQL Server and MySQL are checked first; any database that matches none of the checks
		// gets the DB2 text.
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else {
			return s_SQLDB2;
		}
	}
	
    /**
     * Cursor for nextRow(); it is created on the first call and then left alone.
     */
    private Iterator<ResultRow> s_it = null;

	/**
	 * Bound to the only placeholder, TS_ACCOUNT_ID.
	 */
	private final long m_accountid ;

	public final static class ResultRow implements Cloneable
	{
		public long tsLastSyncTime ;
		public long typeFieldId ;
		public long tsLastSyncTimeHr ;
		
		public String toString()
		{
			return "tsLastSyncTime="+tsLastSyncTime+"\n"+
						 "typeFieldId="+typeFieldId+"\n"+
						 "tsLastSyncTimeHr="+tsLastSyncTimeHr;
		}
		
		/**
		 * Returns a shallow copy, or null if cloning is refused.
		 */
		public ResultRow copy()
		{
			try
	        {
		        return (ResultRow) clone();
	        } catch (CloneNotSupportedException e)
	        {
	        	return null;
	        }
		}
	}
	
	/**
	 * Constructs a ResultRow created from one row of the ResultSet.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs ) throws SQLException
	{
		// The row is allocated before the null check, so a null ResultSet still builds one object
		// and then drops it.
		ResultRow rrow = new ResultRow();
		if (null == rs ) {
			return null;
		}
		// Column indexes 1 to 3 must stay in the same order as the SELECT columns, which is the
		// same in every dialect.
		rrow.tsLastSyncTime = rs.getLong( 1 ) ;
		rrow.typeFieldId = rs.getLong( 2 ) ;
		rrow.tsLastSyncTimeHr = rs.getLong( 3 ) ;
		return rrow;
	}
	
	/* Get One Row */
	
	/**
		* Execute this query and return the first row of its results
		* @param accountid account whose folder sync timestamps are selected
		* @return ResultRow, or null if there are no rows
		*/
	public static ResultRow getOneRow(long accountid) throws PersistenceException
	{
		SelectAllSyncTimestampFolder q = new SelectAllSyncTimestampFolder(accountid) ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.nextRow() ;
	}
	/**
	 * Same as getOneRow, but runs with the enterprise migration statement executor
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountid) throws PersistenceException
	{
		// The executor is set for this thread only, and the finally block resets it even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllSyncTimestampFolder q = new SelectAllSyncTimestampFolder(accountid) ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow() ;
	}

	/* Getting array */
	
	/**
	 * Execute this SELECT statement against the database.
	 * @param accountid account whose folder sync timestamps are selected
	 * @return ResultRow[] Contains all ResultRow Objects for the entire result set
	 */
	public static ResultRow[] getArray(long accountid) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(accountid);
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute this SELECT statement against the database.
	 * @param accountid account whose folder sync timestamps are selected
	 * @return List of ResultRow Objects for the entire result set
	 */
	public static List<ResultRow> getArrayList(long accountid) throws PersistenceException
	{
		SelectAllSyncTimestampFolder q = new SelectAllSyncTimestampFolder(accountid) ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
	}
	
	/**
	 * Same as getArrayList, but runs with the enterprise migration statement executor
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllSyncTimestampFolder q = new SelectAllSyncTimestampFolder(accountid) ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	
	
	/**
	 * Creates the query for the given account; call execute() to run it.
	 */
	public SelectAllSyncTimestampFolder(long accountid)
	{
		m_accountid = accountid ;
	}
	
	/**
	 * Set the parameters 
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Parameter index 1 is the single placeholder in every dialect's SQL.
		statement.setLong(1,m_accountid) ;
	}

	/**
	 * Each call returns the next row or null when none are left; getOneRow depends on the first
	 * call returning the first row.
	 */
	public ResultRow nextRow()
	{
        if (s_it == null)
        	    s_it = getResults().iterator() ;

        if (!s_it.hasNext())
            return null ;
            
        return s_it.next();
	}
}
