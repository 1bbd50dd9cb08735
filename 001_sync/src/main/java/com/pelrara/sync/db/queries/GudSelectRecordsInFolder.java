/*
 * Fetches the live records (logical-delete flag 0) mapped to one device, type field and folder by
 * joining the record-mapping table with the timestamp table, and returns them as ResultRow
 * objects. The overrides supply the inherited executeStatement with dialect-specific SQL, the
 * three bound ids and a column-to-field mapping. Static helpers build an instance, run it and
 * return either its first row through nextRow or the full list. The EnterpriseMigration helpers
 * install a thread-default statement executer before running and reset it in a finally block, so
 * the reset happens even when execution throws.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class GudSelectRecordsInFolder extends AbstractListSelectStatement<GudSelectRecordsInFolder.ResultRow>
{

	/**
	 * Default query text: the last branch of getSqlString returns it for any database not matched
	 * as SQL Server, MySQL or Cloudscape.
	 */
	private final static String s_SQLDB2 ="SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,"
				+"M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,"
						+"T.TS_CACHE2,T.TS_CACHE3,"
						+"T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA "
						+"FROM ts_record_mapping  M ,ts_gud_timestamp  T "
						+"WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)"
						+"AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID "
						+"AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID "
						+"AND(T.TS_LOGICAL_DEL=0)";
	
    private final static String s_SQLServer =
    "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";
    /**
     * Derby index hints are written as SQL line comments, so each one ends with a carriage return;
     * without it the rest of the query would become part of the comment.
     */
    private final static String s_SQLCloudscape =
    "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_9 \r " +
    ",ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";
    private static final String s_MySQL =
		"SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";
	private static final String tableName =  SqlCalendarUtils.getTableNameFromSQL("select t.ts_gud_record_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,m.ts_device_record_id,m.ts_time_sync_in_device,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_9),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_folder_gud_record_id=?)and m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and(t.ts_logical_del=0)");

    @Override
    public String getSqlString()
    {   	

    	// Checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and DB2 text for
    	// everything else.
    	if( isSQLServer() )
    	{
            return(s_SQLServer);
    	}
        else if( isMySQL() )
        {
        	return(s_MySQL);
        }
		else if (isCloudscape()) 
		{			
            return(s_SQLCloudscape);
		}
		else 
		{
			return(s_SQLDB2);
		}
    }
	
    /**
     * Instance cursor for nextRow, created from getResults on the first call, so each query object
     * walks its own results.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_tsDeviceId;
    private final long m_tsTypeFieldId;
    private final long m_tsFolderGudRecordId;

    /**
     * Adds no fields and exists to give this query its own row type for the generic parameter.
     */
    public static final class ResultRow extends GudSelect.ResultRow
    {
    }

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		
		ResultRow rrow = new ResultRow();
		if(null == rs)
		{
		    return(null);
		}
		// Columns are read by position in SELECT order, with the tenth read as an int; reordering
		// the SELECT list means changing these indexes too.
		rrow.tsGudRecordId = rs.getLong(1);
		rrow.tsModTimeInGud = rs.getLong(2);
		rrow.tsModTimeInDevice = rs.getLong(3);
		rrow.mDeviceRecordId = rs.getString(4);
		rrow.mTimeSyncInDevice = rs.getLong(5);
		rrow.tsCache1 = rs.getLong(6);
		rrow.tsCache2 = rs.getLong(7);
		rrow.tsCache3 = rs.getLong(8);
		rrow.tsFolderGudRecordId = rs.getLong(9);
		rrow.mChangeData=rs.getInt(10);
		return(rrow);
	}

	/**
	 * Returns only the first row, or null when nothing matches; any further rows are dropped.
	 */
	public static ResultRow getOneRow(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
		    throws PersistenceException
	{
		GudSelectRecordsInFolder q = new GudSelectRecordsInFolder(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return(q.nextRow());
	}
	

	
	public static ResultRow getOneRowEnterpriseMigration (long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
			throws PersistenceException
	{
			// The executer is set before construction and execution; the finally block restores
			// the thread default even if executeStatement fails, and nextRow runs only after that
			// reset.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			GudSelectRecordsInFolder q = new GudSelectRecordsInFolder(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
			try
			{
			    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally
			{
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return(q.nextRow());	
	}


	/**
	 * The array is sized to the list, so an empty result gives a zero-length array rather than
	 * null.
	 */
	public static ResultRow[] getArray(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
		    throws PersistenceException
	{
		List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
		return( v.toArray(new ResultRow[v.size()]) );
	}
	
	public static List<ResultRow> getArrayList(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
		    throws PersistenceException
	{
		GudSelectRecordsInFolder q = new GudSelectRecordsInFolder(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return(q.getResults());
	}
	
	/**
	 * Runs this instance with the configured auto-commit flag and false as the second argument,
	 * the same values the static helpers pass.
	 */
	public  void execute()
	    throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
			throws PersistenceException 
	{
			// Same set-and-reset pattern as getOneRowEnterpriseMigration, but returns every row
			// instead of the first.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			GudSelectRecordsInFolder q = new GudSelectRecordsInFolder(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return(q.getResults());
		
	}
    
    /**
     * Only stores the ids; nothing touches the database until the statement is executed.
     */
    public GudSelectRecordsInFolder(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId)
    {
        m_tsDeviceId = tsDeviceId;
        m_tsTypeFieldId = tsTypeFieldId;
        m_tsFolderGudRecordId = tsFolderGudRecordId;
    }


	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		
		// Indexes follow the placeholder order in every SQL variant: device id, then type field
		// id, then folder id.
		statement.setLong(1, this.m_tsDeviceId);
		statement.setLong(2, this.m_tsTypeFieldId);
		statement.setLong(3, this.m_tsFolderGudRecordId);
		
	}

    /**
     * Successive calls step through the results: with two rows the calls return row one, row two,
     * then null on every later call.
     */
    public ResultRow nextRow()
    {
        if(s_it == null)
            s_it = getResults().iterator();
        if(!s_it.hasNext())
            return(null);
        else
            return(s_it.next());
    }
}
