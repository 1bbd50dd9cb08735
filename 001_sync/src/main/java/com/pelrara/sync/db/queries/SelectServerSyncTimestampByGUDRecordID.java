/*
 * Looks up the logical-delete flag and the modification time stored in ts_gud_timestamp for one
 * account id and one record id. A static helper builds an instance, runs executeStatement and
 * returns the first row, an array or a list. Alternatively, a caller builds an instance, calls
 * execute and then pulls rows with nextRow. setParameters binds the two ids held in final fields,
 * and buildResultRowObject turns each database row into a ResultRow.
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

public final class SelectServerSyncTimestampByGUDRecordID  extends AbstractListSelectStatement <SelectServerSyncTimestampByGUDRecordID.ResultRow>
{
    private static final String s_SQLDB2 = 
        "SELECT TS_LOGICAL_DEL,TS_MOD_TIME_IN_GUD "+
        "FROM ts_gud_timestamp "+
        "WHERE TS_ACCOUNT_ID=?"+ " AND TS_GUD_RECORD_ID=?"+ ""+ "";
        
    private static final String s_SQLServer = 
        "SELECT TS_LOGICAL_DEL,TS_MOD_TIME_IN_GUD "+
        "FROM ts_gud_timestamp "+
        "WHERE TS_ACCOUNT_ID=?"+ " AND TS_GUD_RECORD_ID=?"+ ""+ "";
        
    /**
     * The Derby text forces index IDX_TS_GUD_TSTAMP_2 through a --DERBY-PROPERTIES comment. The \r
     * ends that comment line; without it the WHERE clause would be read as part of the comment.
     */
    private static final String s_SQLCloudscape = 
        "SELECT TS_LOGICAL_DEL,TS_MOD_TIME_IN_GUD "+
        "FROM ts_gud_timestamp  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r "+
        "WHERE TS_ACCOUNT_ID=?"+ " AND TS_GUD_RECORD_ID=?"+ ""+ "";
        
    private static final String s_MySQL = 
        "SELECT TS_LOGICAL_DEL,TS_MOD_TIME_IN_GUD "+
        "FROM ts_gud_timestamp "+
        "WHERE TS_ACCOUNT_ID=?"+ " AND TS_GUD_RECORD_ID=?"+ ""+ "";
        
    private static final String tableName
	    = SqlCalendarUtils.getTableNameFromSQL(
	        "select ts_logical_del,ts_mod_time_in_gud from "+
	        "@tab(ts_gud_timestamp)"+
	        "@derbyindex(IDX_TS_GUD_TSTAMP_2)"+
	        "where ts_account_id=? and ts_gud_record_id=?");

    public String getSqlString()
    {

		// The checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and any other
		// database falls to the DB2 text. Only the Cloudscape text differs; the other three are
		// identical.
		if ( isSQLServer() ) {
            return s_SQLServer;
        }
		if ( isMySQL() ) {
            return s_MySQL;
        }
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

    public static final class ResultRow implements Cloneable
    {
        public int tsLogicalDel;
        
        
        public long modTimeInGud;
        
        

        public String toString() {
            return "tsLogicalDel="+tsLogicalDel+"\nmodTimeInGud="+modTimeInGud;}
        
        // shallow copy
        public ResultRow copy() {
            // Object.clone copies both primitive fields. Because the class implements Cloneable,
            // the catch does not run in practice.
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException ex) {
                return null;
            }
        }
    }

    private Iterator<ResultRow> s_it = null;

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
       // Columns are read by position, so they must follow the SELECT order: 1 is TS_LOGICAL_DEL
       // and 2 is TS_MOD_TIME_IN_GUD. Under JDBC, a SQL NULL in either column reads as 0.
       ResultRow rrow = new ResultRow();
       // The row is allocated before this check, so a null ResultSet yields null rather than an
       // empty row.
       if ( null == rs) {
           return null;
       }
            // 1:s_tsLogicalDel
            rrow.tsLogicalDel = rs.getInt(1);
            
            // 2:s_modTimeInGud
            rrow.modTimeInGud = rs.getLong(2);
            
            
        return rrow;
        }

    /**
     * Returns the first matching row, or null when none match. There is no ORDER BY, so if several
     * rows share both ids, the database decides which one comes first.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long tsGudRecordId) throws PersistenceException {
        SelectServerSyncTimestampByGUDRecordID q = new SelectServerSyncTimestampByGUDRecordID(ACCOUNTID, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }
    
    /**
     * Gets a single row for DB enterprise migration.
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long tsGudRecordId) throws PersistenceException {
        // The migration executor is installed before the query is built and run. The reset sits in
        // finally, so it runs whether or not executeStatement throws, and rows are read only after
        // the reset.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectServerSyncTimestampByGUDRecordID q = new SelectServerSyncTimestampByGUDRecordID(ACCOUNTID, tsGudRecordId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
    public static ResultRow[] getArray(long ACCOUNTID, long tsGudRecordId) throws PersistenceException {
        List<ResultRow> v = getArrayList(ACCOUNTID, tsGudRecordId);
        return v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId) throws PersistenceException {
        SelectServerSyncTimestampByGUDRecordID q = new SelectServerSyncTimestampByGUDRecordID(ACCOUNTID, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }

    /**
     * Gets an array list for DB enterprise migration.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID,long tsGudRecordId) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectServerSyncTimestampByGUDRecordID q = new SelectServerSyncTimestampByGUDRecordID(ACCOUNTID, tsGudRecordId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    
    
    public SelectServerSyncTimestampByGUDRecordID(long ACCOUNTID, long tsGudRecordId)   {
        
        m_ACCOUNTID = ACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        
    }

    // allow custom PreparedStatement parameter processing
    protected void setParameters(PreparedStatement statement) throws SQLException  {
    
        // Placeholder indexes follow the WHERE clause: 1 is the account id and 2 is the record id.
        // Swapping them would look up the wrong rows without any error.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
        
    }

    private final long m_ACCOUNTID;
    private final long m_tsGudRecordId;
    
    
    public ResultRow nextRow() {
        // The first call captures an iterator over getResults, and each later call advances it.
        // For example, two results give row, row, then null.
        if ( null == s_it) {
            s_it = getResults().iterator();
        }
        if ( !s_it.hasNext()) {
            return (ResultRow) null;
        }
        return s_it.next();
    }
}
