/*
 * Runs a two-table join that finds, for one device id and type field id, mapping rows whose device
 * record id is null, joined by account and record id to their timestamp rows that are not
 * logically deleted. The SQL text is chosen per database dialect, the two constructor values are
 * bound as parameters, and each result row is copied column by column into a ResultRow. Static
 * helpers build an instance, execute it, and return either the first row through a lazily created
 * iterator or the whole list. The migration variants install a thread default statement executer
 * around the execute call and reset it in a finally block.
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

/**
 * Selects the mapped records of a device and type whose device record id is null.
 */
public final class GudSelectRecordsMappedNull extends AbstractListSelectStatement<GudSelectRecordsMappedNull.ResultRow>
{
	/*
	* SQL String
	*/
    private static final String s_SQLDB2 = 
		"SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    /**
     * The DB2, SQL Server and MySQL strings are identical; only the Cloudscape string differs.
     */
    private static final String s_SQLServer = 
		"SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    /**
     * The Derby index hint sits in a -- comment, so the carriage return after it is what ends that
     * comment and lets the rest of the statement be parsed.
     */
    private static final String s_SQLCloudscape = 
		"SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_8 \r ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    private static final String s_MySQL = 
		"SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";



    @Override
    public String getSqlString()
    {
		// Dialects are tested in this order, and any database that matches none of the three
		// checks gets the DB2 text.
		if(isSQLServer())
			return s_SQLServer;
		if(isMySQL())
			return s_MySQL;
		if(isCloudscape())
			return s_SQLCloudscape;
		return s_SQLDB2;
    }


    /**
     * Class to store the selected rows
     */
    public static final class ResultRow extends GudSelect.ResultRow
    {
	}

    /**
     * build Row Object to storage
     * 
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
    	// The row is created before the null check, but a null result set still returns null
    	// rather than an empty row.
    	ResultRow rrow = new ResultRow();  
		if(null == rs) return null;
		// now retrieve the field values
		rrow.tsGudRecordId = rs.getLong(1); 
		// JDBC getLong yields 0 for SQL NULL, so missing timestamps, cache values and the folder
		// id read as 0 rather than failing.
		rrow.tsModTimeInGud = rs.getLong(2); 
		rrow.tsModTimeInDevice = rs.getLong(3); 
		// Because the WHERE clause requires this column to be null, getString returns null here
		// for every row.
		rrow.mDeviceRecordId = rs.getString(4); 
		rrow.mTimeSyncInDevice = rs.getLong(5); 
		rrow.tsCache1 = rs.getLong(6); 
		rrow.tsCache2 = rs.getLong(7); 
		rrow.tsCache3 = rs.getLong(8); 
		rrow.tsFolderGudRecordId = rs.getLong(9); 
		// Read as an int, and 0 when the column is SQL NULL.
		rrow.mChangeData = rs.getInt(10); 
		
        return rrow;
    }

    /**
     * Convenience method to get one row only.
     */
    public static ResultRow getOneRow(final long tsDeviceId, final long tsTypeFieldId) throws PersistenceException
    {
        // nextRow returns the first row, or null when nothing matched; any further rows stay
        // unread.
        GudSelectRecordsMappedNull q = new GudSelectRecordsMappedNull(tsDeviceId, tsTypeFieldId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

        return q.nextRow();
    };
	
    /**
    * get one row enterprise migration only.
	* Runs this statement with the enterprise migration statement executer.
    */
	public static ResultRow getOneRowEnterpriseMigration(long tsDeviceId, long tsTypeFieldId) throws PersistenceException
    {		
        // Set before construction and execution so this statement runs through the migration
        // executer.
        StatementExecuter.setThreadDefaultStatementExecuter ( new EnterpriseMigrationStatementExecutor() );

        GudSelectRecordsMappedNull q = new GudSelectRecordsMappedNull(tsDeviceId, tsTypeFieldId);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
            // Resetting in finally keeps the thread from keeping the migration executer when the
            // query throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.nextRow();
    }

    /**
     * Convenience method to get all rows into an array.
     */
    public static ResultRow[] getArray(final long tsDeviceId, final long tsTypeFieldId) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId);
        // The array is sized to the list, so an empty result gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Convenience method to get all rows into a list.
     */
    public static List<ResultRow> getArrayList(final long tsDeviceId, final long tsTypeFieldId) throws PersistenceException
    {
        GudSelectRecordsMappedNull q = new GudSelectRecordsMappedNull(tsDeviceId, tsTypeFieldId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

        return q.getResults();
    }
	
    /**
     * For a caller that already holds an instance; rows are then read with nextRow or getResults.
     */
    public void execute(  ) throws PersistenceException
    {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
	
	/**
	* get the array list. This is only used for migration enterprise.
	* Runs this statement with the enterprise migration statement executer.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration(long tsDeviceId, long tsTypeFieldId) throws PersistenceException
	{		
        // Same pattern as getOneRowEnterpriseMigration, but the full list is returned instead of
        // the first row.
        StatementExecuter.setThreadDefaultStatementExecuter ( new EnterpriseMigrationStatementExecutor() );

        GudSelectRecordsMappedNull q = new GudSelectRecordsMappedNull(tsDeviceId, tsTypeFieldId);

		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
		
	}

    // ---------------------------------------------------------------------

           
    private final long m_tsDeviceId;

           
    /**
     * Bound as the second parameter; the device id is bound as the first.
     */
    private final long m_tsTypeFieldId;

    private static final String tableName;
    static {
      tableName = SqlCalendarUtils.getTableNameFromSQL(
      "select t.ts_gud_record_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,m.ts_device_record_id,m.ts_time_sync_in_device,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data " +
      "from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_8)," +
              "@tab(ts_gud_timestamp;t)" +
      "where" +
      "(m.ts_device_id=?)and" +
      "(m.ts_type_field_id=?)and" +
      "(m.ts_device_record_id is null)and m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and(t.ts_logical_del=0)");
    }
            
    /**
     * Create Query Statement
     */
    public GudSelectRecordsMappedNull
    	(
    		final long tsDeviceId,
    		final long tsTypeFieldId
    	)
    {        
        // Only stores the values; no database work happens until executeStatement.
        m_tsDeviceId = tsDeviceId;
        
        m_tsTypeFieldId = tsTypeFieldId;
        
    }
    /**
     * Set the parameters 
     * 
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {
		// now set all the parameters        
        statement.setLong(1,m_tsDeviceId);
		
        // Indexes follow the order of the ? placeholders: device id first, then type field id.
        statement.setLong(2,m_tsTypeFieldId);
		
    }
    // ------------------------------------------------
    // result set iterator

    private Iterator<ResultRow> s_it = null;
                
    /**
     * Get the next result row.
     */
    public ResultRow nextRow()
    {
        // The iterator is created on the first call and kept on the instance, so successive calls
        // walk the results in order.
        if (s_it == null)
        {
            s_it = getResults().iterator();
        }

        // Once the results are exhausted, every further call returns null.
        if (!s_it.hasNext()) return null;
        
        return s_it.next();
    }

}
