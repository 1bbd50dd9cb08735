/*
 * Lists the sync protocol version from every row of ts_sync_timestamp with no filter, so the
 * result grows with the table. Static helpers build an instance, run executeStatement and return
 * the first row, an array or a list. Alternatively, execute runs the query on an existing instance
 * and nextRow steps through the rows. buildResultRowObject fills each ResultRow from the single
 * column.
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
 * SelectSyncProtocolVersions is the implementation of a
 * select statement to return single column metadata from the
 * table (SYNC_PROTOCOL_VERSION)
 *
 */
public final class SelectSyncProtocolVersions  extends AbstractListSelectStatement <SelectSyncProtocolVersions.ResultRow>
{
    /**
     * There is no WHERE, DISTINCT or ORDER BY. Each table row gives one result, a repeated version
     * appears once per row, and the order is whatever the database returns.
     */
    private static final String s_SQL = 
        "SELECT TS_SYNC_PROTOCOL_VERSION "+
        "FROM ts_sync_timestamp ";
        
    private static final String tableName
	    = SqlCalendarUtils.getTableNameFromSQL(
	        "select ts_sync_protocol_version from "+
	        "@tab(ts_sync_timestamp)");

    public String getSqlString()
    {
		return s_SQL;
	}

    public static final class ResultRow implements Cloneable
    {
        public String syncProtocolVersion;
        public String toString()
        {
            return "syncProtocolVersion="+syncProtocolVersion;}
        
        public ResultRow copy() {
            // The clone shares the String reference with the original. Because the class
            // implements Cloneable, the catch is not reached in practice.
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException ex) {
                return null;
            }
        }
    }

    private Iterator<ResultRow> s_it = null;
    /**
     * Creates a result row object from a row returned by the database.
     * @param rs
     * @return ResultRow
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
       // A null ResultSet gives null. Otherwise column 1 is read with getString, so a SQL NULL
       // version becomes a null field.
       ResultRow rrow = new ResultRow();
       if ( null == rs) {
           return null;
       }
            // 1:SYNC_PROTOCOL_VERSION
            rrow.syncProtocolVersion = rs.getString(1);
            
        return rrow;
        }

    /**
     * Returns whichever row the database yields first, or null for an empty table; it does not
     * choose any particular version.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        SelectSyncProtocolVersions q = new SelectSyncProtocolVersions();
        boolean autoCommit = Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
        q.executeStatement(autoCommit,false);
        return (ResultRow) q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // Installs the migration executor before building and running the query. It resets the
        // executor in finally, so the reset happens even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectSyncProtocolVersions q = new SelectSyncProtocolVersions();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return (ResultRow) q.nextRow();
    }
    
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // An empty table yields a zero-length array.
        return v.toArray(new SelectSyncProtocolVersions.ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        SelectSyncProtocolVersions q = new SelectSyncProtocolVersions();
        boolean autoCommit = Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
        q.executeStatement(autoCommit,false);
        return (List<ResultRow>) q.getResults();
    }
    
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        SelectSyncProtocolVersions q = new SelectSyncProtocolVersions();
        
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return (List<ResultRow>) q.getResults();
    }
    
    public SelectSyncProtocolVersions()
    {
        super();
    }
    
    
    // the query takes no parameters
    protected void setParameters(PreparedStatement statement) throws SQLException
    {

    }

    /**
     * Gets the next result row.
     */
    public ResultRow nextRow() {
        // The first call caches an iterator over getResults, and each call advances it and returns
        // null when it is done. For example, three table rows give three ResultRows and then null.
        if ( null == s_it) {
            s_it = getResults().iterator();
        }
        if ( !s_it.hasNext()) {
            return (ResultRow) null;
        }
        return (ResultRow) s_it.next();
    }
}
