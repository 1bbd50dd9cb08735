/*
 * Reads the sync protocol version stored in ts_sync_timestamp for one account id and one device
 * name. A static helper builds an instance, runs executeStatement and returns the first row, an
 * array or a list. Alternatively, a caller calls execute and then steps through rows with nextRow.
 * setParameters binds the two keys from final fields, and buildResultRowObject copies the single
 * column into a ResultRow.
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

public final class SelectSyncProtocolVersionByDeviceName  extends AbstractListSelectStatement <SelectSyncProtocolVersionByDeviceName.ResultRow>
{
    /**
     * Plain SQL with no dialect hints or isolation clauses, so getSqlString sends this same text
     * to every database.
     */
    private static final String s_SQL = 
        "SELECT TS_SYNC_PROTOCOL_VERSION "+
        "FROM ts_sync_timestamp "+
        "WHERE TS_ACCOUNT_ID=?"+ " AND TS_DEVICE_NAME=?"+ ""+ "";
        
    private static final String tableName
	    = SqlCalendarUtils.getTableNameFromSQL(
	        "select ts_sync_protocol_version from "+
	        "@tab(ts_sync_timestamp)"+
	        "where ts_account_id=? and ts_device_name=?");

    public String getSqlString()
    {
		return s_SQL;
	}

    public static final class ResultRow implements Cloneable
    {
        /**
         * Holds the column value as read; it is null when the column is SQL NULL.
         */
        public String syncProtocolVersion;
        public String toString()
        {
            return "syncProtocolVersion="+syncProtocolVersion;}
        
        /**
         * Object.clone gives a copy that shares the same String reference. The class implements
         * Cloneable, so the catch branch does not run in practice.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException ex) {
                return null;
            }
        }
    }

    /**
     * Per-instance iterator, set by the first nextRow call and advanced by each later one.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * Creates a result row object from a row returned by the database.
     * @param rs
     * @return ResultRow
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
       // A null ResultSet gives null. Otherwise column 1, the only selected column, is read with
       // getString, which under JDBC returns null for a SQL NULL.
       ResultRow rrow = new ResultRow();
       if ( null == rs) {
           return null;
       }
            // 1:SYNC_PROTOCOL_VERSION
            rrow.syncProtocolVersion = rs.getString(1);
            
        return rrow;
        }

    /**
     * Returns the first row, or null when the account has no row for that device name. There is no
     * ORDER BY, so if several rows match, the database decides which comes first.
     */
    public static ResultRow getOneRow(long accountid, String deviceName) throws PersistenceException
    {
        SelectSyncProtocolVersionByDeviceName q = new SelectSyncProtocolVersionByDeviceName(accountid, deviceName);
        boolean autoCommit = Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
        q.executeStatement(autoCommit,false);
        return (ResultRow) q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long accountid, String deviceName) throws PersistenceException
    {
        // The migration executor is installed before the query is built and run. The reset sits in
        // finally, so it runs even when executeStatement throws, and rows are read afterwards.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectSyncProtocolVersionByDeviceName q = new SelectSyncProtocolVersionByDeviceName(accountid, deviceName);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return (ResultRow) q.nextRow();
    }
    
    public static ResultRow[] getArray(long accountid, String deviceName) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(accountid, deviceName);
        return v.toArray(new SelectSyncProtocolVersionByDeviceName.ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(long accountid, String deviceName) throws PersistenceException
    {
        SelectSyncProtocolVersionByDeviceName q = new SelectSyncProtocolVersionByDeviceName(accountid, deviceName);
        boolean autoCommit = Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
        q.executeStatement(autoCommit,false);
        return (List<ResultRow>) q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountid, String deviceName) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectSyncProtocolVersionByDeviceName q = new SelectSyncProtocolVersionByDeviceName(accountid, deviceName);
        
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return (List<ResultRow>) q.getResults();
    }
    
    public SelectSyncProtocolVersionByDeviceName(long accountid, String deviceName)
    {
        super();
        m_accountid = accountid;
        m_deviceName = deviceName;
    }
    
    
    protected void setParameters(PreparedStatement statement) throws SQLException
    {

        // Index 1 takes the account id as a long and index 2 the device name as a String, in the
        // same order as the WHERE clause.
        statement.setLong(1, m_accountid);
        statement.setString(2, m_deviceName);
    }

    private final long m_accountid;
    private final String m_deviceName;

    /**
     * Gets the next result row.
     */
    public ResultRow nextRow() {
        // Returns rows one at a time from the cached iterator and null once it is exhausted, so a
        // loop can stop at the first null. A row whose version is NULL still comes back as a
        // non-null ResultRow with a null field.
        if ( null == s_it) {
            s_it = getResults().iterator();
        }
        if ( !s_it.hasNext()) {
            return (ResultRow) null;
        }
        return (ResultRow) s_it.next();
    }
}
