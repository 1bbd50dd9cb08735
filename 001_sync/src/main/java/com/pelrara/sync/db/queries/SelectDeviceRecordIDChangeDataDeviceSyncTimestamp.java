/*
 * Reads the device record id, change data and device sync time from ts_record_mapping for one
 * account, caf guid record id and device. getSqlString picks one of four dialect texts, which
 * share columns and placeholder order. setParameters binds the three longs, and
 * buildResultRowObject turns each fetched row into a ResultRow. Static helpers construct the
 * query, execute it with the configured auto-commit flag and return the first row, a list or an
 * array. The EnterpriseMigration helpers wrap execution in a thread default statement executor
 * that is reset in a finally block.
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

/**
* Retrieves device_record_id, change_data, device sync time, from ts_record_mapping table,
* for a given account, guid and device.
*/
public final class SelectDeviceRecordIDChangeDataDeviceSyncTimestamp extends AbstractListSelectStatement<SelectDeviceRecordIDChangeDataDeviceSyncTimestamp.ResultRow>
{
    /**
     * The SQL statement for DB2
     */
    private final static String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping "+ 
                            "WHERE(TS_ACCOUNT_ID=?)"+
                            "AND(TS_GUD_RECORD_ID=?)"+
                            "AND(TS_DEVICE_ID=?)";

    /**
     * The SQL statement for SQL Server
     */
    private final static String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping "+ 
                            "WHERE(TS_ACCOUNT_ID=?)"+
                            "AND(TS_GUD_RECORD_ID=?)"+
                            "AND(TS_DEVICE_ID=?)";
    
    /**
     * The SQL statement for Cloudscape/Derby
     */
    private final static String s_SQLCloudscape = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping "+ 
                            " --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r " +
                            "WHERE(TS_ACCOUNT_ID=?)"+
                            "AND(TS_GUD_RECORD_ID=?)"+
			                "AND(TS_DEVICE_ID=?)";

    /**
     * The SQL statement for MySQL
     */
    private final static String s_MySQL = "SELECT TS_DEVICE_RECORD_ID,TS_CHANGE_DATA,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping "+ 
                            "WHERE(TS_ACCOUNT_ID=?)"+
                            "AND(TS_GUD_RECORD_ID=?)"+
                            "AND(TS_DEVICE_ID=?)";                                    
    

    @SuppressWarnings("unused")
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "select ts_device_record_id,ts_change_data,ts_time_sync_in_device from @tab(ts_record_mapping)" + 
        "@derbyconstraint(PK_TS_RECORD_MAP)" +
        "where(ts_account_id=?)" +
        "and(ts_gud_record_id=?)" +
        "and(ts_device_id=?)"
        );

    /**
    * Returns the SQL string
    * @return the sql statement
    */
    public String getSqlString() {
        // SQL Server is checked first, then MySQL, then Cloudscape, and any other database gets
        // the DB2 text. Only the Derby text differs: it carries a DERBY-PROPERTIES hint naming
        // PK_TS_RECORD_MAP. That hint ends in a carriage return so the WHERE clause is not
        // swallowed by the SQL comment line.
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
        /**
         * Column 1, TS_DEVICE_RECORD_ID, read as a string; it is null for SQL NULL.
         */
        public String deviceRecId;
        /**
         * Columns 2 and 3 are read with getLong. A SQL NULL in either comes back as 0, which
         * cannot be told apart from a stored zero.
         */
        public long mChangeData;
        public long timeSyncInDevice;
        
        public String toString() {
            return "deviceRecId=" + deviceRecId + "\nmChangeData=" + mChangeData + "\ntimeSyncInDevice=" + timeSyncInDevice;
        }
        
        /**
         * Shallow copy through Object.clone. Since the class implements Cloneable, the null return
         * is not reached.
         */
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
        // A null result set yields null, even though a row object was already created.
        ResultRow rrow = new ResultRow();
        if(null == rs) { return null; }
        // Each read advances position, so 1, 2 and 3 map to the SELECT columns in order. Adding a
        // column means extending the SELECT text in all four dialects and adding a read here.
        int position = 1;
        rrow.deviceRecId=rs.getString(position++);
        rrow.mChangeData=rs.getLong(position++);
        rrow.timeSyncInDevice=rs.getLong(position++);

        return(rrow);
    }
    
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRow(long ACCOUNTID, long tsGudRecordId, long deviceID) throws PersistenceException {
        // The first matching row is returned, or null if none. Extra rows for the same keys are
        // ignored.
        SelectDeviceRecordIDChangeDataDeviceSyncTimestamp q = new SelectDeviceRecordIDChangeDataDeviceSyncTimestamp( ACCOUNTID, tsGudRecordId, deviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return(q.nextRow());
    }
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long deviceID) throws PersistenceException {
    	// Installs the migration executor for this thread before running the query.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDChangeDataDeviceSyncTimestamp q = new SelectDeviceRecordIDChangeDataDeviceSyncTimestamp( ACCOUNTID, tsGudRecordId, deviceID);
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
        	// Runs whether or not executeStatement throws, so the installed executor is reset on
        	// both paths.
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Rows are read through nextRow after the reset, from results collected during execution.
        return(q.nextRow());
    }
    
    
    /**
     * Returns an array of rows
     * @return an array of rows
     */
    public static ResultRow[] getArray(long ACCOUNTID, long tsGudRecordId, long deviceID) throws PersistenceException {
      // The result has the list's exact length; no match gives an empty array, not null.
      List<ResultRow> v = getArrayList( ACCOUNTID, tsGudRecordId, deviceID);
      return(v.toArray(new ResultRow[v.size()]));
    }
    
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId, long deviceID) throws PersistenceException {
      // Fresh instance per call, so the lazily created row iterator of one call never affects
      // another.
      SelectDeviceRecordIDChangeDataDeviceSyncTimestamp q = new SelectDeviceRecordIDChangeDataDeviceSyncTimestamp( ACCOUNTID, tsGudRecordId, deviceID);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return(q.getResults());
    }
    /**
     * For callers that hold an instance: run this first, then read the rows with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long deviceID) throws PersistenceException {
    	// Same pattern as getOneRowEnterpriseMigration, returning the whole result list instead of
    	// the first row.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDChangeDataDeviceSyncTimestamp q = new SelectDeviceRecordIDChangeDataDeviceSyncTimestamp( ACCOUNTID, tsGudRecordId, deviceID);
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
    /**
     * The device id bound to the third placeholder, TS_DEVICE_ID.
     */
    private final long m_deviceID;
    
    /**
    * Constructor -- wants the account id, caf guid, and device id
    */
    public SelectDeviceRecordIDChangeDataDeviceSyncTimestamp(long ACCOUNTID, long tsGudRecordId, long deviceID) { 
        // The constructor only stores the keys; the database is touched only by executeStatement.
        m_ACCOUNTID = ACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        m_deviceID = deviceID;
    }
    
    /**
     * Binding order must match the placeholder order shared by all four SQL texts: account, caf
     * guid record id, device.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_deviceID);
    }
    
    /**
     * Iterator created on the first nextRow call and kept on the instance for the following calls.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Example: with one matching row, the first call returns it and every later call returns null.
     */
    public ResultRow nextRow() {
      if (s_it == null) s_it = getResults().iterator();
      if (!s_it.hasNext()) return null;
      return s_it.next();
    }
    
}
