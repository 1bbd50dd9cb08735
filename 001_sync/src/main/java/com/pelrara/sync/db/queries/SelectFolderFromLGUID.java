/*
 * Fetches the FOLDER string from guidmap for one TS_ACCOUNT_ID and CAF_GUID pair. The constructor
 * keeps both longs, setParameters binds them in placeholder order, and buildResultRowObject copies
 * column 1 into a ResultRow. The static helpers each create a new instance, call executeStatement
 * with NTS_DB_AUTO_COMMIT and true as its second argument, and return one row, an array or a list.
 * The EnterpriseMigration helpers swap in an EnterpriseMigrationStatementExecutor as the thread
 * default just for execution. nextRow then pages through the fetched rows using the iterator
 * cached in s_it.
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
 * Wrapper to get data from the db for query 'SelectFolderFromLGUID'.
 */

public final class SelectFolderFromLGUID extends AbstractListSelectStatement<SelectFolderFromLGUID.ResultRow>
{

    /**
     * The first placeholder is TS_ACCOUNT_ID and the second is CAF_GUID. setParameters binds
     * m_tsAccountID and m_lguid in that order, so reordering the WHERE clause requires reordering
     * the binds.
     */
    private static final String s_SQL = 
     "SELECT FOLDER FROM guidmap WHERE TS_ACCOUNT_ID=? AND CAF_GUID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT FOLDER FROM @tab(guidmap)where"+" TS_ACCOUNT_ID=? and CAF_GUID=?" ); 

    public String getSqlString()
    {
        return s_SQL;
    }
    /**
     * Lazily created by nextRow and then reused, so successive nextRow calls advance through one
     * list instead of restarting at its first row.
     */
    private Iterator<ResultRow> s_it = null;
    

    // member variables to hold the parameters
    private final long m_tsAccountID;
    /**
     * Bound to the CAF_GUID placeholder.
     */
    private final long m_lguid;
    
    
    /**
     * Holds the output of a single row.
     */
    public static final class ResultRow implements Cloneable {
        /**
         * Column 1 from getString; null when FOLDER is SQL NULL, so a returned row can still carry
         * a null folder.
         */
        public String folder;
        
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("folder=").append(this.folder);
            return sb.toString();
        }

        /**
         * @return a copy of the object
         */
        public ResultRow copy() {
            try
            {
                // Object.clone copies the field reference. Strings are immutable, so the copy
                // behaves independently even though it shares the same folder instance.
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

        // The row object is already allocated at this point, but a null result set still yields
        // null rather than an empty row.
        if (null == rs)
            return null;

        rrow.folder = rs.getString(1);
        
        return rrow;
    }
    

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long tsAccountID, long lguid)
            throws PersistenceException
    {
        SelectFolderFromLGUID q = new SelectFolderFromLGUID(tsAccountID, lguid);
        // Every path in this class passes true as the second executeStatement argument.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the first matching row, or null when the key pair matches nothing. Further rows
        // are dropped.
        return q.nextRow();
    }
    
    
    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, long lguid)
            throws PersistenceException
    {
        // Set before construction and execution so the statement is run by the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFolderFromLGUID q = new SelectFolderFromLGUID(tsAccountID, lguid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            // In finally so the thread default is restored even when executeStatement throws a
            // PersistenceException. The row is read only after the reset, from results already
            // gathered.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
    
    /**
     * @return The result rows as array (can be zero sized)
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(long tsAccountID, long lguid)
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList(tsAccountID, lguid);        
        // A new array of exactly v.size() elements is filled, so an empty result becomes a
        // length-0 array.
        return v.toArray(new ResultRow[v.size()]);
    }  
    
    
    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long tsAccountID, long lguid) 
            throws PersistenceException
    {
        SelectFolderFromLGUID q = new SelectFolderFromLGUID(tsAccountID, lguid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Each call opens a new query, so two calls with the same keys hit the database twice.
        return q.getResults();
    }
  
    
    public void execute()
            throws PersistenceException
    {
        // For a caller-built instance that is then read through nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    
    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, long lguid) 
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFolderFromLGUID q = new SelectFolderFromLGUID(tsAccountID, lguid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    
    public SelectFolderFromLGUID(long tsAccountID, long lguid)
    {
        m_tsAccountID = tsAccountID;
        m_lguid = lguid;
    }
    
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
            statement.setLong(1, m_tsAccountID);
            statement.setLong(2, m_lguid);
    }
    
    
     /**
     * @return One result row
     */
    public ResultRow nextRow()
    {
         // Call only after execute or executeStatement, since the iterator is taken from
         // getResults once and later calls keep using it.
         if(s_it == null) {
             s_it = getResults().iterator();
         }
        // Exhaustion and an empty result both give null, so callers cannot tell "no rows" from "no
        // more rows" by this value alone.
        if(!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
