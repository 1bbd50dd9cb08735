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
* ApprovedApps 
*
* select orgid,appid,ostype,name,appstate,version,versionState,signature 
* from approvedapps
*/
public final class SelectAllApprovedApps extends AbstractListSelectStatement<SelectAllApprovedApps.ResultRow>
{
    /**
     * No WHERE or ORDER BY clause, so every row of approvedapps is returned in whatever order the
     * database yields them.
     */
    private static final String s_SQL = "SELECT ORGID,APPID,OSTYPE,NAME,APPSTATE,VERSION,VERSIONSTATE,SIGNATURE FROM approvedapps ";

    /**
     * Resolved once when the class loads. Nothing in this class reads it, because no column is
     * read as a timestamp.
     */
    private static final String tableName = SqlCalendarUtils
        .getTableNameFromSQL("select orgid,appid,ostype,name,appstate,version,versionState,signature from @tab(APPROVEDAPPS)");

    @Override
    public String getSqlString(){
        return s_SQL;
    } // getSqlString

    /**
     * Cursor for nextRow. It stays null until the first call, and it is per instance, so each
     * query object walks its own results.
     */
    private Iterator<ResultRow> s_it = null;


    /**
     * SelectAllApprovedApps.ResultRow - holds a row from the select statement result set.
     * <br> All public fields and accessible.
     */
    public static final class ResultRow implements Cloneable {
        public long  orgid;
        public String  appid;
        public String  ostype;
        public String  name;
        public String  appstate;
        public String  version;
        public String  versionState;
        public String  signature;
        @Override
        public String toString() {
           return  "orgid=" + this.orgid + "\n"
           + "appid=" + this.appid + "\n"
           + "ostype=" + this.ostype + "\n"
           + "name=" + this.name + "\n"
           + "appstate=" + this.appstate + "\n"
           + "version=" + this.version + "\n"
           + "versionState=" + this.versionState + "\n"
           + "signature=" + this.signature ;
        }
        /**
         * A shallow clone: the String fields are shared, which is harmless since strings are
         * immutable. The null branch cannot be reached because the class implements Cloneable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException e) {
                return null;
            }
        }
    }
    
    /**
     * Builds a SelectAllApprovedApps.ResultRow from the current row of the result set.
     * 
     * @return the ResultRow, or null if the result set is null.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        // The row object is created before the null check, so a null result set still returns null
        // and the new object is discarded.
        ResultRow rrow = new ResultRow();
        if (null == rs) return null;
        // Columns are read by position 1 to 8. Reordering s_SQL without reordering these reads
        // would put values in the wrong fields.
        rrow.orgid = rs.getLong(1);            
        rrow.appid = rs.getString(2);            
        rrow.ostype = rs.getString(3);            
        rrow.name = rs.getString(4);            
        rrow.appstate = rs.getString(5);            
        rrow.version = rs.getString(6);            
        rrow.versionState = rs.getString(7);            
        rrow.signature = rs.getString(8);            
        return rrow;
    } // buildResultRowObject()

    /**
     * execute and return a single result row.
     * @return a  result row object
     * @throws PersistenceException
     */
    public static ResultRow getOneRow() 
    throws PersistenceException {
        SelectAllApprovedApps q = new SelectAllApprovedApps();
        // The second argument is false here, unlike the DBMaintenance and Device queries, which
        // pass true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Returns the first row only; any other rows are ignored. Returns null when the table is
        // empty.
        return q.nextRow();
    }

    /**
     * Execute with the enterprise migration statement executor and return
     * a single result row.
     * @return ResultRow
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration() 
    throws PersistenceException {
        // The executor is set per thread. It must be set before executeStatement and is always
        // reset in finally, so a failed query does not leave later statements on this thread using
        // the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllApprovedApps q = new SelectAllApprovedApps();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads from results already held by q, which is why this runs after the executor reset.
        return q.nextRow();
    }
    
    
    /**
     * Execute and return the result as a ResultRow[]
     * 
     * @return Array of ResultRow. May be empty if no rows exist, but is never null.
     * @throws PersistenceException
     */
    public static ResultRow[] getArray() 
    throws PersistenceException {
        List<ResultRow> v = getArrayList();
        // Passing an array of the exact size lets toArray fill it in place. An empty list gives a
        // zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * Execute and return the result as a List
     * 
     * @return List of ResultRow. May be empty if no rows exist, but is never null.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList() 
    throws PersistenceException {
        SelectAllApprovedApps q = new SelectAllApprovedApps();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
	
    /**
     * Execute. If autocommit is enabled then connections will
     * automatically be committed. Convenience method.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } // execute()

    /**
     * Same as getArrayList, but run through the enterprise migration executor; it is reset even
     * when execution throws.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() 
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllApprovedApps q = new SelectAllApprovedApps();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    /**
     * Statement does not contain any parameters, so nothing is set.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    } // setParameters()

    /**
     * Utility method for iterative access to rows.
     * Get the current row, and then advance the cursor.
     * 
     * @return A SelectAllApprovedApps.ResultRow if more results exist, otherwise null.
     */
    public ResultRow nextRow() {
        // The iterator is created on first use from the results held at that moment. Results
        // produced by a later execute on the same instance are not seen once it exists.
        if(s_it == null) {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext()) { return null; }
        return s_it.next();
    } // nextRow()

}// SelectAllApprovedApps  class
