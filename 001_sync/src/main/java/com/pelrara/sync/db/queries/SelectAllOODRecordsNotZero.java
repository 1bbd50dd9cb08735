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

public final class SelectAllOODRecordsNotZero extends AbstractListSelectStatement<SelectAllOODRecordsNotZero.ResultRow>
{
	/**
	 * Selects mapping rows whose device sync time is older than the record's modification time,
	 * skipping rows whose device sync time is zero.
	 */
	private static final String s_SQL = 
 "SELECT M.TS_GUD_RECORD_ID,M.TS_ACCOUNT_ID,M.TS_DEVICE_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_GUD_RECORD_ID "
+"FROM ts_gud_timestamp  T ,ts_record_mapping  M WHERE T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID="
+"M.TS_GUD_RECORD_ID AND M.TS_TIME_SYNC_IN_DEVICE<T.TS_MOD_TIME_IN_GUD AND M.TS_TIME_SYNC_IN_DEVICE<>0";

	/**
	 * Derived from the annotated form of the query, then never read again in this class.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"select m.ts_gud_record_id,m.ts_account_id,m.ts_device_id,t.TS_TYPE_FIELD_ID,t.TS_FOLDER_GUD_RECORD_ID " +
		"from @tab(ts_gud_timestamp;t),@tab(ts_record_mapping;m)" +
		"where t.ts_account_id=m.ts_account_id " +
		"and t.ts_gud_record_id=m.ts_gud_record_id " +
		"and m.ts_time_sync_in_device<t.ts_mod_time_in_gud " +
		"and m.ts_time_sync_in_device<>0");

	public String getSqlString()
	{
		return s_SQL;
	}
	
    /**
     * Cursor for nextRow(); it is created on the first call and then left alone, so results
     * fetched after that call are not seen by it.
     */
    private Iterator<ResultRow> s_it = null;

	/**
	 * Holds one selected row; the fields follow the SELECT column order.
	 */
	public final static class ResultRow implements Cloneable
	{
		public long tsGudRecordId;
		public long tsAccountId ;
		public long tsDeviceId ;
		public long typeFieldId ;
		public long folderGudRecordId ;
		
		public String toString()
		{
			return "tsGudRecordId="+tsGudRecordId+"\n"+
						 "tsAccountId="+tsAccountId+"\n"+
						 "tsDeviceId="+tsDeviceId+"\n"+
						 "typeFieldId="+typeFieldId+"\n"+
						 "folderGudRecordId="+folderGudRecordId;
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
		// Column indexes 1 to 5 must stay in step with the column order of s_SQL.
		rrow.tsGudRecordId = rs.getLong( 1 ) ;
		rrow.tsAccountId = rs.getLong( 2 ) ;
		rrow.tsDeviceId = rs.getLong( 3 ) ;
		rrow.typeFieldId = rs.getLong( 4 ) ;
		rrow.folderGudRecordId = rs.getLong( 5 ) ;
		return rrow;
	}
	
	/* Get One Row */
	
	/**
		* Execute this query and return the first row of its results
		* @return ResultRow, or null if there are no rows
		*/
	public static ResultRow getOneRow( ) throws PersistenceException
	{
		SelectAllOODRecordsNotZero q = new SelectAllOODRecordsNotZero() ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.nextRow() ;
	}
	/**
	 * Same as getOneRow, but runs with the enterprise migration statement executor
	 */
	public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException
	{
		// The executor is set for this thread only, and the finally block resets it even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllOODRecordsNotZero q = new SelectAllOODRecordsNotZero() ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the reset, so nextRow() works only on results that were already
		// fetched.
		return q.nextRow() ;
	}

	/* Getting array */
	
	/**
	 * Execute this SELECT statement against the database.
	 * @return ResultRow[] Contains all ResultRow Objects for the entire result set
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		// An empty result gives a zero-length array.
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute this SELECT statement against the database.
	 * @return List of ResultRow Objects for the entire result set
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectAllOODRecordsNotZero q = new SelectAllOODRecordsNotZero() ;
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
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllOODRecordsNotZero q = new SelectAllOODRecordsNotZero() ;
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
	 * Creates the query; call execute() to run it.
	 */
	public SelectAllOODRecordsNotZero()
	{
	}


	/**
	 * This prepared statement has no parameters
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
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
