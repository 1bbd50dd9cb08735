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
* Retrieves device_record_id, ts_change_data from ts_record_mapping table, for a given guid and device id
*/
public final class SelectDeviceRecordIDChangeData extends AbstractListSelectStatement<SelectDeviceRecordIDChangeData.ResultRow>
{
    /**
     * The SQL statement for DB2
     */
    private final static String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA FROM ts_record_mapping "+ 
                            "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    /**
     * The SQL statement for SQL Server
     */
    private final static String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA FROM ts_record_mapping "+ 
                            "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    
    /**
     * The SQL statement for Cloudscape/Derby
     */
    private final static String s_SQLCloudscape = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA FROM ts_record_mapping "+ 
                            " --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r " +  
                            "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    /**
     * The SQL statement for MySQL
     */
    private final static String s_MySQL = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA FROM ts_record_mapping "+ 
                            "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";  
    
    
    //Table this query operates on
    @SuppressWarnings("unused")
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "select TS_DEVICE_RECORD_ID,TS_CHANGE_DATA from @tab(ts_record_mapping)" +  
        "@derbyconstraint(PK_TS_RECORD_MAP)" +
        "where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?"
        );

    /**
    * Returns the SQL string
    * @return the sql statement
    */
    public String getSqlString() {
        // Vendor checks run in this order; any database that is not SQL Server, MySQL or
        // Cloudscape falls through to the DB2 text.
        if( isSQLServer() )
            return s_SQLServer;

        else if( isMySQL() )
            return s_MySQL;
       	else if( isCloudscape() )
            return s_SQLCloudscape;
        return s_SQLDB2;
    }

    /**
     * Container for the data as it is read from the database. Each getXXX
     * call from the database will place its data in a ResultRow object
     */
    public final static class ResultRow implements Cloneable {
        public String deviceRecId;
        public int  tsChangeData;
        
        public String toString() {
            return "deviceRecId=" + deviceRecId + "\ntsChangeData=" + tsChangeData;
        }
        
        public ResultRow copy() {
            try {
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
    
    /**
    * Hooked by the framework to build each ResultRow
    * @param the result set
    * @return a result row
    */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if(null == rs) { return null; }
        int position = 1;
        // Column order follows the SELECT list: record id first, change data second.
        rrow.deviceRecId=rs.getString(position++);
        // TS_CHANGE_DATA is read as an int here, while the sync-timestamp query reads the same
        // column as a long; a null column comes back as 0.
        rrow.tsChangeData=rs.getInt(position++);

        return(rrow);
    }
    
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRow(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
        SelectDeviceRecordIDChangeData q = new SelectDeviceRecordIDChangeData( ACCOUNTID, tsGudRecordId,tsDeviceID );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Only the first row is returned, or null when there is no mapping for this account,
        // record and device.
        return(q.nextRow());
    }
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDChangeData q = new SelectDeviceRecordIDChangeData(ACCOUNTID, tsGudRecordId,tsDeviceID );
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
        	// Always restore the thread's default executor, even when the query throws, so the
        	// migration executor does not leak to other statements on this thread.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return(q.nextRow());
    }
    
    
    /**
     * Returns an array of rows
     * @return an array of rows
     */
    public static ResultRow[] getArray(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
      List<ResultRow> v = getArrayList( ACCOUNTID, tsGudRecordId,tsDeviceID );
      // A list with no rows becomes an empty array, not null.
      return(v.toArray(new ResultRow[v.size()]));
    }
    
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
      SelectDeviceRecordIDChangeData q = new SelectDeviceRecordIDChangeData( ACCOUNTID, tsGudRecordId,tsDeviceID );
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return(q.getResults());
    }


    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long tsDeviceID) throws PersistenceException {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDChangeData q = new SelectDeviceRecordIDChangeData( ACCOUNTID, tsGudRecordId,tsDeviceID );
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return(q.getResults());
    }
    

    //Bound Columns
    private final long m_ACCOUNTID;
    private final long m_tsGudRecordId;
    private final long m_tsDeviceID;
    
    /**
    * Constructor -- wants the account id, caf guid and the device id
    */
    public SelectDeviceRecordIDChangeData(long ACCOUNTID, long tsGudRecordId, long tsDeviceID ) { 
        m_ACCOUNTID    = ACCOUNTID;
        m_tsGudRecordId= tsGudRecordId;
        m_tsDeviceID   = tsDeviceID;
    }
    
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Bound in placeholder order: account id, record id, device id.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_tsDeviceID);
    }
    
    private Iterator<ResultRow> s_it = null;

    public ResultRow nextRow() {
      // The iterator is built once from the stored results; after it is exhausted nextRow keeps
      // returning null instead of restarting.
      if (s_it == null) s_it = getResults().iterator();
      if (!s_it.hasNext()) return null;
      return s_it.next();
    }
    
}
