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
* DBMaintenance 
*
* select LASTDEFRAG,INTERVALDEFRAG,AUTODEFRAG,TIMEDEFRAG,CHECKDEFRAG,DAYDEFRAG,PERCENTDEFRAG,NUMBIDXDEFRAG,FUNCTDEFRAG,SERVERDEFRAG 
* from dbmaintenance
*/
public final class SelectAllDBMaintenance extends AbstractListSelectStatement<SelectAllDBMaintenance.ResultRow>
{
    /**
     * Reads every row of dbmaintenance. getOneRow assumes the first row returned is the one that
     * matters.
     */
    private static final String s_SQL = "SELECT LASTDEFRAG,INTERVALDEFRAG,AUTODEFRAG,TIMEDEFRAG,CHECKDEFRAG,DAYDEFRAG,PERCENTDEFRAG,NUMBIDXDEFRAG,FUNCTDEFRAG,SERVERDEFRAG FROM dbmaintenance ";

    /**
     * Computed when the class loads but not used, since every column here is read as a String.
     */
    private static final String tableName = SqlCalendarUtils
        .getTableNameFromSQL("select LASTDEFRAG,INTERVALDEFRAG,AUTODEFRAG,TIMEDEFRAG,CHECKDEFRAG,DAYDEFRAG,PERCENTDEFRAG,"
                             + "NUMBIDXDEFRAG,FUNCTDEFRAG,SERVERDEFRAG from @tab(DBMAINTENANCE)");

    @Override
    public String getSqlString(){
        return s_SQL;
    } // getSqlString

    /**
     * Per-instance cursor for nextRow. It is null until the first call.
     */
    private Iterator<ResultRow> s_it = null;


    /**
     * SelectAllDBMaintenance.ResultRow - holds a row from the select statement result set.
     * <br> All public fields and accessible.
     */
    public static final class ResultRow implements Cloneable {
        public String  lastDefrag;
        public String  intervDefrag;
        public String  autoDefrag;
        public String  timeDefrag;
        public String  checkDefrag;
        public String  dayDefrag;
        public String  percentDefrag;
        public String  numbIDXDefrag;
        public String  functdefrag;
        public String  serverDefrag;
        @Override
        public String toString() {
           return  "lastDefrag=" + this.lastDefrag + "\n"
           + "intervDefrag=" + this.intervDefrag + "\n"
           + "autoDefrag=" + this.autoDefrag + "\n"
           + "timeDefrag=" + this.timeDefrag + "\n"
           + "checkDefrag=" + this.checkDefrag + "\n"
           + "dayDefrag=" + this.dayDefrag + "\n"
           + "percentDefrag=" + this.percentDefrag + "\n"
           + "numbIDXDefrag=" + this.numbIDXDefrag + "\n"
           + "functdefrag=" + this.functdefrag + "\n"
           + "serverDefrag=" + this.serverDefrag ;
        }
        /**
         * A shallow clone of immutable String fields. The catch branch cannot run because the
         * class implements Cloneable.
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
     * Builds a SelectAllDBMaintenance.ResultRow from the current row of the result set.
     * 
     * @return the ResultRow, or null if the result set is null.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        // Created before the null check; a null result set returns null.
        ResultRow rrow = new ResultRow();
        if (null == rs) return null;
        // Columns are read by position 1 to 10, so this order must track s_SQL.
        rrow.lastDefrag = rs.getString(1);            
        rrow.intervDefrag = rs.getString(2);            
        rrow.autoDefrag = rs.getString(3);            
        rrow.timeDefrag = rs.getString(4);            
        rrow.checkDefrag = rs.getString(5);            
        rrow.dayDefrag = rs.getString(6);            
        rrow.percentDefrag = rs.getString(7);            
        rrow.numbIDXDefrag = rs.getString(8);            
        rrow.functdefrag = rs.getString(9);            
        rrow.serverDefrag = rs.getString(10);            
        return rrow;
    } // buildResultRowObject()

    /**
     * execute and return a single result row.
     * @return a  result row object
     * @throws PersistenceException
     */
    public static ResultRow getOneRow() 
    throws PersistenceException {
        SelectAllDBMaintenance q = new SelectAllDBMaintenance();
        // Every execution in this class passes true as the second argument, unlike
        // SelectAllApprovedApps and SelectAllBoundUsers.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the first row, or null when the table is empty.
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
        // The executor override applies only to this thread. The finally block always restores it
        // before the results are read.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllDBMaintenance q = new SelectAllDBMaintenance();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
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
        // A zero-length array is returned when there are no rows.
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
        SelectAllDBMaintenance q = new SelectAllDBMaintenance();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }
	
    /**
     * Execute. If autocommit is enabled then connections will
     * automatically be committed. Convenience method.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } // execute()

    /**
     * Like getArrayList, with the migration executor active only for the duration of execution.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() 
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllDBMaintenance q = new SelectAllDBMaintenance();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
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
     * @return A SelectAllDBMaintenance.ResultRow if more results exist, otherwise null.
     */
    public ResultRow nextRow() {
        // The cursor is built once from the current results; repeated calls step through them
        // until null.
        if(s_it == null) {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext()) { return null; }
        return s_it.next();
    } // nextRow()

}// SelectAllDBMaintenance  class
