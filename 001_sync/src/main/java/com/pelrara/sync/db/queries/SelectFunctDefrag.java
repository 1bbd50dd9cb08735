/*
 * Reads the FUNCTDEFRAG value from every row of dbmaintenance and returns each value as a
 * ResultRow. Each static helper builds a statement and runs it through the inherited
 * executeStatement, using the auto-commit flag from Configuration. It then returns the first row,
 * the whole list or an array. The EnterpriseMigration helpers do the same work, with an
 * EnterpriseMigrationStatementExecutor installed as the thread default only while the statement
 * executes.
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

public final class SelectFunctDefrag extends AbstractListSelectStatement<SelectFunctDefrag.ResultRow>
{
    /**
     * With no WHERE clause every dbmaintenance row comes back, so getOneRow returns whichever row
     * the database lists first.
     */
    private static final String s_SQL = 
        "SELECT FUNCTDEFRAG FROM dbmaintenance ";
    @Override
    public String getSqlString() {return s_SQL;}
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT FUNCTDEFRAG FROM @tab(DBMAINTENANCE)");
    /**
     * This iterator belongs to each instance despite its s_ prefix: nextRow creates it from
     * getResults() on first use and then advances it, so one statement object hands out each row
     * once.
     */
    private Iterator<ResultRow> s_it = null;
    
    /**
     * Use public static getOneRow or getArrayList to construct.
     */
    public static final class ResultRow implements Cloneable
    {
        public String functDefrag;

        @Override
        public String toString()
        {
            return "functDefrag=" + functDefrag;
        }
        
        /**
         * Object.clone makes a new row that shares the same String reference; the class implements
         * Cloneable, so the catch branch is not expected to run.
         */
        public ResultRow copy()
        {
            try	
            {	
                return (ResultRow)clone();	
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        // The row is allocated before this check, so a null result set yields null rather than an
        // empty row.
        if (null == rs)
            return null;       
        // Column 1 is FUNCTDEFRAG; getString returns null when the stored value is SQL NULL.
        rrow.functDefrag = rs.getString(1);
        return rrow;
    }

    /**
     * execute SQL select statement, then return the next ResultRow from the result
     */
    public static ResultRow getOneRow()
                        throws PersistenceException
    {
        SelectFunctDefrag q = new SelectFunctDefrag();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement: Uses EnterpriseMigrationStatementExecutor
     *  , then return the next ResultRow from the result
     */
    public static ResultRow getOneRowEnterpriseMigration()                               
                        throws PersistenceException
    {
        // The executor is installed before the statement is built and run, and the finally block
        // resets it even if execution throws, so later statements on this thread do not inherit
        // it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFunctDefrag q = new SelectFunctDefrag();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
     /**
     * execute SQL select statement, then return the result as an array
     */
    public static ResultRow[] getArray()
                        throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // A presized array lets toArray fill it in place; an empty result gives a zero-length
        // array, never null.
        return v.toArray(new ResultRow[v.size()]);
    }

   /**
     * execute SQL select statement, then return the result as a list
     */
   public static List<ResultRow> getArrayList()
                        throws PersistenceException
    {
        SelectFunctDefrag q = new SelectFunctDefrag();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    
        
    /**
     *  execute this statement; the results must then be retrieved directly.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        
    }

    /**
     * execute SQL select statement Uses EnterpriseMigrationStatementExecutor
     */
   public static List<ResultRow> getArrayListEnterpriseMigration()
                        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFunctDefrag q = new SelectFunctDefrag();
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

    /**
     * constructor
     */
    public SelectFunctDefrag()
    {
    }

    
    /**
     * The query has no ? placeholders, so nothing is bound.
     */
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

    
    public ResultRow nextRow()
    {
        if (s_it == null){
            s_it = getResults().iterator();
        }
        // Returns null both when the query matched nothing and after every row has been handed
        // out.
        if (s_it.hasNext() == false) return null;
        return (ResultRow)s_it.next();
    }
    
}
