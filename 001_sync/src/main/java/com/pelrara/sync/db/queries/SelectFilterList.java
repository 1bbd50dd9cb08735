/*
 * Reads the FILTER_LIST bytes stored in ts_filters for one account ID. The constructor keeps the
 * ID, setParameters binds it to the only placeholder, and buildResultRowObject turns each result
 * row into a ResultRow holding the raw bytes. Each static helper builds a fresh instance, runs
 * executeStatement with the NTS_DB_AUTO_COMMIT setting, and returns the first row, an array or a
 * list. The EnterpriseMigration helpers make an EnterpriseMigrationStatementExecutor the thread
 * default only while the statement runs. nextRow then hands out the fetched rows one at a time
 * through the iterator in s_it.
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
 * Wrapper to get data from the db for query 'SelectFilterList'.
 */

public final class SelectFilterList extends AbstractListSelectStatement<SelectFilterList.ResultRow>
{

    /**
     * ACCOUNT_ID is the only placeholder, and setParameters fills it from m_ACCOUNTID, so any
     * placeholder added here needs a matching bind there.
     */
    private static final String s_SQL = 
     "SELECT FILTER_LIST FROM ts_filters WHERE ACCOUNT_ID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select filter_list from @tab(TS_FILTERS)"+"where ACCOUNT_ID=?" ); 

    public String getSqlString()
    {
        return s_SQL;
    }
    /**
     * Cursor used by nextRow. It stays null until the first nextRow call and then keeps one
     * iterator over getResults for this instance, so rows come out in order and none is repeated.
     */
    private Iterator<ResultRow> s_it = null;
    

    // member variables to hold the parameters
    private final long m_ACCOUNTID;
    
    
    /**
     * Holds the output of a single row.
     */
    public static final class ResultRow implements Cloneable {
        /**
         * Column 1 as read by getBytes, which gives null when the stored value is SQL NULL.
         */
        public byte[] filterData;
        
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // A byte array is appended through String.valueOf, so this prints the array's type and
            // identity hash rather than its bytes.
            sb.append("filterData=").append(this.filterData);
            return sb.toString();
        }

        /**
         * @return a shallow copy of the object
         */
        public ResultRow copy() {
            try
            {
                // The clone is shallow: the copy shares the same filterData array, so changing its
                // bytes changes both rows.
                return (ResultRow)this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    };
    
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if (null == rs)
            return null;

        // Position 1 matches the single FILTER_LIST column in s_SQL.
        rrow.filterData = rs.getBytes(1);
        
        return rrow;
    }
    

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long ACCOUNTID)
            throws PersistenceException
    {
        SelectFilterList q = new SelectFilterList(ACCOUNTID);
        // Only the first row is returned. Any further rows for the account are ignored, and null
        // comes back when no row matches.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    
    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID)
            throws PersistenceException
    {
        // The default is set before the instance is built and before execution, so this statement
        // runs through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFilterList q = new SelectFilterList(ACCOUNTID);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // Resetting in finally means a failing executeStatement cannot leave the migration
            // executer as this thread's default. nextRow below runs after the reset and only walks
            // rows that were already fetched.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
    
    /**
     * @return The result rows as array (can be zero sized)
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(long ACCOUNTID)
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList(ACCOUNTID);        
        // The array is sized to the list, so zero matches give a zero-length array rather than
        // null.
        return v.toArray(new ResultRow[v.size()]);
    }  
    
    
    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long ACCOUNTID) 
            throws PersistenceException
    {
        SelectFilterList q = new SelectFilterList(ACCOUNTID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
  
    
    public void execute()
            throws PersistenceException
    {
        // Instance form for callers that constructed the query themselves and read it afterwards
        // with nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    
    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID) 
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFilterList q = new SelectFilterList(ACCOUNTID);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    
    public SelectFilterList(long ACCOUNTID)
    {
        m_ACCOUNTID = ACCOUNTID;
    }
    
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
            statement.setLong(1, m_ACCOUNTID);
    }
    
    
     /**
     * @return One result row
     */
    public ResultRow nextRow()
    {
         // The first call creates the iterator, and later calls continue from where the previous
         // one stopped. With two rows, three calls return row one, row two, then null.
         if(s_it == null) {
             s_it = getResults().iterator();
         }
        if(!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
